/*
 * Shows game categories in a list, each category carrying its hot games. The cached copy of the
 * category list is rendered first, then a POST request fetches a fresh one. The response is
 * decrypted and parsed, and on Status 1 it is cached and rendered through getCacheData. The
 * loading dialog and the six-second timer share the isclose flag. Whichever of a finished render
 * or the timer runs first closes the dialog, and only the timer path paints the no-network
 * background, which can be tapped to reload.
 */
package com.dorviria.game;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.adapter.TypeGameAdapter;
import com.dorviria.base.BaseFragment;
import com.dorviria.core.ACache;
import com.dorviria.core.AESCode;
import com.dorviria.core.ImageDisplayImageOptions;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.MyApplication;
import com.dorviria.core.ReadBitmap;
import com.dorviria.entity.GameTypeInfo;
import com.dorviria.entity.HotgameInfo;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.Constants;
import net.sourceforge.mirenor.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TypeGameFragment extends BaseFragment{
    private View view;
    private DisplayImageOptions options;
    private List<GameTypeInfo> gameTypeInfos;
    private ListView gameType_listview;
    private ACache mCache;
    private LinearLayout nonet_layout;
    private Timer timer=null;
    private boolean isclose=false;
    private Bitmap bitMap=null;
    /**
     * Handler on the looper of the thread that constructs the fragment, so the Timer thread hands
     * message 1 to it instead of touching views itself; the bitmap it loads is kept in bitMap so
     * onDestroy can recycle it.
     */
    private Handler handler=new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1){
                bitMap=ReadBitmap.readBitMap(getActivity(),R.mipmap.nonet);
                nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.typegame_layout,container,false);
        mCache=ACache.get(getActivity());
        options= ImageDisplayImageOptions.getOptions(false);
        // The dialog is closed by getCacheData's finally block, by onFailure, by a Status other
        // than 1, or by the timer task.
        LoadingDialog.BulidDialog().showDialog(getActivity());
        initMyView();
        initEnvent();
        getGameClassListData();
        return view;
    }

    private void initMyView(){
        gameTypeInfos=new ArrayList<>();
        gameType_listview= (ListView) view.findViewById(R.id.Typegame_listview);
        nonet_layout= (LinearLayout) view.findViewById(R.id.type_nonet_layout);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initEnvent() {
        nonet_layout.setOnClickListener(listener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reuses an existing Timer, but every call still schedules one more task on it.
        if(timer==null){
            timer=new Timer();
        }
        // One-shot task: after 6000 ms, if no render has set isclose yet, it closes the dialog and
        // sends message 1 so the no-network background is set.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(!isclose){
                    LoadingDialog.BulidDialog().dismiss();
                    isclose=true;
                    handler.sendEmptyMessage(1);
                }

            }
        },6*1000);
    }

    /**
     * 获取游戏分类列表
     */
    public void getGameClassListData(){
        // Cached bytes are rendered first so the list appears at once; the network result below
        // then replaces them, and an unreadable cache entry is only logged.
        byte[] data=mCache.getAsBinary("GameClassList");
        if (data!=null){
            try {
                JSONArray jsonArray=new JSONArray(new String(data));
                getCacheData(jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        HttpUtils httpUtils=new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Game,
                HomeHttpBiz.Game(JointParams.GameClassList(),getActivity()),new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        LoadingDialog.BulidDialog().dismiss();
                        // The dialog is dismissed before this check so it closes even when the
                        // fragment is detached, where getResources would fail.
                        if (!isAdded()) {
                            return;
                        }
                        LogUtil.e(getResources().getString(R.string.netErr));
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // Decrypted before parsing; a JSONException from the text or from a
                            // missing field is only printed.
                            String json=AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
                            JSONObject jsonObject=new JSONObject(json);
                            int Status=jsonObject.getInt("Status");
                            // Only Status 1 updates the cache and the list. Any other status
                            // leaves the current list as it is and closes the dialog; on a first
                            // load the timer still shows the no-network background.
                            if(Status==1){
                                JSONArray jsonArray=jsonObject.getJSONArray("GameClassList");
                                // Stored as bytes so the getAsBinary read above gets the same form
                                // back, and the key is registered in MyApplication.mCacheClean.
                                mCache.put("GameClassList",jsonArray.toString().getBytes(),Constants.CACHE_TIME);
                                MyApplication.mCacheClean.add("GameClassList");
                                getCacheData(jsonArray);
                            }else{
                                LoadingDialog.BulidDialog().dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 获取缓存数据处理
     * @param jsonArray
     */
    private void getCacheData(JSONArray jsonArray){
        try {
            // Cleared so a network result replaces the cached render instead of appending to it.
            gameTypeInfos.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject=jsonArray.getJSONObject(i);
                List<HotgameInfo> hotgameInfos=new ArrayList<>();
                GameTypeInfo gameTypeInfo=new GameTypeInfo();
                gameTypeInfo.setID(jsonObject.getInt("ID"));
                gameTypeInfo.setTypeName(jsonObject.getString("Name"));
                gameTypeInfo.setImg(jsonObject.getString("Img"));
                JSONArray hotgame=jsonObject.getJSONArray("ilst_Game");
                for (int j = 0; j < hotgame.length(); j++) {
                    HotgameInfo hotgameInfo=new HotgameInfo();
                    hotgameInfo.setGameID(hotgame.getJSONObject(j).getInt("ID"));
                    hotgameInfo.setGamename(hotgame.getJSONObject(j).getString("Name"));
                    hotgameInfos.add(hotgameInfo);
                }
                // pad each category up to 8 entries with empty placeholders
                for (int k = 0; k <8-hotgame.length() ; k++) {
                    HotgameInfo hotgameInfo=new HotgameInfo();
                    hotgameInfos.add(hotgameInfo);
                }
                gameTypeInfo.setHotgameInfos(hotgameInfos);
                gameTypeInfos.add(gameTypeInfo);
            }
            // A new adapter is built on every render, both for the cache and for the network
            // result.
            TypeGameAdapter gameAdapter=new TypeGameAdapter(getActivity(),options,gameTypeInfos);
            gameType_listview.setAdapter(gameAdapter);
            // Any render that parses fully hides the no-network layer, even one that came from the
            // cache.
            nonet_layout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Setting isclose here keeps the pending timer from closing the dialog again and from
            // showing the no-network background.
            if(!isclose){
                LoadingDialog.BulidDialog().dismiss();
                isclose=true;
            }
        }
    }

    @Override
    protected void onrefresh(){
        LoadingDialog.BulidDialog().showDialog(getActivity());
        // Clearing isclose lets getCacheData's finally block close the new dialog; the timer task
        // is not scheduled again here.
        isclose=false;
        getGameClassListData();
    }

    /**
     * 重新加载数据
     */
    private View.OnClickListener listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.type_nonet_layout:
                    onrefresh();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer!=null){
            timer.cancel();
        }
        // Only a bitmap loaded by the handler exists to recycle; it is set to null so this runs
        // once.
        if (bitMap!=null&&!bitMap.isRecycled()){
            bitMap.recycle();
            bitMap=null;
            System.gc();
        }
    }
}
