/*
 * Lists only the downloads in state SUCCESS from the shared DownloadManager, with buttons to
 * install or open each package and to delete it. onCreateView runs initView, which fetches the
 * manager and builds the filtered list and the adapter, and then initData, which refills that
 * list. onResume reruns initData and notifies the adapter, so entries finished in the meantime
 * appear. Rows use the same holder, button and callback wiring as the downloading list. Here,
 * though, the action button checks GameOpenTools.IsInstall by package name to choose between
 * opening an installed package and launching the installer.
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
import com.dorviria.core.GameOpenTools;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.mirenor.LogUtil;

public class DownloadedFrament extends BaseFragment {

	private ListView listView;// 已下载完列表
	private View view;
	private MyAdapter myAdapter;
	/**
	 * A SUCCESS-only, reversed copy of the manager's list that the adapter reads; it is created in
	 * initView and refilled in place.
	 */
	private List<DownloadInfos> downloadInfos;
	private List<DownloadInfos> downloadInfoList;
	private DownloadManager downloadManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.downloaded_layout, container, false);
		// initView must come first, because it creates downloadInfos and the manager that initData
		// uses.
		initView();
		initData();
		return view;
	}

	/**
	 * Keeps only SUCCESS entries, each inserted at index 0, so manager order [A, B, C] with all
	 * finished becomes [C, B, A]. Callers notify the adapter afterwards.
	 */
	public void initData() {
		// 1.获得下载管理器中的下载的文件信息列表
		downloadInfoList = downloadManager.getDownloadInfoList();
		// 2. 清空掉已完成下载列表的数据源
		downloadInfos.clear();
		for (DownloadInfos downloadInfo : downloadInfoList) {
			if (downloadInfo.getState() == HttpHandler.State.SUCCESS) {
				downloadInfos.add(0, downloadInfo);
			}
		}

	}

	@Override
	public void onResume() {

		super.onResume();
		// myAdapter is null until initView has run, which guards against a resume before the view
		// exists. Otherwise the list is rebuilt so downloads that finished while the fragment was
		// not resumed are shown.
		if (myAdapter != null) {
			initData();
			myAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void initView() {
		// The manager is fetched only once per fragment instance.
		if (downloadManager == null) {
			// 下载管理器已存在就不需要重新获取
			downloadManager = DownloadService
					.getDownloadManager(getActivity());
		}
		// 1.已下载完的文件信息的本地列表
		downloadInfos = new ArrayList<DownloadInfos>();
		// 2.然后加载到listview列表用本地列表,当本地下载列表发生了更新那么继续初始化下载文件集合数据source
		listView = (ListView) view.findViewById(R.id.downloaded_listview);
		// 要隐藏已下载列表的分割线
		listView.setDividerHeight(0);
		myAdapter = new MyAdapter();
		listView.setAdapter(myAdapter);

	}

	@Override
	protected void initEnvent() {

	}

	@Override
	protected void onrefresh() {

	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return downloadInfos.size();
		}

		@Override
		public Object getItem(int position) {

			return downloadInfos.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BaseDownloadHolder holder = null;
			// A new row is inflated only when no recycled view is given. Its views are found once
			// and cached in a Hodler3 stored as the tag, and every holder made here is a Hodler3,
			// so the casts below hold.
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.downloaded_item, null);
				holder = new Hodler3();
				((Hodler3) holder).game_icon = (ImageView) convertView
						.findViewById(R.id.downedgame_icon);
				((Hodler3) holder).download_label = (TextView) convertView
						.findViewById(R.id.downLoaded_game_name);
				((Hodler3) holder).download_state = (TextView) convertView
						.findViewById(R.id.downLoaded_state);
				((Hodler3) holder).download_remove_btn = (Button) convertView
						.findViewById(R.id.downloaded_delete);

				((Hodler3) holder).download_stop_btn = (Button) convertView
						.findViewById(R.id.downloaded_suspend);

				convertView.setTag(holder);
			} else {
				holder = (BaseDownloadHolder) convertView.getTag();
			}
			// The icon is set on every bind, because a recycled row may have shown another item.
			ImageLoader.getInstance().displayImage(
					downloadInfos.get(position).getIcon(), ((Hodler3) holder).game_icon);
			// 这里更新holder的数据
			DownloadInfos downloadInfo = downloadInfos.get(position);
			// The holder receives this item before setHolderData wires the buttons for the same
			// item.
			holder.update(downloadInfo);

			setHolderData((Hodler3) holder, downloadInfo, downloadManager);

			return convertView;
		}

		/**
		 * Sets the name and state text, then replaces both button listeners so a recycled row acts
		 * only on its current item. If the download has a running request, it also attaches the
		 * holder to that request's callback.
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
						try {
							// Each state gets its own action: CANCELLED or FAILURE resumes with a
							// new DownloadRequestCallBack, LOADING stops, and SUCCESS opens or
							// installs. Any other state only reloads the list.
							if (downloadInfo.getState() == HttpHandler.State.CANCELLED
									|| downloadInfo.getState() == HttpHandler.State.FAILURE) {
								downloadManager.resumeDownload(downloadInfo,
										new DownloadRequestCallBack());
							} else if (downloadInfo.getState() == HttpHandler.State.LOADING) {
								downloadManager.stopDownload(downloadInfo);
							} else if (downloadInfo.getState() == HttpHandler.State.SUCCESS) {
								// 如果已经下载成功的 那么按钮上面变成了 安装
								if(GameOpenTools.IsInstall(downloadInfo.getPackageName(), getActivity())){
									// An installed package is opened rather than installed again.
									GameOpenTools.openGame(downloadInfo.getPackageName(), getActivity());
								}else{
									// The installer is started on the saved file's URI with the
									// APK MIME type.
									Uri apkUri = Uri.fromFile(new File(downloadInfo.getFileSavePath()));
									LogUtil.d("文件的保存路径"
											+ downloadInfo.getFileSavePath());
									Intent installIntent = new Intent(
											Intent.ACTION_VIEW);
									installIntent.setDataAndType(apkUri,
											"application/vnd.android.package-archive");
									startActivity(installIntent);
								}
							}
							// 在下载管理器中更改完了下载信息下载链表后 下载信息的数据源改变了那么需要重新给下载列表附加新的数据源
							initData();
							// 完成了 操作更新数据l
							myAdapter.notifyDataSetChanged();
						} catch (DbException e) {

							// When the manager call throws, the list is not reloaded, since
							// initData follows it inside the try.
							e.printStackTrace();
						}
					}
				});

				holder.download_remove_btn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									// The file is deleted only after the manager removal succeeds,
									// and only if it exists.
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
			// Only downloads with a live HttpHandler are linked. A base DownloadRequestCallBack is
			// added only if the callback has none, and the holder is attached weakly so a dropped
			// row's holder can be collected.
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {

				DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) handler
						.getRequestCallBack();

				if (managerCallBack.getBaseCallBack() == null)

					managerCallBack
							.setBaseCallBack(new DownloadRequestCallBack());

				// 将holder和下载信息一起设置进返回数据状态类.
				managerCallBack
						.setUserTag(new WeakReference<BaseDownloadHolder>(holder));
			}
		}

	}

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

		// 删除下载按钮
		Button download_remove_btn;

		// 刷新ui
		@Override
		public void refresh() {

			// The state text is redrawn only when the file length is positive; the button label
			// below is set for any non-null item.
			if (downloadInfo != null) {
				if (downloadInfo.getFileLength() > 0) {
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

				// 如果下载过了那么就是安装按钮
				HttpHandler.State state = downloadInfo.getState();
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
					// This is the same IsInstall check the click handler makes, so the label
					// matches the click: open for an installed package, install otherwise.
					if(GameOpenTools.IsInstall(downloadInfo.getPackageName(), getActivity())){
						download_stop_btn.setText("打开");
					}else{
						download_stop_btn.setText("安装");
					}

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
}
