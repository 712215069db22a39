/*
 * Shows the detail page for one title whose id arrives in the launching Intent, and lets the user
 * follow or unfollow it. onCreate looks up the views and then starts an asynchronous GET; its
 * callback copies the response into actData.rData and its comment list, then posts message 1 so
 * the handler binds the list adapter and fills the views through initData. The follow button sends
 * a POST to /fr or /ufr depending on rData.is_follow, and the handler flips that flag and the
 * button text when either call succeeds. Failures store a message under the config key "e" and
 * post message 2, which shows it as a toast. While scrolling, dynamicChangeAlpha fades the title
 * bar in against the header image's position.
 */
package com.app.android.et.bees;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.et.bees.model.CommentData;
import com.app.android.et.bees.model.JsonData;
import com.app.android.et.bees.model.RData;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;
import com.app.android.et.bees.utils.MyListView;
import com.app.android.et.bees.utils.MyScrollView;
import com.app.android.et.bees.utils.RoundImageView;
import com.app.android.et.bees.utils.StringUtils;
import com.app.android.et.bees.utils.SysUtils;
import com.app.android.et.bees.utils.WebDialog;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SynopsisActivity extends Activity {
    Global global = null;
    /**
     * Per-screen state shared by the click handlers, the scroll callback, the adapter and the
     * network callbacks; rData holds the parsed response and is filled in place rather than
     * replaced.
     */
    private class ActData {
        /**
         * Scratch flag written by unfoldedX (and unfolded) on every toggle; the real per-text
         * states are isDescriptionExpand and isIntroduceExpand, which take unfoldedX's return
         * value.
         */
        boolean isExpand = false;
        boolean isDescriptionExpand;
        boolean isIntroduceExpand;
        /**
         * Collapsed height of both expandable texts, in lines; also the threshold above which
         * their expand buttons are shown.
         */
        int maxDescripLine = 3;
        /**
         * True while the scroll position has pushed the header image fully above the window, i.e.
         * while the second title and tab view are shown.
         */
        boolean isDisplay = false;
        String id = null;
        List<CommentData> commentDataList = new ArrayList<CommentData>();
        RData rData = new RData();
    }
    ActData actData = new ActData();
    /**
     * Holds the views found in initView; every field stays null until initView runs, so nothing
     * may touch them before onCreate has called it.
     */
    private class ActCtrl {
        LayoutInflater inflater;
        RelativeLayout backRl = null;
        TextView title1Tv = null;
        TextView title2Tv = null;
        ImageView ava1Img = null;
        ImageView ava2Img = null;
        MyScrollView myScrollView = null;
        RatingBar ratingBar = null;
        TextView fractionTv = null;
        TextView formerlyTv = null;
        TextView performerTv = null;
        TextView calledTv = null;
        TextView timeTv = null;
        TextView typeTv = null;
        TextView localTv = null;
        TextView languageTv = null;
        TextView imdbTv = null;
        LinearLayout descriptionLl = null;
        TextView descriptionTv = null;
        TextView expandTv = null;
        MyListView myListView = null;
        TextView moreTv = null;
        LinearLayout titleLl = null;
        TextView countTv = null;
        TextView subscribeTv = null;
        TextView introduceTv = null;
        TextView expandInTv = null;
        RelativeLayout tabview = null;
    }
    ActCtrl actCtrl = new ActCtrl();
    /**
     * Created when the activity is constructed, so it runs on the main thread; network callbacks
     * reach the UI only by posting the numeric codes that sendMessage maps from strings.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Data has arrived: the adapter must be attached before initData, which reads
                // hcsList to pick the wording of the comments button.
                case 1:
                    initListView();
                    initData();
                    break;
                case 2:
                    // Shared by all three failure paths; the text is whatever was last saved under
                    // "e", so a failure that saved nothing shows an older value or the default
                    // passed here.
                    Toast.makeText(SynopsisActivity.this, ConfUtils.getConfString(SynopsisActivity.this, "e", null, null), Toast.LENGTH_SHORT).show();
                    break;
                // Follow succeeded: setting is_follow to 1 makes the next button click call
                // postUFRHttp instead of postFRHttp.
                case 3:
                    Toast.makeText(SynopsisActivity.this, "追剧成功", Toast.LENGTH_SHORT).show();
                    actCtrl.subscribeTv.setText("取消追剧");
                    actData.rData.is_follow = 1;
                    break;
                // Unfollow succeeded: resetting is_follow to 0 sends the next click back to
                // postFRHttp.
                case 4:
                    Toast.makeText(SynopsisActivity.this, "追剧已取消", Toast.LENGTH_SHORT).show();
                    actCtrl.subscribeTv.setText("追剧");
                    actData.rData.is_follow = 0;
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Order matters here: the id must be read before getRHttp builds its URL, and initView must
     * have filled actCtrl before the response can reach initData through the handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synopsis);
        global = (Global) getApplication();

        actCtrl.inflater = LayoutInflater.from(this);

        Intent intent = getIntent();
        actData.id = intent.getStringExtra("id");

        initCsData();
        initView();

        getRHttp();
    }

    /**
     * Adds three blank CommentData entries to commentDataList; the adapter itself reads
     * rData.hcsList.
     */
    private void initCsData(){
        for(int i =0 ; i < 3; i++){
            CommentData commentData = new CommentData();
            actData.commentDataList.add(commentData);
        }
    }

    /**
     * Binds every actCtrl view by id; all clickable views share the single onClick listener, which
     * tells them apart by view id.
     */
    private void initView(){
        actCtrl.backRl = (RelativeLayout)findViewById(R.id.synopsis_back_rl);
        actCtrl.title1Tv = (TextView)findViewById(R.id.synopsis_title_tv);
        actCtrl.title2Tv = (TextView)findViewById(R.id.synopsis_title2_tv);
        actCtrl.ava1Img = (ImageView)findViewById(R.id.synopsis_ava1_img);
        actCtrl.ava2Img = (ImageView)findViewById(R.id.synopsis_ava2_img);
        actCtrl.myScrollView = (MyScrollView)findViewById(R.id.synopsis_sv);
        actCtrl.ratingBar = (RatingBar)findViewById(R.id.synopsis_ratingBar);
        actCtrl.fractionTv = (TextView)findViewById(R.id.synopsis_fraction_tv);
        actCtrl.descriptionLl = (LinearLayout)findViewById(R.id.synopsis_description_ll);
        actCtrl.descriptionTv = (TextView)findViewById(R.id.synopsis_description_tv);
        actCtrl.expandTv = (TextView)findViewById(R.id.synopsis_expand_tv);
        actCtrl.myListView = (MyListView)findViewById(R.id.synopsis_lv);
        actCtrl.moreTv = (TextView)findViewById(R.id.synopsis_more_tv);
        actCtrl.titleLl = (LinearLayout)findViewById(R.id.synopsis_title_ll);
        actCtrl.countTv = (TextView)findViewById(R.id.synopsis_count_tv);
        actCtrl.subscribeTv = (TextView)findViewById(R.id.synopsis_subscribe_tv);
        actCtrl.introduceTv = (TextView)findViewById(R.id.synopsis_introduce_tv);
        actCtrl.expandInTv = (TextView)findViewById(R.id.synopsis_expandIn_tv);
        actCtrl.tabview = (RelativeLayout)findViewById(R.id.synopsis_view_tv);

        actCtrl.backRl.setOnClickListener(onClick);
        actCtrl.descriptionLl.setOnClickListener(onClick);
        actCtrl.expandTv.setOnClickListener(onClick);
        actCtrl.moreTv.setOnClickListener(onClick);
        actCtrl.subscribeTv.setOnClickListener(onClick);

        actCtrl.introduceTv.setOnClickListener(onClick);
        actCtrl.expandInTv.setOnClickListener(onClick);
    }

    /**
     * Fills the views from rData once the GET has succeeded; it runs only from handler message 1,
     * after initListView.
     */
    private void initData(){
        if(!StringUtils.isNullOrEmpty(actData.rData.main_picture)) {
            // The sharp picture goes straight into ava2Img, while a second load below produces a
            // blurred copy for ava1Img as the background.
            ImageLoader.getInstance().displayImage(actData.rData.main_picture, actCtrl.ava2Img);
            // The blur work is posted 10 ms later so the first display request is queued before
            // the background load starts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 在后台加载图片，加载成功后模糊作背景
                    ImageLoader.getInstance().loadImage(actData.rData.main_picture, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            actCtrl.ava1Img.setImageBitmap(SysUtils.fastblur(bitmap, 1, 13));
                        }
                    });
                }
            }, 10);
        }else {
            // Without a picture URL, both images fall back to the bundled default drawable, and
            // the same blur is applied to it directly.
            actCtrl.ava2Img.setImageResource(R.drawable.pic_movie_default);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.pic_movie_default);
            actCtrl.ava1Img.setImageBitmap(SysUtils.fastblur(bitmap, 1, 13));//数值可以控制模糊度
        }

        actCtrl.descriptionTv.setText(actData.rData.content);
        // Clamps the description to maxDescripLine lines, e.g. a line height of 40 px gives a
        // fixed height of 120 px.
        actCtrl.descriptionTv.setHeight(actCtrl.descriptionTv.getLineHeight() * actData.maxDescripLine);
        // getLineCount is only valid after layout, so the check is posted to run once the view has
        // been measured; the expand button appears only when the text needs more than three lines.
        actCtrl.descriptionTv.post(new Runnable() {
            @Override
            public void run() {
                actCtrl.expandTv.setVisibility(actCtrl.descriptionTv.getLineCount() > actData.maxDescripLine ?View.VISIBLE : View.GONE);
            }
        });

        // Scroll events drive the fading title bar; the listener is set here rather than in
        // initView, so no fading happens before data arrives.
        actCtrl.myScrollView.setOnScrollistener(new MyScrollView.OnScrollistener() {
            @Override
            public void onScroll(int startY, int endY) {
                dynamicChangeAlpha(startY, endY);
            }
        });
        actCtrl.title1Tv.setText(actData.rData.title);
        actCtrl.title2Tv.setText(actData.rData.title);
        // The cast applies to the ceiling, and the result is then halved onto the star scale; e.g.
        // a score of 7.3 becomes 8.0 and then 4.0 stars.
        actCtrl.ratingBar.setRating((float)Math.ceil(actData.rData.douban_score)/2);
        actCtrl.fractionTv.setText(""+ actData.rData.douban_score +"分");
        // Joins the already normalised list fields into one multi-line block; the null checks in
        // getRHttp turn missing values into empty strings, so most labels show blank rather than
        // "null".
        actCtrl.introduceTv.setText("导演:" + actData.rData.directors + "\n编剧:" + actData.rData.writers + "\n原名：" + actData.rData.original_title + "\n主演:" + actData.rData.casts + "\n又名:" + actData.rData.other_titles
                + "\n上映:"+ actData.rData.publish_at+ "\n时长:" + actData.rData.durations + "\n类型:" + actData.rData.categories + "\n地区:"
                + actData.rData.countries + "\n语言:" + actData.rData.languages + "\nIMDb:" + actData.rData.imdb_id);
        // Collapsed to the same three-line height as the description, with its expand button
        // decided after layout in the same way.
        actCtrl.introduceTv.setHeight(actCtrl.introduceTv.getLineHeight() * actData.maxDescripLine);
        actCtrl.introduceTv.post(new Runnable() {
            @Override
            public void run() {
                actCtrl.expandInTv.setVisibility(actCtrl.introduceTv.getLineCount() > actData.maxDescripLine ?View.VISIBLE : View.GONE);
            }
        });

        // The button text is only changed for followed titles; otherwise it keeps the layout's own
        // text.
        if(actData.rData.is_follow == 1){
            actCtrl.subscribeTv.setText("取消追剧");
        }

        // With no comments in the response, the more button changes its wording to invite the user
        // to open the comment page.
        if(actData.rData.hcsList.size() == 0){
            actCtrl.moreTv.setText("点击进入评论");
        }
    }

    /**
     * Single dispatcher for every clickable view registered in initView, keyed on the view id.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.synopsis_introduce_tv:
                    // unfoldedX returns the new state, which must be stored back into the flag or
                    // the next tap would animate in the same direction again.
                    actData.isIntroduceExpand = unfoldedX(actCtrl.introduceTv, actCtrl.expandInTv, actData.isIntroduceExpand);
                    break;
                case R.id.synopsis_expandIn_tv:
                    actData.isIntroduceExpand = unfoldedX(actCtrl.introduceTv, actCtrl.expandInTv, actData.isIntroduceExpand);
                    break;
                // Chooses the request from the last known follow state; the state itself changes
                // only when the server replies with success, in handler cases 3 and 4.
                case R.id.synopsis_subscribe_tv:
                    if(actData.rData.is_follow == 1){
                        postUFRHttp();
                    }else {
                        postFRHttp();
                    }
                    break;
                case R.id.synopsis_description_ll:
                    actData.isDescriptionExpand = unfoldedX(actCtrl.descriptionTv, actCtrl.expandTv, actData.isDescriptionExpand);
                    break;
                case R.id.synopsis_expand_tv:
                    actData.isDescriptionExpand = unfoldedX(actCtrl.descriptionTv, actCtrl.expandTv, actData.isDescriptionExpand);
                    break;
                // Opens the comment screen for the same title, passing the id under the same "id"
                // key this activity reads.
                case R.id.synopsis_more_tv:
                    Intent intent = new Intent(SynopsisActivity.this,CommentDramaActivity.class);
                    intent.putExtra("id",actData.id);
                    startActivity(intent);
                    break;
                case R.id.synopsis_back_rl:
                    SynopsisActivity.this.finish();
                    break;
            }
        }
    };

    /**
     * Toggles the description alone, using actData.isExpand as its state; it follows the same
     * height animation as unfoldedX.
     */
    private void unfolded(){
        actData.isExpand = !actData.isExpand;
        actCtrl.descriptionTv.clearAnimation();
        final int startValue = actCtrl.descriptionTv.getHeight();
        final int durationMillis = 350;
        final int delta;
        if(actData.isExpand) {
            delta = actCtrl.descriptionTv.getLineHeight() * actCtrl.descriptionTv.getLineCount() - startValue;
            actCtrl.expandTv.setText("收起");
        } else {
            delta = actCtrl.descriptionTv.getLineHeight() * actData.maxDescripLine - startValue;
            actCtrl.expandTv.setText("全部");
        }

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                actCtrl.descriptionTv.setHeight((int) (startValue + delta * interpolatedTime));
            }
        };
        animation.setDuration(durationMillis);
        actCtrl.descriptionTv.startAnimation(animation);
    }
    /**
     * Toggles one expandable text and returns the new state; the caller's flag goes in as
     * isExpand, and actData.isExpand is overwritten on the way.
     */
    private boolean unfoldedX(final TextView textView, final TextView expandTv, boolean isExpand){
        actData.isExpand = !isExpand;
        // Stops any running height animation first, so a quick second tap starts from the height
        // the last frame left instead of jumping.
        textView.clearAnimation();
        // The animation starts from the current measured height and moves by delta, so collapsing
        // and expanding can both begin mid-way.
        final int startValue = textView.getHeight();
        final int durationMillis = 350;
        final int delta;
        if(actData.isExpand) {
            // Expanding targets the full text height; e.g. with a 40 px line height, 10 lines and
            // a 120 px start, delta is 400 - 120 = 280 px, grown over 350 ms.
            delta = textView.getLineHeight() * textView.getLineCount() - startValue;
            expandTv.setText("收起");
        } else {
            // Collapsing returns to the three-line height, so delta is negative here, e.g. 120 -
            // 400 = -280 px.
            delta = textView.getLineHeight() * actData.maxDescripLine - startValue;
            expandTv.setText("全部");
        }

        // The animation transforms nothing itself; each frame sets the view's height directly from
        // the interpolated time, from 0 to 1.
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                textView.setHeight((int) (startValue + delta * interpolatedTime));
            }
        };
        animation.setDuration(durationMillis);
        textView.startAnimation(animation);
        return actData.isExpand;
    }

    /**
     * Sets the title bar's background alpha from the header image's window Y position; the three
     * ranges below cover the image below the status bar, partly scrolled off, and fully scrolled
     * off.
     */
    private void dynamicChangeAlpha(int startY, int endY) {
        int statusBarHeight = getStatusBarHeight(this);
        int height = actCtrl.titleLl.getLayoutParams().height;
        int backHeight = actCtrl.ava1Img.getLayoutParams().height;
        int[] location = new int[2];// x 和 y 两个坐标
        // location[1] is the image's top edge in window coordinates, and it goes negative as the
        // image scrolls past the top.
        actCtrl.ava1Img.getLocationInWindow(location);// 获取在当前窗口内的绝对坐标
        int currentY = location[1];
        // Image still at or below the status bar: the title bar is fully transparent and the
        // second title is hidden.
        if (currentY >= statusBarHeight) {
            actCtrl.titleLl.setBackgroundColor(Color.argb(0, 255, 255, 255));
            if(actData.isDisplay) {
                actCtrl.title2Tv.setVisibility(View.GONE);
                actData.isDisplay = false;
            }
        }
        // Partly scrolled: the background fades in and the extra title and tab view are hidden if
        // they were shown.
        if (currentY < statusBarHeight && currentY >= -backHeight) {
            if(actData.isDisplay) {
                actCtrl.title2Tv.setVisibility(View.GONE);
                actCtrl.tabview.setVisibility(View.GONE);
                actData.isDisplay = false;
            }
            // Alpha grows with scroll distance; e.g. a status bar of 50, a header of 300 and
            // currentY of -100 give 100 / 350 * 255, about 72.9, cast to 72.
            double changeValue = (double) Math.abs(currentY) / (statusBarHeight + backHeight) * 255;
            // Both scroll directions apply the same alpha; when startY equals endY the colour is
            // left as it was.
            if (endY > startY) {
                actCtrl.titleLl.setBackgroundColor(Color.argb((int) changeValue, 255, 255, 255));
            } else if (endY < startY) {
                actCtrl.titleLl.setBackgroundColor(Color.argb((int) changeValue, 255, 255, 255));
            }
        }
        // Image fully scrolled out of view: the bar becomes opaque white and the second title and
        // tab view appear, guarded by isDisplay so this is done once per crossing.
        if (currentY < -backHeight) {
            if(!actData.isDisplay) {
                actCtrl.titleLl.setBackgroundColor(Color.argb(255, 255, 255, 255));
                actCtrl.title2Tv.setVisibility(View.VISIBLE);
                actCtrl.tabview.setVisibility(View.VISIBLE);
                actData.isDisplay = true;
            }
        }
    }

    /**
     * Reads the status-bar height by reflection on the platform's internal dimen class; any
     * failure is printed and 0 is returned, which shifts the first threshold in dynamicChangeAlpha
     * to the window top.
     */
    private int getStatusBarHeight(Context context){
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The field holds a resource id, which is parsed from its string form and then
            // resolved to pixels for this context.
            int x = Integer.parseInt(field.get(o).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusBarHeight;
    }

    /**
     * Backs the comment list with rData.hcsList; that list only grows in the GET callback, before
     * the adapter is attached through handler message 1.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return actData.rData.hcsList.size();
        }

        @Override
        public Object getItem(int position) {
            return actData.rData.hcsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard view-holder reuse: child views are looked up only when a row is first
            // inflated and are cached in the row's tag.
            ViewHolder viewHolder = null;
            final CommentData commentData = actData.rData.hcsList.get(position);
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = actCtrl.inflater.inflate(R.layout.item_comment, null);
                viewHolder.commentAva = (RoundImageView)convertView.findViewById(R.id.item_comment_ava_img);
                viewHolder.commentNickName = (TextView)convertView.findViewById(R.id.item_comment_nick_tv);
                viewHolder.commentItemTime = (TextView)convertView.findViewById(R.id.item_comment_creat_tv);
                viewHolder.commentItemContent = (TextView)convertView.findViewById(R.id.item_comment_comment_tv);
                viewHolder.commentItemVoteImg = (ImageView)convertView.findViewById(R.id.item_comment_zambia_img);
                viewHolder.commentItemVoteTv = (TextView)convertView.findViewById(R.id.item_comment_zambia_tv);
                viewHolder.commentItemDeleteBtn = (TextView)convertView.findViewById(R.id.item_comment_delete_btn);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The avatar is loaded only when a URL is present; otherwise the image view keeps what
            // it already shows.
            if(!StringUtils.isNullOrEmpty(commentData.ava)){
                ImageLoader.getInstance().displayImage(commentData.ava, viewHolder.commentAva);
            }
            viewHolder.commentNickName.setText(commentData.nick);
            // create_at is turned into display text by SysUtils.LongToDate; vote_cnt is
            // concatenated with "" to pass a String to setText.
            viewHolder.commentItemTime.setText(SysUtils.LongToDate(commentData.create_at));
            viewHolder.commentItemContent.setText(commentData.content);
            viewHolder.commentItemVoteTv.setText(commentData.vote_cnt + "");

            return convertView;
        }

        // Cached child views for one comment row, stored as the row view's tag.
        class ViewHolder {
            public RoundImageView commentAva;
            public TextView commentNickName;
            public TextView commentItemTime;
            public TextView commentItemContent;
            public TextView commentItemVoteTv;
            public ImageView commentItemVoteImg;
            public TextView commentItemDeleteBtn;
        }
    };

    /**
     * Called from handler message 1, so the list is bound only after hcsList has been filled.
     */
    private void initListView(){
        actCtrl.myListView.setAdapter(adapter);

    }

    /**
     * Fetches the title's details and hot comments by GET; parameters go in the query string, with
     * vrf an MD5 over uu, id, time and global.dToken.
     */
    private void getRHttp(){
        HttpUtils http = new HttpUtils(12000);
        // Time in seconds; the same string must feed both the time parameter and the vrf input,
        // which is why it is computed once.
        String time=Long.toString(System.currentTimeMillis()/1000);
        // The 12000 passed to HttpUtils above is the request timeout in milliseconds; the URL
        // concatenates id without encoding, so it relies on the id being URL-safe as given.
        http.send(HttpRequest.HttpMethod.GET,
                global.apiUrl+"/r?uu="+SysUtils.getUUID(this)+"&id="+actData.id+"&time="+time+"&vrf="+SysUtils.md5("uu="+SysUtils.getUUID(this)+"&id="+actData.id+"&time="+time+"&token="+global.dToken) ,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }
                    // Runs on the main thread under xUtils; it parses the body with Gson and
                    // treats any exception or null result as a failure.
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
                        // Success needs both a parse and s == 1; any other s saves the server's e
                        // text for the toast, while a parse failure posts the same failure code
                        // without saving text.
                        if (!error && jdata != null) {
                            if(jdata.s == 1){
                                actData.rData._id = jdata.r._id;
                                actData.rData.douban_id = jdata.r.douban_id;
                                actData.rData.imdb_id = jdata.r.imdb_id;
                                // main_picture is the one text field left null when missing, since
                                // initData tests it with isNullOrEmpty to choose the default
                                // image.
                                if(jdata.r.main_picture == null){
                                    actData.rData.main_picture = null;
                                }else {
                                    actData.rData.main_picture = jdata.r.main_picture;
                                }
                                actData.rData.title = jdata.r.title;
                                if(jdata.r.original_title == null){
                                    actData.rData.original_title = "";
                                }else {
                                    actData.rData.original_title = jdata.r.original_title;
                                }
                                // Lists are joined by appending each item plus "/" to the field's
                                // current value, then removing the last character; e.g. ["A","B"]
                                // on an empty field gives "A/B".
                                if(jdata.r.other_titles == null){
                                    actData.rData.other_titles = "";
                                }else {
                                    for (String other_title : jdata.r.other_titles) {
                                        actData.rData.other_titles += other_title + "/";
                                    }
                                    // The length check keeps an empty list from calling
                                    // substring(0, -1).
                                    if(actData.rData.other_titles.length() != 0) {
                                        actData.rData.other_titles = actData.rData.other_titles.substring(0, actData.rData.other_titles.length() - 1);
                                    }
                                }
                                if(jdata.r.content == null){
                                    actData.rData.content = "";
                                }else {
                                    actData.rData.content = jdata.r.content;
                                }
                                actData.rData.type = jdata.r.type;
                                // Directors, casts and writers are joined with spaces instead, and
                                // the trailing space is kept; e.g. ["X","Y"] gives "X Y ".
                                if(jdata.r.directors == null){
                                    actData.rData.directors = "";
                                }else {
                                    for(String directors:jdata.r.directors){
                                        actData.rData.directors += directors + " ";
                                    }
                                }
                                if(jdata.r.casts == null){
                                    actData.rData.casts = "";
                                }else {
                                    for(String casts:jdata.r.casts){
                                        actData.rData.casts += casts + " ";
                                    }
                                }
                                if(jdata.r.writers == null){
                                    actData.rData.writers = "";
                                }else {
                                    for(String writers:jdata.r.writers){
                                        actData.rData.writers += writers + " ";
                                    }
                                }
                                if(jdata.r.publish_at == null){
                                    actData.rData.publish_at = "";
                                }else {
                                    actData.rData.publish_at = jdata.r.publish_at;
                                }
                                if(jdata.r.mainland_publish_at == null){
                                    actData.rData.mainland_publish_at = "";
                                }else {
                                    actData.rData.mainland_publish_at = jdata.r.mainland_publish_at;
                                }
                                if(jdata.r.year == null){
                                    actData.rData.year = "";
                                }else {
                                    actData.rData.year = jdata.r.year;
                                }
                                // Languages, durations, categories and countries use the same "/"
                                // join and trailing-slash trim as other_titles.
                                if(jdata.r.languages == null){
                                    actData.rData.languages = "";
                                }else {
                                    for(String languages:jdata.r.languages){
                                        actData.rData.languages += languages + "/";
                                    }
                                    if(actData.rData.languages.length() != 0) {
                                        actData.rData.languages = actData.rData.languages.substring(0,actData.rData.languages.length() - 1);
                                    }
                                }
                                if(jdata.r.durations == null){
                                    actData.rData.durations = "";
                                }else {
                                    for(String durations:jdata.r.durations){
                                        actData.rData.durations +=durations + "/";
                                    }
                                    if(actData.rData.durations.length() != 0) {
                                        actData.rData.durations = actData.rData.durations.substring(0,actData.rData.durations.length() - 1);
                                    }
                                }
                                if(jdata.r.categories == null){
                                    actData.rData.categories = "";
                                }else {
                                    for(String categories:jdata.r.categories){
                                        actData.rData.categories +=categories + "/";
                                    }
                                    if(actData.rData.categories.length() != 0) {
                                        actData.rData.categories = actData.rData.categories.substring(0,actData.rData.categories.length() - 1);
                                    }
                                }
                                if(jdata.r.countries == null){
                                    actData.rData.countries = "";
                                }else {
                                    for(String countries:jdata.r.countries){
                                        actData.rData.countries +=countries + "/";
                                    }
                                    if(actData.rData.countries.length() != 0) {
                                        actData.rData.countries = actData.rData.countries.substring(0,actData.rData.countries.length() - 1);
                                    }
                                }
                                // Numeric and flag fields are copied as-is; is_follow decides both
                                // the initial button text and which request the button sends.
                                actData.rData.is_like = jdata.r.is_like;
                                actData.rData.is_follow = jdata.r.is_follow;
                                actData.rData.douban_score = jdata.r.douban_score;
                                actData.rData.imdb_score = jdata.r.imdb_score;
                                actData.rData.vote_cnt = jdata.r.vote_cnt;
                                actData.rData.comment_cnt = jdata.r.comment_cnt;
                                actData.rData.create_at = jdata.r.create_at;
                                // Each hot comment is copied field by field into a new CommentData
                                // and appended to hcsList, the list the adapter displays.
                                for(int i = 0;i<jdata.hcs.size();i++){
                                    CommentData commentData = new CommentData();
                                    commentData._id = jdata.hcs.get(i)._id;
                                    commentData.uid = jdata.hcs.get(i).uid;
                                    commentData.nick = jdata.hcs.get(i).nick;
                                    commentData.ava = jdata.hcs.get(i).ava;
                                    commentData.content = jdata.hcs.get(i).content;
                                    commentData.vote_cnt = jdata.hcs.get(i).vote_cnt;
                                    commentData.create_at = jdata.hcs.get(i).create_at;
                                    actData.rData.hcsList.add(commentData);
                                }

                                // Posted only after every field and comment is copied, so initData
                                // and the adapter see complete data.
                                sendMessage("getRSuccess");
                            }else {
                                ConfUtils.setConfString(SynopsisActivity.this, "e",jdata.e,null);
                                sendMessage("getRFail");
                            }
                        } else {
                            sendMessage("getRFail");
                        }
                    }
                    // Transport failures only show a dialog asking the user to check the
                    // connection; no message is posted, so the views stay unfilled.
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        WebDialog webDialog = new WebDialog(SynopsisActivity.this, "请确认是否连接网络");
                        webDialog.show();
                    }
                });
    }

    /**
     * Sends the follow request as a form POST with the same uu, id, time and vrf fields as the
     * GET, plus an Accept-Version header.
     */
    private void postFRHttp(){
        RequestParams params = new RequestParams();
        params.addHeader("Accept-Version", "1.0.0");
        params.addBodyParameter("uu", SysUtils.getUUID(this));
        params.addBodyParameter("id", actData.id);
        String time=Long.toString(System.currentTimeMillis()/1000);
        params.addBodyParameter("time", time);
        // vrf hashes the same time string that was just added as a body parameter, so the two
        // always match.
        params.addBodyParameter("vrf", SysUtils.md5("uu="+SysUtils.getUUID(this)+"&id="+actData.id+"&time="+time+"&token="+global.dToken));
        // Logs only whether a token exists, never its value.
        Log.i("synopsis", "token present=" + (global.dToken != null));
        HttpUtils http = new HttpUtils(12000);
        http.send(HttpRequest.HttpMethod.POST,
                global.apiUrl+"/fr",
                params,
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
                            // On success, message 3 flips the button to its unfollow state and
                            // sets is_follow to 1.
                            if(jdata.s == 1){
                                Log.i("synopsis", "s=1");
                                sendMessage("postFRSuccess");
                            }else {
                                ConfUtils.setConfString(SynopsisActivity.this, "e", jdata.e, null);
                                sendMessage("postFRFail");
                            }
                        } else {
                            // A parse failure saves a fixed "unknown error" text under "e", so the
                            // toast has fresh text to show.
                            ConfUtils.setConfString(SynopsisActivity.this, "e", "发生未知错误", null);
                            sendMessage("postFRFail");
                        }
                    }
                    // As with the GET, a network failure shows the dialog only and leaves the
                    // follow state unchanged.
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        WebDialog webDialog = new WebDialog(SynopsisActivity.this, "请确认是否连接网络");
                        webDialog.show();
                    }
                });
    }
    /**
     * Mirror of postFRHttp against /ufr; its success string setUFRSuccess maps to message 4, which
     * clears is_follow.
     */
    private void postUFRHttp(){
        RequestParams params = new RequestParams();
        params.addHeader("Accept-Version", "1.0.0");
        params.addBodyParameter("uu", SysUtils.getUUID(this));
        params.addBodyParameter("id", actData.id);
        String time=Long.toString(System.currentTimeMillis()/1000);
        params.addBodyParameter("time", time);
        params.addBodyParameter("vrf", SysUtils.md5("uu="+SysUtils.getUUID(this)+"&id="+actData.id+"&time="+time+"&token="+global.dToken));
        HttpUtils http = new HttpUtils(12000);
        http.send(HttpRequest.HttpMethod.POST,
                global.apiUrl+"/ufr",
                params,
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
                            if(jdata.s == 1){
                                // This string must match the one sendMessage checks for, or the
                                // handler would get code 0 and do nothing.
                                sendMessage("setUFRSuccess");
                            }else {
                                ConfUtils.setConfString(SynopsisActivity.this, "e",jdata.e,null);
                                sendMessage("postUFRFail");
                            }
                        } else {
                            ConfUtils.setConfString(SynopsisActivity.this, "e", "发生未知错误", null);
                            sendMessage("postUFRFail");
                        }
                    }
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        WebDialog webDialog = new WebDialog(SynopsisActivity.this, "请确认是否连接网络");
                        webDialog.show();
                    }
                });
    }

    /**
     * Maps result strings to handler codes: 1 loaded, 2 any failure, 3 followed, 4 unfollowed; an
     * unmatched string leaves what at 0, which no case handles.
     */
    private void sendMessage(String msgStr) {
        SysUtils.log("sendMessage", msgStr);
        Message msg = new Message();
        if (msgStr.equals("getRSuccess")) {
            msg.what = 1;
        }else if(msgStr.equals("getRFail")){
            msg.what = 2;
        }else if(msgStr.equals("postFRSuccess")){
            msg.what = 3;
        }else if(msgStr.equals("postFRFail")){
            msg.what = 2;
        }else if(msgStr.equals("setUFRSuccess")){
            msg.what = 4;
        }else if(msgStr.equals("postUFRFail")){
            msg.what = 2;
        }
        // Hands the message to the handler, which runs the matching case on the main thread.
        handler.sendMessage(msg);
    }
}
