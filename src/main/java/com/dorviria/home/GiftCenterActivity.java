package com.dorviria.home;

import android.os.Bundle;
import android.view.View;

import com.dorviria.base.BaseFragmentActivity;
import com.dorviria.wy93sy.R;

/**
 * 礼包: the gifts of the game of the "GameId" extra, claimed as on the game's details screen. It
 * hosts GiftFragment, which reads the game id from the arguments of the fragment tagged "DATA".
 */
public class GiftCenterActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_center);
		initViews();
		initEnvent();
	}

	@Override
	protected void initViews() {
		if (getSupportFragmentManager().findFragmentByTag("DATA") == null) {
			Bundle bundle = new Bundle();
			bundle.putInt("gameid", getIntent().getIntExtra("GameId", 0));
			GiftFragment giftFragment = new GiftFragment();
			giftFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(R.id.gamedetail_content3, giftFragment, "DATA").commit();
		}
	}

	@Override
	protected void initEnvent() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
