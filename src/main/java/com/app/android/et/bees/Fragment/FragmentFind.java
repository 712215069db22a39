/*
 * Shows a paged list of films or TV series fetched from the server, filtered by year, sort order
 * and the category and country values in Global. onCreateView resets the paging state, requests
 * /rss, binds the views, fills the year picker and requests the first /rs page. Each HTTP callback
 * reports through sendMessage, which turns a status string into a Handler code. The Handler then
 * starts /rfs, shows an error, or attaches or refreshes the list adapter. Paging and view state
 * live in the static ActData and ActCtrl holders, and year, sort and popup state live in the
 * shared Global application object, so every instance of this fragment shares them.
 */
package com.app.android.et.bees.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.et.bees.FindActivity;
import com.app.android.et.bees.PullToRefreshLayoutX;
import com.app.android.et.bees.R;
import com.app.android.et.bees.SynopsisActivity;
import com.app.android.et.bees.model.JsonData;
import com.app.android.et.bees.model.RsData;
import com.app.android.et.bees.model.SsData;
import com.app.android.et.bees.pullableviewX.PullableListViewX;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;
import com.app.android.et.bees.utils.MyGridAdapter;
import com.app.android.et.bees.utils.PickerView;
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
import java.util.Calendar;
import java.util.List;

public class FragmentFind extends Fragment implements PullToRefreshLayoutX.OnRefreshListenerX {
    /**
     * Stored in onCreate and used by the adapter, the dialogs, ConfUtils and the HTTP helpers;
     * being static, it keeps the last activity that created this fragment.
     */
    private static Context context;

    /**
     * Static holders, so list rows, page number and view references outlive a single fragment
     * instance; onCreateView resets the paging fields for that reason.
     */
    static ActData actData = new ActData();
    static ActCtrl actCtrl = new ActCtrl();

    Global global = null;

    /**
     * Rows come straight from actData.rsDataList, which the /rs callback appends to, so the list
     * grows page by page until a filter change clears it.
     */
    BaseAdapter baseAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return actData.rsDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return actData.rsDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Uses the inflater saved in onCreateView, so onCreateView must run before the
                // list asks for rows.
                convertView = actCtrl.inflater.inflate(R.layout.item_layout_find, null);
                holder = new ViewHolder();

                holder.imageView = (ImageView) convertView.findViewById(R.id.item_layout_find_ava);
                holder.title = (TextView) convertView.findViewById(R.id.item_layout_find_title);
                holder.type = (TextView) convertView.findViewById(R.id.item_layout_find_type);
                holder.performer = (TextView) convertView.findViewById(R.id.item_layout_find_performer);
                holder.time = (TextView) convertView.findViewById(R.id.item_layout_find_time);
                holder.ratingBar = (RatingBar) convertView.findViewById(R.id.item_layout_find_ratingBar);
                holder.fraction = (TextView) convertView.findViewById(R.id.item_layout_find_fraction);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // A recycled row may still hold an earlier picture, so an empty or null URL explicitly
            // sets the default drawable instead of leaving the old image.
            if (!StringUtils.isNullOrEmpty(actData.rsDataList.get(position).main_picture)) {
                ImageLoader.getInstance().displayImage(
                        actData.rsDataList.get(position).main_picture,
                        holder.imageView
                );
            } else
                holder.imageView.setImageResource(R.drawable.pic_movie_default);
            holder.title.setText(actData.rsDataList.get(position).title);
            holder.type.setText("类型:" + actData.rsDataList.get(position).categories);
            holder.performer.setText("主演:" + actData.rsDataList.get(position).casts);
            holder.time.setText("发行:" + actData.rsDataList.get(position).publish_at);
            // The score is rounded up before halving onto the rating bar, so a score of 7.3
            // becomes ceil 8.0, shown as 4.0 stars, while the text beside it still shows 7.3.
            holder.ratingBar.setRating((float) Math.ceil(actData.rsDataList.get(position).douban_score) / 2);
            holder.fraction.setText(actData.rsDataList.get(position).douban_score + "分");

