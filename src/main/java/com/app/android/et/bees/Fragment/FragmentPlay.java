/*
 * Builds a tab strip with one list page per section held in the application's shared sSList. On
 * create it either fetches the sections from the server or, when global.tabGetS is already true,
 * reuses the stored list. Either way it queues a message to the handler, which runs later on the
 * main thread and wires the ViewPager, its adapter and the TabLayout together. The fetch rewrites
 * both global.sSList and the "ss.size" config value, and the handler reads both when it builds the
 * tabs.
 */
package com.app.android.et.bees.Fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.android.et.bees.R;
import com.app.android.et.bees.model.JsonData;
import com.app.android.et.bees.model.SsData;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;
import com.app.android.et.bees.utils.SysUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

public class FragmentPlay extends Fragment {
	Global global = null;
	ActData actData = new ActData();
	ActCtrl actCtrl = new ActCtrl();
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global=(Global)getActivity().getApplication();
		context=getActivity();
		// With the flag unset the sections come from the network; otherwise the list already on
		// the application object is used as is.
		if(!global.tabGetS)
		{
			getSSHttp();
		}
		else
		{
			//视图建立后由handler加载已获取的标签
			sendMessage("getSSSuccess");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_play, container, false);
		actCtrl.viewPager = (ViewPager)view.findViewById(R.id.viewPager_play);
		actCtrl.tabLayout = (TabLayout)view.findViewById(R.id.tablayout);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the page fragments this instance created, since addFragmentForViewPager only ever
		// appends to this list.
		actData.fragmentList.clear();
	}
	private class ActData
	{
		List<Fragment> fragmentList = new ArrayList<Fragment>();;
	}
	private class ActCtrl
	{
		ViewPager viewPager;
		TabLayout tabLayout;
	}
	
	private void addFragmentForViewPager(){
		// The tab count is the smaller of the stored "ss.size" (5 when unset) and the sections
		// actually present: config 8 with 8 sections gives 8, config unset with 8 sections gives
		// 5.
		int countTab=Math.min(ConfUtils.getConfInt(context, "ss.size", 5, null), global.sSList.size());
		for (int i = 0; i <countTab; i++) {
			FragmentPlay1 fragmentPlay1=new FragmentPlay1();
			Bundle bundle = new Bundle();
			// Each page gets its section id as a string under "sub"; FragmentPlay1 sends it with
			// its list requests.
			bundle.putString("sub", ""+global.sSList.get(i).id);
			fragmentPlay1.setArguments(bundle);
			actData.fragmentList.add(fragmentPlay1);
		}
	}
	// ViewPager适配器
	class MyPagerAdapter extends FragmentStatePagerAdapter {
		private List<Fragment> fragmentList;
		
		public MyPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
			super(fm);
			this.fragmentList = fragmentList;
		}

		@Override
		public Fragment getItem(int position) {
			// getCount is 0 whenever the list is empty, so the null branch is a guard and the
			// pager should not ask for a page then.
			return (fragmentList == null || fragmentList.size() == 0) ? null : fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return (fragmentList == null) ? 0 : fragmentList.size();
		}
		
		@Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        super.destroyItem(container, position, object);
	    }
		
		@Override
		public CharSequence getPageTitle(int index) {
			// Titles come straight from global.sSList by index; this stays in range because the
			// page count never exceeds that list's size.
			return global.sSList.get(index).title;
		}
	}
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				//已离开此界面时不再建立标签页
				if(!isAdded()) break;
				addFragmentForViewPager();
				// The pages are managed by the activity's FragmentManager, not a child manager of
				// this fragment.
				actCtrl.viewPager.setAdapter(new MyPagerAdapter(getActivity().getFragmentManager(), actData.fragmentList));
				// Scrollable mode is used only for more than 6 sections (default 0 here): 8
				// scrolls, 6 stays fixed.
				if(ConfUtils.getConfInt(context, "ss.size", 0, null)>6)
					actCtrl.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
				else
					actCtrl.tabLayout.setTabMode(TabLayout.MODE_FIXED);
				actCtrl.tabLayout.setupWithViewPager(actCtrl.viewPager);
				actCtrl.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(actCtrl.tabLayout));
				// This replaces the listener set by setupWithViewPager, so a tab tap jumps to its
				// page without the smooth-scroll animation.
				actCtrl.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						actCtrl.viewPager.setCurrentItem(tab.getPosition(), false);
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {
					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {
					}
				});
				// Unselected tabs use the dark_white resource colour, and the selected tab is
				// opaque white.
				actCtrl.tabLayout.setTabTextColors(getResources().getColor(R.color.dark_white), 0xffffffff);
				global.clickAble=true;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	// get请求
	private void getSSHttp() {
		HttpUtils http = new HttpUtils(12000);// 超时时间：12秒
		// Whole seconds since the epoch; the same string is both sent and signed.
		String time = Long.toString(System.currentTimeMillis() / 1000);
		// vrf is the MD5 of "uu=…&time=…&token=…", so the token takes part in the signature but is
		// never sent in the query.
		http.send(HttpRequest.HttpMethod.GET, global.apiUrl + "/ss?uu="
				+ SysUtils.getUUID(context) + "&time=" + time + "&vrf="
				+ SysUtils.md5("uu=" + SysUtils.getUUID(context) + "&time=" + time + "&token=" +global.dToken),
				new RequestCallBack<String>() {
	
					@Override
					public void onStart() {
					}
	
					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}
	
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						SysUtils.log("jsonData", responseInfo.result);
						boolean error = false;
						Gson gson=new Gson();
						JsonData jdata = null;
						try {
							// Malformed JSON throws inside Gson and is turned into the failure
							// path instead of crashing the callback.
							jdata = gson.fromJson(responseInfo.result, JsonData.class);
						} catch (Exception e) {
							error = true;
						}
						if (!error && jdata != null) {
							if (jdata.s == 1) {
								// The count is saved before the list is rebuilt, and later drives
								// both the tab count and the tab mode.
								ConfUtils.setConfInt(context, "ss.size", jdata.ss.size(), null);
								global.sSList.clear();
								for (int i = 0; i < jdata.ss.size(); i++) {
									SsData ssData=new SsData();
									ssData.id=jdata.ss.get(i).id;
									ssData.title=jdata.ss.get(i).title;
									global.sSList.add(ssData);
								}
								sendMessage("getSSSuccess");
							} else {
								// The server's error text is stored under "e" for other screens;
								// this class does not show it.
								ConfUtils.setConfString(context, "e", jdata.e, null);
								sendMessage("getSSFail");
							}
						} else {
							sendMessage("getSSFail");
						}
					}
	
					@Override
					public void onFailure(HttpException e, String message) {
						sendMessage("getSSFail");
					}
				});
	}
	private void sendMessage(String msgStr) {
		SysUtils.log("sendMessage", msgStr);
		Message msg = new Message();
		// Success and failure both map to what 1, so a failed fetch still builds tabs from
		// whatever sSList already holds.
		if (msgStr.equals("getSSSuccess"))
		{
			msg.what = 1;
		}
		else if (msgStr.equals("getSSFail"))
		{
			msg.what = 1;
		}
		handler.sendMessage(msg);
	}
}
