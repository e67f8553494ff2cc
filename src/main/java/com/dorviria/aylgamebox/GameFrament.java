/*
 * Hosts three tabs in one container: tapping one of three text headers recolors the headers, shows
 * that header's underline and swaps the visible child fragment. onCreateView inflates the layout,
 * finds the views, wires the shared listener and opens tab 1. Each child fragment is created on
 * its first show and kept in a field, so later switches only hide and show existing instances
 * within one transaction.
 */
package com.dorviria.aylgamebox;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorviria.base.BaseFragment;
import com.dorviria.game.HotgameFragment;
import com.dorviria.game.LightGameFragment;
import com.dorviria.game.TypeGameFragment;
import com.dorviria.wy93sy.R;

public class GameFrament extends BaseFragment{
	private View view;
	private TextView hotgame_text,lightgame_text,typegame_text;
	private View hotgame_line,lightgame_line,typegame_line;
	private FragmentManager fm;
	private HotgameFragment hotgameFragment;
	private LightGameFragment lightGameFragment;
	private TypeGameFragment typeGameFragment ;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view field must be set before initView, which finds every widget through it.
		view = inflater.inflate(R.layout.game_layout, container, false);
		initView();
		initEnvent();
		// Tab 1 opens without a call to setBackGround, so the starting header colors and
		// underlines are whatever the inflated layout gives.
		showFragment(1);
		return view;
	}
	/**
	 * One listener serves all three headers, and the clicked view's id picks the tab. The chosen
	 * header gets 00a1ef text and a visible underline, and the other two get 252525 with
	 * underlines GONE.
	 */
	private OnClickListener listener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.hotgame_text:
				setBackGround(View.VISIBLE,View.GONE,View.GONE,Color.parseColor("#00a1ef"),Color.parseColor("#252525"),Color.parseColor("#252525"));
				showFragment(1);
				break;
			case R.id.lightgame_text:
				setBackGround(View.GONE,View.VISIBLE,View.GONE,Color.parseColor("#252525"),Color.parseColor("#00a1ef"),Color.parseColor("#252525"));
				showFragment(2);
				break;
			case R.id.typegame_text:
				setBackGround(View.GONE,View.GONE,View.VISIBLE,Color.parseColor("#252525"),Color.parseColor("#252525"),Color.parseColor("#00a1ef"));
				showFragment(3);
				break;
			default:
				break;
			}
			
		}
	};
	@Override
	public void initView() {
		fm = getFragmentManager();
		hotgame_text = (TextView) view.findViewById(R.id.hotgame_text);
		lightgame_text = (TextView) view.findViewById(R.id.lightgame_text);
		typegame_text = (TextView) view.findViewById(R.id.typegame_text);
		hotgame_line = view.findViewById(R.id.game_change_line1);
		lightgame_line = view.findViewById(R.id.game_change_line2);
		typegame_line = view.findViewById(R.id.game_change_line3);
	}

	@Override
	protected void onrefresh() {

	}
	@Override
	protected void initEnvent() {
		hotgame_text.setOnClickListener(listener);
		typegame_text.setOnClickListener(listener);
		lightgame_text.setOnClickListener(listener);
	}
	public void showFragment(int index) {
		// Hides every tab created so far, then shows or adds only the requested one, so at most
		// one child is visible. For index 2, the hot tab is hidden and the light fragment is
		// shown, or created and added to gamedetail_content. An index outside 1 to 3 still commits
		// and leaves every tab hidden.
		FragmentTransaction ft = fm.beginTransaction();
		hideFragments(ft);
		switch (index) {
		case 1:
			if(hotgameFragment != null){
				ft.show(hotgameFragment);
			}else{
				hotgameFragment = new HotgameFragment();
				ft.add(R.id.gamedetail_content, hotgameFragment);
				}
			
			break;
		case 2:
			if(lightGameFragment != null){
				ft.show(lightGameFragment);
			}else{
				lightGameFragment = new LightGameFragment();
				ft.add(R.id.gamedetail_content, lightGameFragment);
			}
			break;
		case 3:
			if(typeGameFragment != null){
				ft.show(typeGameFragment);
			}else{
				typeGameFragment = new TypeGameFragment();
				ft.add(R.id.gamedetail_content, typeGameFragment);
			}
			break;

		default:
			break;
		}
		// This commit still goes through after the state has been saved, but such a change may be
		// lost on restore.
		ft.commitAllowingStateLoss();
	}
	/**
	 * A null field is a tab never opened, with nothing to hide.
	 */
	public void hideFragments(FragmentTransaction ft){
		if(hotgameFragment != null){
			ft.hide(hotgameFragment);
		}
		if(lightGameFragment != null){
			ft.hide(lightGameFragment);
		}
		if(typeGameFragment != null){
			ft.hide(typeGameFragment);
		}
	}
	/**
	 * The arguments follow header order (hot, light, type): three underline visibility flags, then
	 * three text colors.
	 */
	public void setBackGround(int disPlay1,int disPlay2,int disPlay3,int color1,int color2,int color3){
		hotgame_line.setVisibility(disPlay1);
		lightgame_line.setVisibility(disPlay2);
		typegame_line.setVisibility(disPlay3);
		hotgame_text.setTextColor(color1);
		lightgame_text.setTextColor(color2);
		typegame_text.setTextColor(color3);
	}
}
