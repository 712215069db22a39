/*
 * Fetches a list of shows from the server's /fs endpoint and displays it in a ListView.
 * onCreateView inflates the layout, binds the views and starts the request. The network callback
 * copies each parsed JsonCData.JsonSub into an RsData in actData.rsDataList, then signals the
 * handler through sendMessage. On success the handler attaches the adapter, whose getView reads
 * that same list. On failure the handler shows the error text saved under the ConfUtils key "e".
 */
package com.app.android.et.bees.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.et.bees.R;
import com.app.android.et.bees.RemindActivity;
import com.app.android.et.bees.SynopsisActivity;
import com.app.android.et.bees.model.EpisodePublishData;
import com.app.android.et.bees.model.JsonCData;
import com.app.android.et.bees.model.RsData;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;
import com.app.android.et.bees.utils.StringUtils;
import com.app.android.et.bees.utils.SysUtils;
import com.app.android.et.bees.utils.WebDialog;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FragmentWatch extends Fragment {

    /**
     * Set from getActivity() in onCreateView; the toast, dialog, intents and ConfUtils calls all
     * read it, so nothing may run before onCreateView.
     */
    private Context context;
    /**
     * The Application cast to Global; getFSHttp reads apiUrl and dToken from it.
     */
    Global global = null;
    /**
     * Holds the list shared by the network callback (which writes it) and by the adapter and
     * item-click listener (which read it).
     */
    ActData actData = new ActData();
    /**
     * Holds the inflater and the views looked up in initView, so later methods reach them without
     * calling findViewById again.
     */
    ActCtrl actCtrl = new ActCtrl();

    /**
     * Created in a field initializer with no Looper argument, so it is bound to the thread that
     * constructs the fragment; UI work from the callback goes through it.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // what 1 and 2 come from sendMessage's mapping of "getFSSuccess" and "getFSSFail"; any
            // other string leaves what at 0 and falls to default.
            switch (msg.what) {
                case 1:
                    initListView();
                    break;
                case 2:
                    // Shows whatever was last stored under "e"; a parse failure does not store a
                    // new value, so the previous text (if any) is shown.
                    Toast.makeText(context, ConfUtils.getConfString(context, "e", null, null), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only the remind row is given this listener (in initView), and it opens RemindActivity.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.watch_remind_rl:
                    intent = new Intent(context, RemindActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Reads actData.rsDataList directly, so the list must not change while the ListView is drawing
     * it.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return actData.rsDataList.size();
        }

        @Override
        public Object getItem(int i) {
            return actData.rsDataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id; the item-click listener ignores the id and indexes the
            // list by position instead.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            // A null view means a new row is being built, so the child views are looked up once
            // and cached in a ViewHolder; recycled rows reuse it from the tag.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = actCtrl.inflater.inflate(R.layout.item_layout_watch, null);
                viewHolder.watch = (ImageView) view.findViewById(R.id.item_layout_watch_img);
                viewHolder.title = (TextView) view.findViewById(R.id.item_layout_watch_title_tv);
                viewHolder.numberDisplay = (TextView) view.findViewById(R.id.item_layout_watch_numberdisplay_tv);
                viewHolder.number = (TextView) view.findViewById(R.id.item_layout_watch_number_tv);
                viewHolder.updateDisplay = (TextView) view.findViewById(R.id.item_layout_watch_updatedisplay_tv);
                viewHolder.update = (TextView) view.findViewById(R.id.item_layout_watch_update_tv);
                viewHolder.relativeLayout = (RelativeLayout) view.findViewById(R.id.item_layout_watch_rl);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // main_picture is never null here because onSuccess turns a null into "", so this test
            // only skips empty strings.
            if (!StringUtils.isNullOrEmpty(actData.rsDataList.get(i).main_picture)) {
                ImageLoader.getInstance().displayImage(actData.rsDataList.get(i).main_picture, viewHolder.watch);
            }

            viewHolder.title.setText(actData.rsDataList.get(i).title);

            // Rows of type 1 show the episode block; all other types hide it and show publish_at
            // instead.
            if (actData.rsDataList.get(i).type == 1) {
                viewHolder.relativeLayout.setVisibility(View.VISIBLE);
                long time = SysUtils.getTimesmorning();

                // Scans the episodes in list order against the reference time from
                // SysUtils.getTimesmorning(). Example with episode times 100, 200, 300: a
                // reference of 250 fails j=0 and j=1, then matches j=2 and shows that episode. A
                // reference of 400 already passes the second test at j=0 and shows the completed
                // text.
                for (int j = 0; j < actData.rsDataList.get(i).episodes_publish_at.size(); j++) {
                    // The first episode whose time is later than the reference time is the one
                    // displayed.
                    if (time < actData.rsDataList.get(i).episodes_publish_at.get(j).time) {
                        viewHolder.numberDisplay.setText("最新更新:");
                        // The subtraction runs before the string concatenation, so i = 5 gives
                        // "4集".
                        viewHolder.number.setText(actData.rsDataList.get(i).episodes_publish_at.get(j).i - 1 + "集");
                        viewHolder.updateDisplay.setText("更新:");
                        viewHolder.update.setText(SysUtils.LongToDateX(actData.rsDataList.get(i).episodes_publish_at.get(j).time));
                        break;
                    } else if (time > actData.rsDataList.get(i).episodes_publish_at
                            .get(actData.rsDataList.get(i).episodes_publish_at.size() - 1).time) {
                        // Reached when the reference time is past the last episode's time; the row
                        // then shows episode_cnt followed by "集全" and the "已完结" label.
                        viewHolder.numberDisplay.setText(actData.rsDataList.get(i).episode_cnt + "集全");
                        viewHolder.number.setText("");
                        viewHolder.updateDisplay.setText("已完结");
                        viewHolder.update.setText("");
                        break;
                    }
                }
            } else {
                viewHolder.relativeLayout.setVisibility(View.GONE);
                viewHolder.numberDisplay.setText("上映时间:");
                viewHolder.number.setText(actData.rsDataList.get(i).publish_at);
            }
            return view;

        }

        // Caches the child views of one row so recycled rows skip findViewById.
        final class ViewHolder {
            public TextView number;
            public RelativeLayout relativeLayout;
            public TextView numberDisplay;
            public TextView update;
            public TextView updateDisplay;
            public TextView title;
            public ImageView watch;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before initView and getFSHttp, which both depend on it.
        context = getActivity();
        actCtrl.view = inflater.inflate(R.layout.fragment_watch, container, false);
        global = (Global) this.getActivity().getApplication();
        actCtrl.inflater = LayoutInflater.from(context);
        initView();
        // The request starts every time the view is created; the list is shown only after a
        // success message reaches the handler.
        getFSHttp();
        return actCtrl.view;
    }

    private void initView() {
        actCtrl.remindRl = (RelativeLayout) actCtrl.view.findViewById(R.id.watch_remind_rl);
        actCtrl.watchLv = (ListView) actCtrl.view.findViewById(R.id.watch_remind_lv);
        actCtrl.textView = (TextView) actCtrl.view.findViewById(R.id.watch_remind_tv);
        actCtrl.remindRl.setOnClickListener(onClick);
    }

    /**
     * Runs on the handler after a successful fetch, even when that fetch returned zero items.
     */
    private void initListView() {
        // An empty list shows the placeholder TextView; otherwise it is made INVISIBLE, so it
        // keeps its layout space.
        if (actData.rsDataList.size() == 0) {
            actCtrl.textView.setVisibility(View.VISIBLE);
        } else {
            actCtrl.textView.setVisibility(View.INVISIBLE);
        }
        // The adapter is set again on each success, which makes the ListView read the refilled
        // list.
        actCtrl.watchLv.setAdapter(adapter);
        actCtrl.watchLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, SynopsisActivity.class);
                // Passes the clicked row's _id to SynopsisActivity under the key "id".
                intent.putExtra("id", actData.rsDataList.get(position)._id);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds a signed GET request for /fs and converts the reply into actData.rsDataList.
     */
    private void getFSHttp() {

        // 12000 is passed as the HttpUtils timeout.
        HttpUtils http = new HttpUtils(12000);
        // The time in seconds since the epoch (1234567 ms becomes "1234"). The same string goes
        // into both the URL and the vrf hash, so the two match.
        String time = Long.toString(System.currentTimeMillis() / 1000L);
        // vrf is the md5 of the query together with the device token
        String url = global.apiUrl + "/fs?uu=" + SysUtils.getUUID(context) + "&time=" + time + "&vrf="
                + SysUtils.md5("uu=" + SysUtils.getUUID(context) + "&time=" + time + "&token=" + global.dToken);
        http.send(HttpRequest.HttpMethod.GET,
                url,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        SysUtils.log("jsonData", responseInfo.result);
                        JsonCData jdata = null;
                        Gson gson = new Gson();
                        boolean error = false;
                        try {
                            // Gson failures are caught, so malformed JSON leads to the fail
                            // message instead of an exception.
                            jdata = gson.fromJson(responseInfo.result, JsonCData.class);
                        } catch (Exception e) {
                            error = true;
                        }
                        // A null result (for example, an empty body) is handled the same way as a
                        // parse error.
                        if (error || jdata == null) {
                            sendMessage("getFSSFail");
                            return;
                        }
                        // s == 1 counts as success; a reply without "s" keeps the default 0 and
                        // goes to the error branch.
                        if (jdata.s == 1) {
                            // The list is cleared only on success, so a failed request leaves the
                            // earlier items in place.
                            actData.rsDataList.clear();
                            for (int i = 0; i < jdata.fs.size(); i++) {
                                RsData rsData = new RsData();
                                rsData._id = jdata.fs.get(i)._id;
                                // Null strings are replaced with "" so the adapter's isNullOrEmpty
                                // check and setText receive a string.
                                if (jdata.fs.get(i).main_picture == null) {
                                    rsData.main_picture = "";
                                } else {
                                    rsData.main_picture = jdata.fs.get(i).main_picture;
                                }
                                rsData.title = jdata.fs.get(i).title;
                                rsData.type = jdata.fs.get(i).type;
                                if (jdata.fs.get(i).categories == null) {
                                    rsData.categories = "";
                                } else {
                                    // Joins the entries with "/" and then removes the trailing
                                    // slash: ["A","B"] gives "A/B/" and then "A/B". An empty array
                                    // leaves "", and the length check skips the substring.
                                    for (String c : jdata.fs.get(i).categories) {
                                        rsData.categories += c + "/";
                                    }
                                    if (rsData.categories.length() > 0) {
                                        rsData.categories = rsData.categories.substring(0, rsData.categories.length() - 1);
                                    }
                                }
                                if (jdata.fs.get(i).casts == null) {
                                    rsData.casts = "";
                                } else {
                                    for (String c : jdata.fs.get(i).casts) {
                                        rsData.casts += c + "/";
                                    }
                                    if (rsData.casts.length() > 0) {
                                        rsData.casts = rsData.casts.substring(0, rsData.casts.length() - 1);
                                    }
                                }
                                if (jdata.fs.get(i).publish_at == null) {
                                    rsData.publish_at = "";
                                } else {
                                    rsData.publish_at = jdata.fs.get(i).publish_at;
                                }
                                rsData.douban_score = jdata.fs.get(i).douban_score;
                                rsData.episode_cnt = jdata.fs.get(i).episode_cnt;
                                rsData.current_season = jdata.fs.get(i).current_season;
                                rsData.season_cnt = jdata.fs.get(i).season_cnt;
                                // Copies each episode into a model EpisodePublishData, keeping the
                                // server's order; getView depends on that order.
                                for (int t = 0; t < jdata.fs.get(i).episodes_publish_at.size(); t++) {
                                    EpisodePublishData episodePublish = new EpisodePublishData();
                                    episodePublish.i = jdata.fs.get(i).episodes_publish_at.get(t).i;
                                    episodePublish.time = jdata.fs.get(i).episodes_publish_at.get(t).time;
                                    rsData.episodes_publish_at.add(episodePublish);
                                }
                                actData.rsDataList.add(rsData);
                            }
                            sendMessage("getFSSuccess");
                        } else {
                            // Saves the server's error text under "e" so the handler can read it
                            // after the fail message.
                            ConfUtils.setConfString(context, "e", jdata.e, null);
                            sendMessage("getFSSFail");
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // A transport failure shows a dialog asking the user to check the network
                        // connection. It sends no handler message, so the list is left unchanged.
                        WebDialog webDialog = new WebDialog(context, "请确认是否连接网络");
                        webDialog.show();
                    }
                });
    }

    /**
     * Maps a status string to a handler message; unrecognised strings send a message with what 0,
     * which the handler ignores.
     */
    private void sendMessage(String msgStr) {
        SysUtils.log("sendMessage", msgStr);
        Message msg = new Message();
        if (msgStr.equals("getFSSuccess")) {
            msg.what = 1;
        } else if (msgStr.equals("getFSSFail")) {
            msg.what = 2;
        }
        this.handler.sendMessage(msg);
    }

    /**
     * Holds the data shown by the adapter; it is filled only in onSuccess.
     */
    private class ActData {
        List<RsData> rsDataList = new ArrayList<RsData>();
    }

    /**
     * References to the views and the inflater, filled in onCreateView and initView.
     */
    private class ActCtrl {
        LayoutInflater inflater;
        View view = null;
        RelativeLayout remindRl = null;
        ListView watchLv = null;
        TextView textView = null;

    }

}
