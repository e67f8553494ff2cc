/*
 * Shows a single screen whose only content is a background image loaded from resources and set on
 * the main layout.
 */
package com.dorviria.aylgamebox;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorviria.base.BaseFragment;
import com.dorviria.core.ReadBitmap;
import com.dorviria.wy93sy.R;

public class YyHuiFrament extends BaseFragment {
    private View view;
    private RelativeLayout mainLayout;

    private Bitmap bitmap;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        view = inflater.inflate(R.layout.store_layout, container, false);
        // Loaded before initView and initEnvent because initEnvent sets it as the layout
        // background.
        bitmap = ReadBitmap.readBitMap(getActivity(), R.mipmap.stote_bg);
        initView();
        initEnvent();
        
        return view;
    }

    @Override
    public void initView() {
        mainLayout = (RelativeLayout)view.findViewById(R.id.store_mianview);
        
    }

    @Override
    protected void initEnvent() {
        mainLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
    }

    @Override
    protected void onrefresh() {
        
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onDestroyView pairs with onCreateView, so each new view loads a fresh bitmap and each
        // destroyed view recycles its own.
        if(!bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
    }
}