            return convertView;
        }

        // Caches the row's child views in the convertView tag so recycled rows skip the
        // findViewById lookups.
        class ViewHolder {
            ImageView imageView;
            TextView title, type, performer, time;
            RatingBar ratingBar;
            TextView fraction;
        }
    };

    /**
     * Pull-down refresh reloads nothing; it only stores the layout for later load-more calls and
     * ends the refresh with code 0 at once.
     */
    @Override
    public void onRefreshX(PullToRefreshLayoutX pullToRefreshLayoutX) {
        actCtrl.pullToRefreshLayoutX = pullToRefreshLayoutX;

        actCtrl.pullToRefreshLayoutX.refreshFinishX(0);
    }

    /**
     * Load-more fetches the page number held in actData.p, which the previous successful /rs
     * response set to the server page plus one.
     */
    @Override
    public void onLoadMoreX(PullToRefreshLayoutX pullToRefreshLayoutX) {
        actCtrl.pullToRefreshLayoutX = pullToRefreshLayoutX;

        getRSHttp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object must be the Global subclass; it carries the years, sort, popup
        // and token values used by the requests below.
        global = (Global) getActivity().getApplication();
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // View references go into the static ActCtrl, so they point at this instance's views until
        // another instance replaces them.
        actCtrl.view = inflater.inflate(
                R.layout.fragment_find, container, false);
        actCtrl.inflater = LayoutInflater.from(context);

        // actData is static, so tab, page and rows are reset here; otherwise a recreated fragment
        // would keep the old tab and keep appending to the old list.
        actData.t = 0;
        actData.p = 1;
        actData.rsDataList.clear();

        // The /rss request runs asynchronously, so initData below reads whatever begin and end
        // years were stored earlier, or its defaults.
        getRssHttp();
        initView();
        initData();

        return actCtrl.view;
    }

    private void initView() {
        actCtrl.filmTv = (TextView) actCtrl.view.findViewById(R.id.find_film_tv);
        actCtrl.televisionTv = (TextView) actCtrl.view.findViewById(R.id.find_television_tv);

        actCtrl.findRl = (LinearLayout) actCtrl.view.findViewById(R.id.find_find_rl);
        actCtrl.screenRl = (RelativeLayout) actCtrl.view.findViewById(R.id.find_screen_rl);
        actCtrl.yearsTv = (TextView) actCtrl.view.findViewById(R.id.find_year_tv);
        actCtrl.earliestLl = (LinearLayout) actCtrl.view.findViewById(R.id.find_earliest_ll);
        actCtrl.wholeLl = (LinearLayout) actCtrl.view.findViewById(R.id.find_whole_ll);

        actCtrl.findPv = (PickerView) actCtrl.view.findViewById(R.id.find_pv);
        actCtrl.findTv = (TextView) actCtrl.view.findViewById(R.id.find_tv);
        // Gives the picker the shared Global object.
        actCtrl.findPv.setGlobal(global);

        actCtrl.pullableListViewX = (PullableListViewX) actCtrl.view.findViewById(R.id.find_lv);
        PullToRefreshLayoutX pullToRefreshLayoutX = (PullToRefreshLayoutX) actCtrl.view.findViewById(R.id.find_view_lv);
        // Registers this fragment for both pull-down refresh and load-more callbacks.
        pullToRefreshLayoutX.setOnRefreshListenerX(this);

        actCtrl.filmTv.setOnClickListener(onClick);
        actCtrl.televisionTv.setOnClickListener(onClick);
        actCtrl.findRl.setOnClickListener(onClick);
        actCtrl.screenRl.setOnClickListener(onClick);
        actCtrl.earliestLl.setOnClickListener(onClick);
        actCtrl.wholeLl.setOnClickListener(onClick);
    }

    /**
     * Builds the year picker from the stored "begin" and "end" settings, selects the current year
     * and requests the first page for it.
     */
    private void initData() {
        actData.data.clear();
        // Builds years from begin to end inclusive; with the defaults 1896 and a current year of
        // 2019 that is 124 entries, and the all entry is then appended last.
        for (int i = ConfUtils.getConfInt(context, "begin", 1896, null);
             i < ConfUtils.getConfInt(context, "end", Calendar.getInstance().get(Calendar.YEAR), null) + 1; i++)
            actData.data.add(i + "");
        actData.data.add("全部");

        Calendar cal = Calendar.getInstance();
        int years = cal.get(Calendar.YEAR);
        // The current year becomes the y parameter of the first /rs request.
        global.years = years + "";

        actCtrl.yearsTv.setText(years + "年");

        // Linear search for the current year; if end is earlier than the current year, the loop
        // ends with yearIndex equal to data.size().
        int yearIndex = 0;
        for (; yearIndex < actData.data.size(); yearIndex++)
            if (actData.data.get(yearIndex).equals(years + ""))
                break;
        actCtrl.findPv.setData(actData.data);
        actCtrl.findPv.setSelected(yearIndex);
        // Picking a year closes the popup, updates the label with the year suffix (the all entry
        // has no suffix), stores the choice in global.years and reloads from page 1 with an
        // emptied list.
        actCtrl.findPv.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                if (global.popIsOpen)
                    dismissPopupWindow();

                if (!text.equals("全部"))
                    actCtrl.yearsTv.setText(text + "年");
                else
                    actCtrl.yearsTv.setText(text);
                global.years = text;

                actData.p = 1;
                actData.rsDataList.clear();
                getRSHttp();
            }
        });

        // First /rs request for the current year, with t and p as reset in onCreateView.
        getRSHttp();
    }

    /**
     * Inflates a new popup view on every opening, so the highlight and grid adapters are rebuilt
     * from the saved global.sortIndex and Global.position values each time.
     */
    private void openPopupWindow(View view) {
        actCtrl.popupView = View.inflate(context, R.layout.pop_screen, null);

        actCtrl.screenLl = (LinearLayout) actCtrl.popupView.findViewById(R.id.pop_screen_ll);
        actCtrl.typeGv = (GridView) actCtrl.popupView.findViewById(R.id.pop_screen_type_gv);
        actCtrl.localGv = (GridView) actCtrl.popupView.findViewById(R.id.pop_screen_local_gv);
        actCtrl.hotTv = (TextView) actCtrl.popupView.findViewById(R.id.pop_screen_hot);
        actCtrl.newestTv = (TextView) actCtrl.popupView.findViewById(R.id.pop_screen_newest);
        actCtrl.scoreTv = (TextView) actCtrl.popupView.findViewById(R.id.pop_screen_score);

        // Highlights only the saved sort option; any other sortIndex leaves all three plain.
        switch (global.sortIndex) {
            case 0:
                actCtrl.hotTv.setTextColor(Color.parseColor("#ff6600"));
                actCtrl.hotTv.setBackgroundResource(R.drawable.shape_screen_popup);
                break;
            case 1:
                actCtrl.newestTv.setTextColor(Color.parseColor("#ff6600"));
                actCtrl.newestTv.setBackgroundResource(R.drawable.shape_screen_popup);
                break;
            case 2:
                actCtrl.scoreTv.setTextColor(Color.parseColor("#ff6600"));
                actCtrl.scoreTv.setBackgroundResource(R.drawable.shape_screen_popup);
                break;
            default:
                break;
        }

        // Sort clicks are handled by the shared onClick listener, which records the choice but
        // fetches nothing until the popup is closed through screenRl.
        actCtrl.hotTv.setOnClickListener(onClick);
        actCtrl.newestTv.setOnClickListener(onClick);
        actCtrl.scoreTv.setOnClickListener(onClick);

        // Must run after typeGv and localGv are looked up above, because it sets their adapters.
        initGridView();

        float dis = Global.screenWidth - 320;
        ScaleAnimation scaleAnimation =
                new ScaleAnimation(0f, 1f, 0f, 1f, dis, 0);
        scaleAnimation.setDuration(300);
        AlphaAnimation alphaAnimation =
                new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(300);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setFillAfter(false);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        actCtrl.screenRl.setClickable(false);
                    }
                }, 10);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        actCtrl.screenRl.setClickable(true);
                    }
                }, 10);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The size depends on the screen ratio: below 0.65 the height is 60% of the screen,
        // otherwise 62%, and the width is always 80%, so a 1080-wide screen gets an 864-pixel-wide
        // popup.
        if (Global.screenRatio < 0.65) {
            global.popupWindow = new PopupWindow(actCtrl.popupView,
                    (int) (Global.screenWidth * 0.80),
                    (int) (Global.screenHeight * 0.60));
        } else
            global.popupWindow = new PopupWindow(actCtrl.popupView,
                    (int) (Global.screenWidth * 0.80),
                    (int) (Global.screenHeight * 0.62));

        // A fully transparent background, so only the popup layout's own drawing shows.
        global.popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

        // The left edge sits at 56% of the screen width, for example 1080 - 475.2 = 604.8,
        // truncated to 604; the top is 32.3% or 30% of the height, so 1920 * 0.323 gives 620.
        int popupX = (int) (Global.screenWidth - Global.screenWidth * 0.44);
        int popupY;
        if (Global.screenRatio < 0.65)
            popupY = (int) (Global.screenHeight * 0.323);
        else
            popupY = (int) (Global.screenHeight * 0.300);
        // The flag is set before the popup is shown; every other handler checks it and closes the
        // popup before reloading or navigating.
        global.popIsOpen = true;
        global.popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, popupX, popupY);
    }

    /**
     * No-op when no popup exists. Otherwise it clears the open flag, makes screenRl clickable
     * again and dismisses the window immediately, dropping the reference so the next open builds a
     * new one.
     */
    private void dismissPopupWindow() {
        if (global.popupWindow != null) {
            global.popIsOpen = false;

            float dis = Global.screenWidth - 320;
            ScaleAnimation scaleAnimation =
                    new ScaleAnimation(1f, 0f, 1f, 0f, dis, 0);
            scaleAnimation.setDuration(300);
            AlphaAnimation alphaAnimation =
                    new AlphaAnimation(1f, 0f);
            alphaAnimation.setDuration(300);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(alphaAnimation);
            animationSet.setFillAfter(false);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    actCtrl.screenRl.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    actCtrl.screenRl.setClickable(true);
                    global.popupWindow.dismiss();
                    global.popupWindow = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            actCtrl.screenRl.setClickable(true);
            global.popupWindow.dismiss();
            global.popupWindow = null;
        }
    }

    /**
     * Refills the label lists from the fixed arrays on each opening, so repeated opens don't
     * duplicate entries.
     */
    private void initGridView() {
        actData.typeData.clear();
        actData.localData.clear();

        for (int i = 0; i < actData.type.length; i++)
            actData.typeData.add(actData.type[i]);
        for (int i = 0; i < actData.local.length; i++)
            actData.localData.add(actData.local[i]);

        // Each adapter is built with its saved selection from Global.position and with its slot
        // index 0 or 1, the same index setGridClick uses to find it.
        actCtrl.myGridAdapter[0] = new MyGridAdapter(context, actData.typeData,
                Global.position[0], 0);
        actCtrl.myGridAdapter[1] = new MyGridAdapter(context, actData.localData,
                Global.position[1], 1);

        actCtrl.typeGv.setAdapter(actCtrl.myGridAdapter[0]);
        actCtrl.localGv.setAdapter(actCtrl.myGridAdapter[1]);
    }

    /**
     * Called from the Handler only when the first page has loaded; setting the adapter again on
     * later first-page loads, such as after a filter change, redraws the list from the top.
     */
    private void initListView() {
        actCtrl.pullableListViewX.setAdapter(baseAdapter);
        actCtrl.pullableListViewX.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes the popup directly, without going through dismissPopupWindow, before
                // leaving for the detail screen.
                if (global.popIsOpen) {
                    global.popupWindow.dismiss();
                    global.popupWindow = null;
                    global.popIsOpen = false;
                }

                Intent intent = new Intent(context, SynopsisActivity.class);
                // The detail screen receives the row's _id under the "id" extra.
                intent.putExtra("id", actData.rsDataList.get(position)._id);
                startActivity(intent);
            }
        });
    }

    /**
     * One listener for the tabs, the search entry, the filter toggle, the year shortcuts and the
     * three sort options in the popup.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.find_film_tv:
                    actCtrl.filmTv.setTextColor(Color.parseColor("#ffffff"));
                    actCtrl.televisionTv.setTextColor(Color.parseColor("#99ffffff"));

                    actCtrl.findTv.setText("热门电影");

                    // t selects the list type sent as the t parameter: 0 for the film tab, 1 for
                    // the television tab. Switching tabs restarts paging at 1 with an emptied
                    // list.
                    actData.t = 0;
                    actData.p = 1;
                    actData.rsDataList.clear();

                    if (global.popIsOpen)
                        dismissPopupWindow();

                    getRSHttp();
                    break;
                case R.id.find_television_tv:
                    actCtrl.findTv.setText("热门电视剧");

                    actCtrl.filmTv.setTextColor(Color.parseColor("#99ffffff"));
                    actCtrl.televisionTv.setTextColor(Color.parseColor("#ffffff"));

                    actData.t = 1;
                    actData.p = 1;
                    actData.rsDataList.clear();

                    if (global.popIsOpen)
                        dismissPopupWindow();

                    getRSHttp();
                    break;
                // Opens FindActivity, closing the popup first so it doesn't stay over the next
                // screen.
                case R.id.find_find_rl:
                    if (global.popIsOpen)
                        dismissPopupWindow();
                    Intent intent = new Intent(context, FindActivity.class);
                    startActivity(intent);
                    break;
                // The same view opens and closes the popup. Closing applies the chosen filters by
                // reloading page 1, and the heading is picked from t and global.sorts; any sort
                // other than the hot and newest values falls to the last branch.
                case R.id.find_screen_rl:
                    if (global.popIsOpen) {
                        dismissPopupWindow();
                        actData.rsDataList.clear();
                        actData.p = 1;
                        getRSHttp();

                        if (actData.t == 0) {
                            if (global.sorts.equals("按热度"))
                                actCtrl.findTv.setText("热门电影");
                            else if (global.sorts.equals("按最新"))
                                actCtrl.findTv.setText("最新电影");
                            else
                                actCtrl.findTv.setText("高分电影");
                        } else {
                            if (global.sorts.equals("按热度"))
                                actCtrl.findTv.setText("热门电视剧");
                            else if (global.sorts.equals("按最新"))
                                actCtrl.findTv.setText("最新电视剧");
                            else
                                actCtrl.findTv.setText("高分电视剧");
                        }

                    } else
                        openPopupWindow(v);
                    break;
                // The year list is rebuilt as 2010 to end (default 2019), then the all entry, then
                // begin to 2009. Selecting the index after the all entry lands on begin; with the
                // defaults, 2010-2019 take indexes 0-9, all is 10 and 1896 is 11.
                case R.id.find_earliest_ll:
                    actData.p = 1;
                    actData.data.clear();
                    actData.rsDataList.clear();
                    // The request uses the fixed year 1896, while the label below shows the stored
                    // begin value.
                    global.years = "1896";

                    for (int i = 2010; i < ConfUtils.getConfInt(context, "end", 2019, null) + 1; i++)
                        actData.data.add(i + "");
                    actData.data.add("全部");
                    for (int i = ConfUtils.getConfInt(context, "begin", 1896, null); i < 2010; i++)
                        actData.data.add(i + "");

                    actCtrl.findPv.setData(actData.data);
                    actCtrl.findPv.setSelected(actData.data.indexOf("全部") + 1);
                    actCtrl.yearsTv.setText(ConfUtils.getConfInt(context, "begin", 1896, null) + "年");

                    if (global.popIsOpen)
                        dismissPopupWindow();

                    getRSHttp();
                    break;
                // Same list layout as the earliest shortcut, but it selects the all entry itself
                // and sends the all value as the year.
                case R.id.find_whole_ll:
                    actData.p = 1;
                    actData.data.clear();
                    actData.rsDataList.clear();
                    global.years = "全部";

                    for (int i = 2010; i < ConfUtils.getConfInt(context, "end", 2019, null) + 1; i++)
                        actData.data.add(i + "");
                    actData.data.add("全部");
                    for (int i = ConfUtils.getConfInt(context, "begin", 1896, null); i < 2010; i++)
                        actData.data.add(i + "");

                    actCtrl.findPv.setData(actData.data);
                    actCtrl.findPv.setSelected(actData.data.indexOf("全部"));
                    actCtrl.yearsTv.setText("全部");

                    if (global.popIsOpen)
                        dismissPopupWindow();

                    getRSHttp();
                    break;
                // The sort options only record sortIndex and sorts and move the highlight; the
                // list reloads when the popup is closed through screenRl.
                case R.id.pop_screen_hot:
                    global.sortIndex = 0;
                    actCtrl.hotTv.setTextColor(Color.parseColor("#ff6600"));
                    actCtrl.hotTv.setBackgroundResource(R.drawable.shape_screen_popup);
                    actCtrl.newestTv.setTextColor(Color.parseColor("#000000"));
                    actCtrl.newestTv.setBackgroundResource(R.color.white);
                    actCtrl.scoreTv.setTextColor(Color.parseColor("#000000"));
                    actCtrl.scoreTv.setBackgroundResource(R.color.white);
                    global.sorts = "按热度";
                    break;
                case R.id.pop_screen_newest:
                    global.sortIndex = 1;
                    actCtrl.newestTv.setTextColor(Color.parseColor("#ff6600"));
                    actCtrl.newestTv.setBackgroundResource(R.drawable.shape_screen_popup);
                    actCtrl.hotTv.setTextColor(Color.parseColor("#000000"));
                    actCtrl.hotTv.setBackgroundResource(R.color.white);
                    actCtrl.scoreTv.setTextColor(Color.parseColor("#000000"));
                    actCtrl.scoreTv.setBackgroundResource(R.color.white);
                    global.sorts = "按最新";
                    break;
                case R.id.pop_screen_score:
                    global.sortIndex = 2;
                    actCtrl.scoreTv.setTextColor(Color.parseColor("#ff6600"));
                    actCtrl.scoreTv.setBackgroundResource(R.drawable.shape_screen_popup);
                    actCtrl.hotTv.setTextColor(Color.parseColor("#000000"));
                    actCtrl.hotTv.setBackgroundResource(R.color.white);
                    actCtrl.newestTv.setTextColor(Color.parseColor("#000000"));
                    actCtrl.newestTv.setBackgroundResource(R.color.white);
                    global.sorts = "按评分";
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * type 0 picks the category grid adapter and type 1 the country grid adapter. Both slots stay
     * null until openPopupWindow has run initGridView, so this must not be called before the popup
     * has opened.
     */
    public static void setGridClick(int position, int type) {
        actCtrl.myGridAdapter[type].setClick(position);
        actCtrl.myGridAdapter[type].notifyDataSetChanged();
    }

    /**
     * Created on the thread that builds the fragment, so the HTTP callbacks' messages are handled
     * there. Code 1 starts /rfs, 2 reports an error, 4 shows a loaded page; code 3 and any other
     * code fall to default and do nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    getRfsHttp();
                    break;
                // The toast shows the server error message stored under "e" by the failing
                // request, or the default text if none was stored. Load-more is then ended with
                // code 1, but only once a refresh callback has supplied the layout.
                case 2:
                    Toast.makeText(context, ConfUtils.getConfString(context, "e", "发生未知错误", null),
                            Toast.LENGTH_SHORT).show();
                    if (actCtrl.pullToRefreshLayoutX != null)
                        actCtrl.pullToRefreshLayoutX.loadmoreFinishX(1);
                    break;
                case 4:
                    // After a successful load, p is the server page plus one, so the first page
                    // leaves p at 2 and attaches the adapter, and page 2 leaves p at 3 and only
                    // notifies the adapter and ends load-more with code 0.
                    if (actData.p > 2) {
                        baseAdapter.notifyDataSetChanged();
                        actCtrl.pullToRefreshLayoutX.loadmoreFinishX(0);
                    } else
                        initListView();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Requests /rss with a 12000 ms timeout. vrf is the MD5 of the same uu and time pair plus the
     * token, so the query values and the signed string must stay in the same order and format. On
     * success it stores the item count, appends the items to ssDataList and posts code 1, which
     * starts /rfs.
     */
    private void getRssHttp() {
        HttpUtils http = new HttpUtils(12000);

        // Seconds since the epoch; the same value goes into both the query and the signed string.
        String time = Long.toString(System.currentTimeMillis() / 1000);

        http.send(HttpRequest.HttpMethod.GET,
                global.apiUrl + "/rss" +
                        "?uu=" + SysUtils.getUUID(context) +
                        "&time=" + time +
                        "&vrf=" + SysUtils.md5("uu=" + SysUtils.getUUID(context) +
                        "&time=" + time +
                        "&token=" + global.dToken),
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

                        JsonData jdata = null;
                        Gson gson = new Gson();
                        boolean error = false;

                        try {
                            jdata = gson.fromJson(responseInfo.result, JsonData.class);
                        } catch (Exception e) {
                            error = true;
                        }

                        // A parse exception or a null result counts as failure, the same as s not
                        // equal to 1; only the latter stores the server's e message first.
                        if (!error && jdata != null) {
                            if (jdata.s == 1) {
                                ConfUtils.setConfInt(context, "ss.size", jdata.ss.size(), null);
                                for (int i = 0; i < jdata.ss.size(); i++) {
                                    SsData ssData = new SsData();

                                    ssData.id = jdata.ss.get(i).id;
                                    ssData.title = jdata.ss.get(i).title;

                                    // Appends without clearing, so each successful /rss call adds
                                    // to the earlier entries.
                                    actData.ssDataList.add(ssData);
                                }

                                sendMessage("getRSSSuccess");
                            } else {
                                ConfUtils.setConfString(context, "e", jdata.e, null);

                                sendMessage("getRSSFail");
                            }
                        } else
                            sendMessage("getRSSFail");
                    }

                    // Network failure only shows a dialog; no Handler message is sent.
                    @Override
                    public void onFailure(HttpException e, String s) {
                        WebDialog webDialog = new WebDialog(context, "请确认是否连接网络");
                        webDialog.show();
                    }
                });
    }

    /**
     * Fetches the year range and stores it as "begin" and "end" for the year picker the next time
     * initData or a year shortcut builds it; its success code 3 has no handler case.
     */
    private void getRfsHttp() {
        HttpUtils http = new HttpUtils(12000);

        String time = Long.toString(System.currentTimeMillis() / 1000);

        http.send(HttpRequest.HttpMethod.GET,
                global.apiUrl + "/rfs" +
                        "?uu=" + SysUtils.getUUID(context) +
                        "&time=" + time +
                        "&vrf=" + SysUtils.md5("uu=" + SysUtils.getUUID(context) +
                        "&time=" + time +
                        "&token=" + global.dToken),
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

                        JsonData jdata = null;
                        Gson gson = new Gson();
                        boolean error = false;

                        try {
                            jdata = gson.fromJson(responseInfo.result, JsonData.class);
                        } catch (Exception e) {
                            error = true;
                        }

                        if (!error && jdata != null) {
                            if (jdata.s == 1) {
                                // Assumes fs and fs.years are present whenever s is 1; the stored
                                // values bound the picker's year loops.
                                ConfUtils.setConfInt(context, "begin", jdata.fs.years.begin, null);
                                ConfUtils.setConfInt(context, "end", jdata.fs.years.end, null);

                                sendMessage("getRFSSuccess");
                            } else {
                                ConfUtils.setConfString(context, "e", jdata.e, null);

                                sendMessage("getRFSFail");
                            }
                        } else
                            sendMessage("getRFSFail");
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        WebDialog webDialog = new WebDialog(context, "请确认是否连接网络");
                        webDialog.show();
                    }
                });
    }

    /**
     * Requests one /rs page for the current tab, year, sort, category, country and page. vrf signs
     * the same parameters in the same order followed by the token, so any parameter added or
     * reordered must change in both strings.
     */
    private void getRSHttp() {
        HttpUtils http = new HttpUtils(12000);

        String time = Long.toString(System.currentTimeMillis() / 1000);

        http.send(HttpRequest.HttpMethod.GET,
                global.apiUrl + "/rs" +
                        "?uu=" + SysUtils.getUUID(context) +
                        "&t=" + actData.t +
                        "&y=" + global.years +
                        "&s=" + global.sorts +
                        "&c=" + Global.categories +
                        "&c2=" + Global.countries +
                        "&p=" + actData.p +
                        "&time=" + time +
                        "&vrf=" + SysUtils.md5("uu=" + SysUtils.getUUID(context) +
                        "&t=" + actData.t +
                        "&y=" + global.years +
                        "&s=" + global.sorts +
                        "&c=" + Global.categories +
                        "&c2=" + Global.countries +
                        "&p=" + actData.p +
                        "&time=" + time +
                        "&token=" + global.dToken),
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

                        JsonData jdata = null;
                        Gson gson = new Gson();
                        boolean error = false;

                        try {
                            jdata = gson.fromJson(responseInfo.result, JsonData.class);
                        } catch (Exception e) {
                            error = true;
                        }

                        if (!error && jdata != null) {
                            if (jdata.s == 1) {
                                // The next load-more asks for the page after the one the server
                                // says it returned, not simply the old p plus one.
                                actData.p = jdata.p + 1;

                                // Each server row is copied into a display row, with null text
                                // fields turned into empty strings and lists joined for the
                                // adapter.
                                for (int i = 0; i < jdata.rs.size(); i++) {
                                    RsData rsData = new RsData();
                                    rsData._id = jdata.rs.get(i)._id;
                                    if (jdata.rs.get(i).main_picture == null)
                                        rsData.main_picture = null;
                                    else
                                        rsData.main_picture = jdata.rs.get(i).main_picture;
                                    rsData.title = jdata.rs.get(i).title;
                                    if (jdata.rs.get(i).categories == null)
                                        rsData.categories = "";
                                    else {
                                        // Each entry is appended with a trailing slash, and the
                                        // last slash is then cut off, so entries A and B become
                                        // "A/B"; the length check avoids cutting from an empty
                                        // string.
                                        for (String s : jdata.rs.get(i).categories)
                                            rsData.categories += s + "/";
                                        if (rsData.categories.length() != 0)
                                            rsData.categories = rsData.categories.substring(0, rsData.categories.length() - 1);
                                    }
                                    if (jdata.rs.get(i).casts == null)
                                        rsData.casts = "";
                                    else {
                                        for (String s : jdata.rs.get(i).casts)
                                            rsData.casts += s + "/";
                                        if (rsData.casts.length() != 0)
                                            rsData.casts = rsData.casts.substring(0, rsData.casts.length() - 1);
                                    }
                                    if (jdata.rs.get(i).publish_at == null)
                                        rsData.publish_at = "";
                                    else
                                        rsData.publish_at = jdata.rs.get(i).publish_at;
                                    // Copied as-is; the adapter halves its ceiling for the star
                                    // rating.
                                    rsData.douban_score = jdata.rs.get(i).douban_score;

                                    actData.rsDataList.add(rsData);
                                }

                                // Code 4 makes the Handler either attach or refresh the adapter,
                                // depending on p.
                                sendMessage("getRSSuccess");
                            } else {
                                ConfUtils.setConfString(context, "e", jdata.e, null);

                                sendMessage("getRSFail");
                            }
                        } else
                            sendMessage("getRSFail");
                    }

                    // Besides the dialog, load-more is ended with code 1 so the pull layout leaves
                    // its loading state; before any refresh callback the layout is null and this
                    // is skipped.
                    @Override
                    public void onFailure(HttpException e, String s) {
                        WebDialog webDialog = new WebDialog(context, "请确认是否连接网络");
                        webDialog.show();
                        if (actCtrl.pullToRefreshLayoutX != null)
                            actCtrl.pullToRefreshLayoutX.loadmoreFinishX(1);
                    }
                });
    }

    /**
     * Maps the status strings to Handler codes; every failure maps to 2, and an unknown string
     * leaves what at 0, which the Handler ignores.
     */
    private void sendMessage(String msgStr) {
        SysUtils.log("sendMessage", msgStr);
        Message msg = new Message();
        if (msgStr.equals("getRSSSuccess"))
            msg.what = 1;
        else if (msgStr.equals("getRSSFail"))
            msg.what = 2;
        else if (msgStr.equals("getRFSSuccess"))
            msg.what = 3;
        else if (msgStr.equals("getRFSFail"))
            msg.what = 2;
        else if (msgStr.equals("getRSSuccess"))
            msg.what = 4;
        else if (msgStr.equals("getRSFail"))
            msg.what = 2;
        handler.sendMessage(msg);
    }

    /**
     * Model state shared by all instances: year entries for the picker, grid labels, /rss items,
     * and the tab type and next page number for /rs.
     */
    private static class ActData {
        /**
         * Year strings plus the all entry, in the order the picker shows them; the shortcuts
         * rebuild it in a different order.
         */
        List<String> data = new ArrayList<>();
        List<String> typeData = new ArrayList<>();
        List<String> localData = new ArrayList<>();

        /**
         * Category labels, copied into typeData for grid slot 0 each time the popup opens.
         */
        String[] type = {
                "全部", "爱情", "喜剧", "动画", "剧情", "科幻", "动作", "经典", "悬疑", "青春", "犯罪",
                "惊悚", "文艺", "纪录片", "搞笑", "励志", "恐怖", "战争", "短片", "魔幻", "黑色幽默",
                "传记", "情色", "动画短片", "感人", "暴力", "音乐", "家庭", "童年", "黑帮", "浪漫",
                "女性", "同志", "史诗", "童话", "cult"
        };

        /**
         * Country labels, copied into localData for grid slot 1 each time the popup opens.
         */
        String[] local = {
                "全部", "中国", "美国", "日本", "韩国", "香港", "英国", "法国", "台湾", "德国",
                "意大利", "中国大陆", "内地", "泰国", "印度", "西班牙", "欧洲", "加拿大", "澳大利亚",
                "俄罗斯", "伊朗", "瑞典", "巴西", "爱尔兰", "波兰", "丹麦", "捷克", "阿根廷", "比利时",
                "墨西哥", "奥地利", "荷兰", "新西兰", "土耳其", "匈牙利", "以色列", "新加坡"
        };

        List<SsData> ssDataList = new ArrayList<>();

        /**
         * t is 0 or 1, set by the tab clicks; p is the next page to request and is reset to 1
         * whenever the list is cleared.
         */
        int t = 0;
        int p = 1;

        /**
         * Rows the adapter shows, cleared on every filter or tab change and appended to by each
         * /rs success.
         */
        List<RsData> rsDataList = new ArrayList<>();
    }

    /**
     * View references shared through static access, replaced by each onCreateView or popup
     * opening; the popup fields are null until the first opening.
     */
    private static class ActCtrl {
        View view = null;
        TextView filmTv = null, televisionTv = null;
        LinearLayout findRl = null;
        RelativeLayout screenRl = null;
        TextView yearsTv = null;

        LinearLayout earliestLl = null;
        LinearLayout wholeLl = null;

        LayoutInflater inflater;
        PickerView findPv = null;
        GridView typeGv = null, localGv = null;
        TextView hotTv = null, newestTv = null, scoreTv = null;
        TextView findTv = null;
        PullableListViewX pullableListViewX;
        LinearLayout screenLl = null;
        View popupView;
        /**
         * Slot 0 is the category grid and slot 1 the country grid, matching the type argument of
         * setGridClick.
         */
        MyGridAdapter[] myGridAdapter = new MyGridAdapter[2];

        /**
         * Set only by the refresh or load-more callbacks, so code that ends load-more checks it
         * for null first, except the Handler's code 4 path.
         */
        PullToRefreshLayoutX pullToRefreshLayoutX = null;
    }
}
