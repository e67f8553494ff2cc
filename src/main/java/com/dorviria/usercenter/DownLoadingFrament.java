/*
 * Shows every download from the shared DownloadManager whose state is not SUCCESS in a list. Each
 * row shows the icon, name, state text and a progress bar, plus a stop/resume button and a delete
 * button. onCreateView calls initView, which fetches the manager and creates the filtered list and
 * the adapter, and then calls initData, which refills that list from the manager. A button click
 * changes or removes the download through the manager, then reruns initData and
 * notifyDataSetChanged. Each row with a running request is attached to that request's callback.
 * Hodler3.refresh redraws progress and rebuilds the list once progress reaches 100 percent.
 */
package com.dorviria.usercenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.sylelin.testxutils.download.BaseDownloadHolder;
import com.sylelin.testxutils.download.DownloadInfos;
import com.sylelin.testxutils.download.DownloadManager;
import com.sylelin.testxutils.download.DownloadRequestCallBack;
import com.sylelin.testxutils.download.DownloadService;
import com.dorviria.base.BaseFragment;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.mirenor.LogUtil;

public class DownLoadingFrament extends BaseFragment {

	private ListView downloaded_listview;
	private View view;
	/**
	 * The whole list returned by the manager, replaced on every initData call and read only there.
	 */
	private List<DownloadInfos> downloadInfoList;
	private DownloadManager downloadManager;
	private MyAdapter myAdapter;
	/**
	 * A filtered, reversed copy of downloadInfoList that the adapter reads; it is created once in
	 * initView and then cleared and refilled in place, so the adapter always points at the same
	 * list object.
	 */
	private List<DownloadInfos> downloadingInfos;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView must run before initData, because initData clears downloadingInfos and calls
		// downloadManager, and both are null until initView sets them.
		view = inflater.inflate(R.layout.downloaded_layout, container, false);
		initView();
		initData();
		initEnvent();
		return view;
	}

	@Override
	protected void initView() {
		downloaded_listview = (ListView) view
				.findViewById(R.id.downloaded_listview);
		// The manager is fetched only once per fragment instance; a recreated view reuses it.
		if (downloadManager == null) {
			downloadManager = DownloadService
					.getDownloadManager(getActivity());
		}
		downloadingInfos = new ArrayList<DownloadInfos>();

		// 要隐藏listview的分割线
		downloaded_listview.setDividerHeight(0);
		myAdapter = new MyAdapter();
		downloaded_listview.setAdapter(myAdapter);
	}

	@Override
	protected void initEnvent() {

	}

	@Override
	protected void onrefresh() {

	}

	/**
	 * Rebuilds downloadingInfos from the manager, keeping each entry whose state is not SUCCESS.
	 * Each match is inserted at index 0, so the order is reversed: manager list [A, B, C] with C
	 * finished gives [B, A]. Callers must follow with notifyDataSetChanged for the list to redraw.
	 */
	public void initData() {

		// 1.获得下载管理器中的下载的文件信息列表
		downloadInfoList = downloadManager.getDownloadInfoList();

		downloadingInfos.clear();
		// 2.因为要实时的更新运行列表的ui,所以选择另外一个数据源

		for (DownloadInfos downloadInfo : downloadInfoList) {
			if (downloadInfo.getState() != HttpHandler.State.SUCCESS) {
				downloadingInfos.add(0, downloadInfo);
			}

		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return downloadingInfos.size();
		}

		@Override
		public Object getItem(int position) {

			return downloadingInfos.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A row is inflated only when no recycled view is given; its views are looked up once
			// and kept in a Hodler3 stored as the row's tag, and every holder made here is a
			// Hodler3, so the later casts hold.
			BaseDownloadHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.downloading_item, null);
				holder = new Hodler3();
				((Hodler3) holder).game_icon = (ImageView) convertView
						.findViewById(R.id.downgame_icon);
				((Hodler3) holder).download_label = (TextView) convertView
						.findViewById(R.id.downLoading_game_name);
				((Hodler3) holder).download_state = (TextView) convertView
						.findViewById(R.id.downLoading_state);
				((Hodler3) holder).download_pb = (ProgressBar) convertView
						.findViewById(R.id.downloading_pb);

				((Hodler3) holder).download_remove_btn = (Button) convertView
						.findViewById(R.id.downloading_delete);

				((Hodler3) holder).download_stop_btn = (Button) convertView
						.findViewById(R.id.download_suspend);

				convertView.setTag(holder);
			} else {
				holder = (BaseDownloadHolder) convertView.getTag();
			}
			// The icon and data are set on every bind, because a recycled row may have shown
			// another download.
			ImageLoader.getInstance().displayImage(
					downloadingInfos.get(position).getIcon(), ((Hodler3) holder).game_icon);
			// 这里更新holder的数据
			DownloadInfos downloadInfo = downloadingInfos.get(position);
			holder.update(downloadInfo);

			setHolderData((Hodler3) holder, downloadInfo, downloadManager);

			return convertView;
		}

		/**
		 * Fills the row's name and state text, wires both buttons to this row's item, and links
		 * the holder to the download's running request if there is one. Listeners are replaced on
		 * each bind so a recycled row never acts on its previous item.
		 */
		private void setHolderData(final Hodler3 holder,
				final DownloadInfos downloadInfo,
				final DownloadManager downloadManager) {

			if (downloadInfo != null) {
				holder.download_label.setText(downloadInfo.getFileName());

				HttpHandler.State state = downloadInfo.getState();
				switch (state) {
				case WAITING:
					holder.download_state.setText("等待");

					break;
				case STARTED:
					holder.download_state.setText("已启动");

					break;
				case LOADING:
					holder.download_state.setText("下载中");
					break;
				case CANCELLED:
					holder.download_state.setText("暂停");
					break;
				case SUCCESS:
					holder.download_state.setText("下载完毕");

					break;
				case FAILURE:
					holder.download_state.setText("下载失败");

					break;

				default:
					break;
				}

				holder.download_stop_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The action follows the current state: CANCELLED or FAILURE resumes with
						// a fresh DownloadRequestCallBack, LOADING stops, and SUCCESS opens the
						// package installer on the saved file. WAITING or STARTED changes nothing
						// but still reloads the list.
						try {
							if (downloadInfo.getState() == HttpHandler.State.CANCELLED
									|| downloadInfo.getState() == HttpHandler.State.FAILURE) {
								downloadManager.resumeDownload(downloadInfo,
										new DownloadRequestCallBack());
							} else if (downloadInfo.getState() == HttpHandler.State.LOADING) {
								downloadManager.stopDownload(downloadInfo);
							} else if (downloadInfo.getState() == HttpHandler.State.SUCCESS) {
								// 下载完成后打开安装界面
								Uri apkUri = Uri.fromFile(new File(
										downloadInfo.getFileSavePath()));
								LogUtil.d("文件的保存路径"
										+ downloadInfo.getFileSavePath());
								Intent installIntent = new Intent(
										Intent.ACTION_VIEW);
								installIntent.setDataAndType(apkUri,
										"application/vnd.android.package-archive");
								startActivity(installIntent);
							}
							// 在下载管理器中更改完了下载信息下载链表后 下载信息的数据源改变了那么需要重新给下载列表附加新的数据源
							initData();
							// 完成了 操作更新数据l
							myAdapter.notifyDataSetChanged();
						} catch (DbException e) {

							// On a DbException the list is not reloaded, because initData comes
							// after the manager call inside the try.
							e.printStackTrace();
						}
					}
				});

				holder.download_remove_btn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									// The manager entry is removed first; the saved file is
									// deleted only if that call did not throw, and only if the
									// file exists.
									downloadManager.removeDownload(downloadInfo);
									File file = new File(downloadInfo.getFileSavePath());
									if (file.exists()) {
										file.delete();
									}
									// 在下载管理器中更改完了下载信息下载链表后 下载信息的数据源改变了那么需要重新给下载列表附加新的数据源
									initData();
									// 完成了 操作更新数据l
									myAdapter.notifyDataSetChanged();
								} catch (DbException e) {

									e.printStackTrace();
								}
							}
						});
			}
			// Only a download with a live HttpHandler gets the holder link. Its request callback
			// is cast to DownloadManager.ManagerCallBack, and a DownloadRequestCallBack is set as
			// the base callback only when none is present, so an existing one is kept. The weak
			// reference lets the holder be collected once its row is gone.
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {

				DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) handler
						.getRequestCallBack();

				if (managerCallBack.getBaseCallBack() == null)

					managerCallBack.setBaseCallBack(new DownloadRequestCallBack());

				// 将holder和下载信息一起设置进返回数据状态类.
				managerCallBack
						.setUserTag(new WeakReference<BaseDownloadHolder>(holder));
			}
		}
	}

	/**
	 * Holds the row views for one download; refresh reads the downloadInfo field held by
	 * BaseDownloadHolder.
	 */
	private class Hodler3 extends BaseDownloadHolder {
		ImageView game_icon;
		// 下载的应用名
		TextView download_label;
		// 下载文件状态
		TextView download_state;
		// 下载进度
		ProgressBar download_pb;
		// 暂停下载按钮
		Button download_stop_btn;

		//删除下载按钮
		Button download_remove_btn;

		// 刷新ui
		@Override
		public void refresh() {
			// 这里监听更新进度的完整百分比图
			if (downloadInfo != null) {

				// With a zero or unknown file length the bar is set to 0 and no division happens.
				if (downloadInfo.getFileLength() > 0) {

					// The percentage is progress times 100 divided by length: 512 of 2048 bytes
					// gives 51200 / 2048 = 25.
					int prosress = (int) (downloadInfo.getProgress() * 100 / downloadInfo
							.getFileLength());

					// At 100 percent the whole list is rebuilt, so an item now in SUCCESS leaves
					// this list; the state text is updated only below 100.
					if (prosress >= 100) {
						download_pb.setProgress(100);
						initData();
						myAdapter.notifyDataSetChanged();
					} else {
						download_pb.setProgress(prosress);
						HttpHandler.State state = downloadInfo.getState();
						switch (state) {
						case WAITING:
							download_state.setText("等待");

							break;
						case STARTED:
							download_state.setText("已启动");

							break;
						case LOADING:
							download_state.setText("下载中");
							break;
						case CANCELLED:
							download_state.setText("暂停");
							break;
						case SUCCESS:
							download_state.setText("下载完毕");

							break;
						case FAILURE:
							download_state.setText("下载失败");

							break;

						default:
							break;
						}
					}
				} else {
					download_pb.setProgress(0);
				}

			}

			// 这里监听更新ui上面按钮的状态
			HttpHandler.State state = downloadInfo.getState();
			// The label names what a stop-button click does in each state: pause while waiting,
			// started or loading, continue when cancelled, install on success and retry on
			// failure.
			switch (state) {
			case WAITING:
				download_stop_btn.setText("暂停");

				break;
			case STARTED:
				download_stop_btn.setText("暂停");

				break;
			case LOADING:
				download_stop_btn.setText("暂停");
				break;
			case CANCELLED:
				download_stop_btn.setText("继续");
				break;
			case SUCCESS:
				download_stop_btn.setText("安装");

				break;
			case FAILURE:
				download_stop_btn.setText("重试");

				break;

			default:
				break;
			}

		}

	}
}
