/*
 * Shows a swipeable intro made from ImageViews that LoadingActivity already built, with one dot
 * per page in the layoutss row marking the current page. onCreate calls initViews before
 * initEnvent because showViewPager needs mlist, dots and linearout to be set first. onPageSelected
 * recolours the dots and shows open_boxs only on the last page. Either button opens MainActivity
 * and closes this screen.
 */
package com.dorviria.wy93sy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorviria.aylgamebox.MainActivity;
import com.dorviria.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class GuidesActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener{
	 private List<ImageView> mlist;
	 private LinearLayout linearout;
	 private ViewPager mViewPager;
	 private ImageView[] dots;
	 private Button open_box;
	 private Button skip;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_guides);
		 PushAgent.getInstance(this).onAppStart();
		 initViews();
		 initEnvent();
	  }
	  @Override
	  protected void initViews() {
		  // Copies the static list that LoadingActivity fills from a network callback. Its size at
		  // this moment fixes how many pages and dots are created.
		  mlist =new ArrayList<ImageView>(LoadingActivity.mlist);
		  // One dot per page. With an empty list the array has length zero and addRot's loop never
		  // runs.
		  dots = new ImageView[mlist.size()];
		  linearout = (LinearLayout) findViewById(R.id.layoutss);
		  mViewPager = (ViewPager) findViewById(R.id.viewPagers);
		  open_box = (Button) findViewById(R.id.open_boxs);
		  skip = (Button) findViewById(R.id.skips);
	  }
	  @Override
	  protected void initEnvent() {
		  showViewPager();
		  skip.setOnClickListener(this);
		  open_box.setOnClickListener(this);
		  mViewPager.setOnPageChangeListener(this);
	  }
	  @Override
	  public void onClick(View view) {
		  switch(view.getId()){
		  case R.id.skips:
			  startActivity(new Intent(GuidesActivity.this,MainActivity.class));
			  break;
		  case R.id.open_boxs:
			  startActivity(new Intent(GuidesActivity.this,MainActivity.class));
			  break;
		  }
		  // Runs for every click, so after either button starts MainActivity this screen is
		  // removed from the back stack.
		  finish();
	  }
	  private void showViewPager(){
		  addRot();
		  MyAdpater mAdapter = new MyAdpater();
		  mAdapter.setMlist(mlist);
		  mViewPager.setAdapter(mAdapter);
	  }
	
	  public void addRot() {
		    for (int i = 0; i < mlist.size(); i++) {
		        ImageView image = new ImageView(this);
		        image.setBackgroundResource(R.drawable.sd);
		        // Size and margin are raw pixel values, so the dots look smaller on denser
		        // screens.
		        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
		        params.leftMargin = 25;
		        image.setLayoutParams(params);
		        dots[i] = image;
		        linearout.addView(image);
		        // This runs on each pass, but because it sits inside the loop, dots[0] is only
		        // touched when at least one dot exists.
		        dots[0].setBackgroundResource(R.drawable.sdred);
		    }
	  }
	  @Override
	  public void onPageScrollStateChanged(int state) {
		
	  }
	  @Override
	  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	  }
	  @Override
	  public void onPageSelected(int index) {
		  // For three pages and index 2, dots 0 and 1 get sd and dot 2 gets sdred, and the check
		  // below then shows open_boxs.
		  for (int i = 0; i < mlist.size(); i++) {
			  if (index == i) {
			       dots[i].setBackgroundResource(R.drawable.sdred);
			  } else {
			       dots[i].setBackgroundResource(R.drawable.sd);
			  }
		  }
		  if(index == mlist.size()-1){
			  open_box.setVisibility(View.VISIBLE);
		  }else{
			  open_box.setVisibility(View.GONE);
		  }
	  }
	  /**
	   * The pages are the prebuilt ImageViews themselves: instantiateItem attaches the view and
	   * returns it as the page key, which is why isViewFromObject compares identity.
	   */
	  class  MyAdpater extends PagerAdapter{
		    private List<ImageView> mlist;
		    private  void setMlist(List<ImageView> mlist){
		    	 this.mlist=mlist;
		    	 super.notifyDataSetChanged();
		    }
			@Override
			public int getCount() {
				return mlist.size()>0? mlist.size():0;
			}
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Detaches the same view that instantiateItem added, so it can be added again when
				// the user swipes back.
				container.removeView(mlist.get(position));
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(mlist.get(position));
				return mlist.get(position);
			}
	  }
	  @Override
	  public void onResume(){
		    super.onResume();
		    MobclickAgent.onResume(this);
	  }
	  @Override
	  protected void onrefresh() {
		
	  }
	  @Override
	  public void onPause() {
		    super.onPause();
		    MobclickAgent.onPause(this);
	  }
	  @Override
	  protected void onDestroy() {
		    super.onDestroy();
		    // Only this copy is dropped; LoadingActivity.mlist still holds the same ImageViews.
		    if(mlist!=null){
			  mlist=null;
			  System.gc();
		    }
	  }
}
