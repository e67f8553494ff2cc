/*
 * Hosts one LightGameFragment in R.id.smallGameContent below a titled bar with a back button.
 * showFragment hides the known fragment, then shows or adds the requested one in a single
 * transaction, and onAttachFragment captures a fragment re-attached by the FragmentManager so it
 * is reused rather than added twice.
 */
package com.dorviria.square;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorviria.base.BaseFragmentActivity;
import com.dorviria.game.LightGameFragment;
import com.dorviria.wy93sy.R;

//微游戏
public class SmallGameActivity extends BaseFragmentActivity{
	
	private ImageView back;
	
	private LightGameFragment lightGameFragment;
	
	private FragmentManager fm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_small_game);
		fm=getSupportFragmentManager();
		TextView tv=(TextView) findViewById(R.id.title_name);
		tv.setText("微游戏");
		back = (ImageView) findViewById(R.id.back);
		showFragment(1);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	@Override
	protected void initViews() {	
	}
	
	@Override
	protected void initEnvent() {
	}	

	/**
	 * Only index 1 is handled; any other index commits a transaction that just hides the current
	 * fragment.
	 */
	public void showFragment(int index){
		FragmentTransaction ft=fm.beginTransaction();
		hideFragments(ft);
		switch (index) {
		case 1:
			if (lightGameFragment != null) {
				ft.show(lightGameFragment);
			} else {
				lightGameFragment=new LightGameFragment();
				ft.add(R.id.smallGameContent, lightGameFragment);
			}
			break;
		

		default:
			break;
		}
		ft.commit();
	}
	
	 public void hideFragments(FragmentTransaction ft){
		 if (lightGameFragment != null) {
			 ft.hide(lightGameFragment);
		 }
	 }
	 
	 
	 @Override
	 public void onAttachFragment(Fragment fragment) {
		 super.onAttachFragment(fragment);
		 	if (lightGameFragment==null&&fragment instanceof LightGameFragment) {
		 		lightGameFragment=(LightGameFragment) fragment;
		 	}
		 
	 }

}
