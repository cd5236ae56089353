/*
 * Shows a shared list of AppBean entries as list rows that are built entirely in code. Each row
 * has a content strip (icon, name, status text, progress bar, main button) above a collapsible
 * strip that holds detail and delete buttons. getView reuses rows through a ViewHolder stored in
 * the row's tag, then turns the app's AppStatus into a button label, an enabled look, a status
 * text and progress-bar registration. One click listener routes taps by view id: a tap on the
 * content strip reports its position to the OnPositionClickListener, and the buttons open details,
 * delete files, or start, resume, pause or install a download. At most one row is expanded at a
 * time.
 */
package com.nd.dianjin.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.dianjin.activity.DetailActivity;
import com.nd.dianjin.activity.OfferAppActivity;
import com.nd.dianjin.appdownload.DownloadReceiver;
import com.nd.dianjin.customcontrol.DownloadProgressBar;
import com.nd.dianjin.other.AppStorageConfig.AppStatus;
import com.nd.dianjin.other.OfferWallButtonFactory.ButtonAction;

import java.util.HashMap;
import java.util.List;

public class OfferAppAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context = null;

	/**
	 * Static, so every adapter instance shares it. It is set to the app id when a download is
	 * started or resumed or an install is requested, and is never reset here.
	 */
	public static int selectedAppId = -1;

	/**
	 * Number of rows reported to the list. The owner sets it through setItemCount and may keep it
	 * below apps.size() so rows are revealed page by page. getApp reads apps by position, so this
	 * must not exceed the list size.
	 */
	private int itemCount = 0;

	private List<AppBean> apps;

	/**
	 * Button label for each AppStatus. bindViewHolder looks the state up directly, so a state
	 * missing from this map gives a null label.
	 */
	private HashMap<AppStatus, String> stateLabels;

	private ImageLoader imageLoader;

	/**
	 * Position of the single expanded row, or -1 when no row is expanded.
	 */
	private int expandedPosition = -1;

	/**
	 * Action strip of the expanded row as last bound in getView. toggleExpanded clears it on
	 * collapse, so callers then see null.
	 */
	private LinearLayout expandedView;

	public void setListener(OnPositionClickListener listener) {

		this.listener = listener;
	}

	private OnPositionClickListener listener;

	/**
	 * Passed unchanged to DetailActivity as an extra.
	 */
	private int orientation;

	public OfferAppAdapter(Context context, List<AppBean> apps, int orientation) {
		super();
		this.orientation = orientation;
		this.context = context;
		initStateLabels();
		this.apps = apps;
		this.imageLoader = ImageLoader.getInstance(context, "dianjin_default_img.png");
	}

	private void initStateLabels() {
		stateLabels = new HashMap<AppStatus, String>();
		stateLabels.put(AppStatus.APP_CAN_UPDATE, "升级");
		stateLabels.put(AppStatus.APP_DOWNLOAD_PAUSE, "继续");
		stateLabels.put(AppStatus.APP_DOWNLOADED_NOT_INSTALL, "安装");
		stateLabels.put(AppStatus.APP_DOWNLOADING, "暂停");
		stateLabels.put(AppStatus.APP_INSTALLED, "已安装");
		stateLabels.put(AppStatus.APP_NOT_INSTALLED, "下载");
	}

	/**
	 * Tapping the expanded row collapses it, and tapping any other row moves the expansion there.
	 * expandedView is only refreshed when getView next binds the new position, so the data change
	 * must be notified before anyone reads it.
	 */
	public void toggleExpanded(int position) {
		if (position == expandedPosition) {
			expandedPosition = -1;
			expandedView = null;
		} else {
			expandedPosition = position;
		}

	}

	public View getExpandedView() {
		return expandedView;
	}

	@Override
	public int getCount() {
		return itemCount;
	}

	/**
	 * Sets how many leading entries of the backing list are shown. The owning controller grows it
	 * page by page.
	 */
	public void setItemCount(int count) {
		itemCount = count;
	}

	@Override
	public Object getItem(int position) {
		return getApp(position);
	}

	public AppBean getApp(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the child views of one row so a recycled row can be rebound without searching the
	 * view tree. createItemView stores it as the root layout's tag.
	 */
	static class ViewHolder {
		RelativeLayout contentLayout;
		TextView nameView;
		TextView summaryView;
		ImageView iconView;
		Button downloadButton;
		Button detailButton;
		Button deleteButton;
		LinearLayout actionLayout;
		DownloadProgressBar progressBar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its ViewHolder tag, so only a fresh row is built.
		if (convertView == null) {
			convertView = createItemView();
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		AppBean app = getApp(position);
		holder.nameView.setText(app.getName());
		// Each button carries its AppBean as a tag and the content strip carries its position, and
		// onClick reads these back to learn what was tapped. The tags are reset on every bind
		// because recycled rows move between positions.
		holder.downloadButton.setTag(app);
		holder.detailButton.setTag(app);
		holder.deleteButton.setTag(app);
		holder.contentLayout.setTag(position);
		imageLoader.display(getApp(position).getIconUrl(), holder.iconView);
		bindViewHolder(position, holder);

		// Collapsed rows hide the action strip. The expanded row records its strip for the
		// controller's scroll step, and its delete button is enabled only when a downloaded file
		// exists for the app's download URL.
		if (expandedPosition != position) {
			holder.actionLayout.setVisibility(View.GONE);
		} else {
			holder.actionLayout.setVisibility(View.VISIBLE);
			expandedView = holder.actionLayout;
			boolean isExist = FileUtil.exists(context, getApp(position).getDownloadUrl());
			setDetailButtonState(holder.deleteButton, isExist);
		}

		return convertView;
	}

	private LinearLayout createRootLayout() {
		LinearLayout rootLayout = new LinearLayout(context);
		// Descendants never take focus, so the row's focusable buttons cannot take focus away from
		// the list row.
		rootLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rootLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundDrawable(ResourceHelper.loadDrawable(context,
			"dianjin_listviewbackground.png"));

		return rootLayout;
	}

	/**
	 * Builds a vertical root that holds the content strip with the action strip beneath it. The
	 * content strip and the install, detail and delete buttons all use this adapter as their click
	 * listener, and onClick tells them apart by the ids set in the create methods.
	 */
	private View createItemView() {
		ViewHolder holder = new ViewHolder();
		LinearLayout rootLayout = createRootLayout();

		RelativeLayout contentLayout = createContentLayout();
		contentLayout.setOnClickListener(this);
		ImageView iconView = createIconView();
		contentLayout.addView(iconView);
		TextView nameView = createNameView();
		contentLayout.addView(nameView);
		TextView summaryView = createSummaryView();
		contentLayout.addView(summaryView);
		DownloadProgressBar bar = createProgressBar();
		contentLayout.addView(bar);
		Button downloadButton = createInstallButton();
		downloadButton.setOnClickListener(this);
		contentLayout.addView(downloadButton);

		rootLayout.addView(contentLayout);

		LinearLayout actionLayout = createActionLayout();
		Button openDetailButton = createDetailButton();
		openDetailButton.setOnClickListener(this);
		actionLayout.addView(openDetailButton);
		Button deleteButton = createDeleteButton();
		deleteButton.setOnClickListener(this);
		actionLayout.addView(deleteButton);

		rootLayout.addView(actionLayout);

		holder.contentLayout = contentLayout;
		holder.nameView = nameView;
		holder.summaryView = summaryView;
		holder.iconView = iconView;
		holder.downloadButton = downloadButton;
		holder.detailButton = openDetailButton;
		holder.deleteButton = deleteButton;
		holder.actionLayout = actionLayout;
		holder.progressBar = bar;

		rootLayout.setTag(holder);
		return rootLayout;
	}

	private RelativeLayout createContentLayout() {
		RelativeLayout contentLayout = new RelativeLayout(context);
		// Id 10102 is the onClick key for a tap on the row body.
		contentLayout.setId(10102);
		contentLayout.setPadding(DensityUtil.dip2px(context, 10), 0, 0, 0);
		int height = DensityUtil.dip2px(context, 62);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				height));
		return contentLayout;
	}

	/**
	 * Applies the app's install state to the row: the main button's enabled look, the progress-bar
	 * binding, the status text and the label. For example, an app in APP_DOWNLOAD_PAUSE gets an
	 * enabled button (unless AppManager.silent is set), the label 继续 and the status text 暂停.
	 */
	private void bindViewHolder(int position, ViewHolder holder) {
		AppBean appBean = getApp(position);
		updateButtonState(holder.downloadButton, appBean.getAppInstallState());

		holder.progressBar.bindBean(appBean);
		updateStatusText(appBean, holder.summaryView);

		holder.downloadButton.setText(stateLabels.get(appBean.getAppInstallState()));
		// Only a downloading row registers its progress bar with DownloadReceiver under the app's
		// download URL. Any other state unregisters it, so a recycled row stops getting progress
		// for an app it no longer shows.
		if (appBean.getAppInstallState() == AppStatus.APP_DOWNLOADING) {
			DownloadReceiver.getInstance().registerView(holder.progressBar, appBean.getDownloadUrl(), "OfferActivity");
		} else {
			DownloadReceiver.getInstance().unregisterView(holder.progressBar);
		}

	}

	private void updateStatusText(AppBean appBean, TextView summary) {
		// Download states show a fixed status word. Every other state shows version, size and
		// reward from buildVersionInfo.
		switch (appBean.getAppInstallState()) {
		case APP_DOWNLOAD_PAUSE:
			summary.setText("暂停");
			break;
		case APP_DOWNLOADING:
			summary.setText("下载中");
			break;
		case APP_DOWNLOADED_NOT_INSTALL:
			summary.setText("下载完成");
			break;
		default:
			summary.setText(buildVersionInfo(appBean));
			break;
		}
	}

	/**
	 * A downloading app keeps its button enabled so it can be paused, and an installed app
	 * disables it. Every other state is enabled only while AppManager.silent is false.
	 */
	private void updateButtonState(Button button, AppStatus appState) {
		if (appState == AppStatus.APP_DOWNLOADING || appState == AppStatus.APP_INSTALLED) {
			if (appState == AppStatus.APP_DOWNLOADING) {
				setButtonEnabledState(button, true);
			} else {
				setButtonEnabledState(button, false);
			}
		} else {
			setButtonEnabledState(button, !AppManager.silent);
		}
	}

	/**
	 * Enabled buttons get the current style's uninstall images, and disabled buttons get the
	 * style's installed image.
	 */
	private void setButtonEnabledState(Button button, boolean isEnabled) {
		button.setEnabled(isEnabled);
		if (isEnabled) {
			applyButtonStyle(button);
		} else {
			button.setBackgroundDrawable(ResourceHelper.loadDrawable(context,
					ResourceHelper.getInstalledImage(OfferAppActivity.currentStyle)));
		}
	}

	/**
	 * Used for the delete button, which is enabled only when a downloaded file exists. If loading
	 * the disabled image fails, the error is printed and the previous background stays.
	 */
	private void setDetailButtonState(Button button, boolean isEnable) {
		button.setEnabled(isEnable);
		if (isEnable) {
			ResourceHelper.setButtonBackgroundSafely(context, button,
					"dianjin_app_detail_press.9.png", "dianjin_app_detail.9.png");
		} else {
			try {
				button.setBackgroundDrawable(NinePatchLoader.loadDrawable(context,
						"dianjin_app_detail_disable.9.png"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks for confirmation before downloading. Only the positive choice calls startDownload, and
	 * both choices close the dialog.
	 */
	private void showRepeatInstallDialog(String title, final AppBean appBean) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(title);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// 进行下载操作
				Logger.debug("==showRepeatInstallWarning=", "downloadApp");
				startDownload(appBean);
				dialog.cancel();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Requires a network connection; without one a toast is shown and nothing starts. A
	 * not-installed app that AppListRequest.isActivated reports as activated goes through the
	 * warning dialog first. Every other app goes straight to startDownload.
	 */
	private void onInstallClick(AppBean appBean) {
		Logger.info("download", "OfferAppAdapter中的onclick");
		if (NetworkUtils.isNetworkAvailable(context)) {
			if (appBean.getAppInstallState() == AppStatus.APP_NOT_INSTALLED
					&& AppListRequest.isActivated(context, appBean)) {
				showRepeatInstallDialog("您曾经从推广墙上下载过该款应用，重复下载将不能获得奖励，是否继续？", appBean);
			} else {
				startDownload(appBean);
			}
		} else {
			Toast.makeText(context, "网络可能有问题,请检查网络", Toast.LENGTH_SHORT).show();
		}
	}

	// 0:下载 1:继续 2:暂停 3:安装
	private void performAction(int actionId, AppBean appBean) {
		// startDownload picks the action id from the app's install state. Start, resume and
		// install record the app as selectedAppId, and pause does not.
		Logger.debug("OfferActivity", "appBean .getDownloadUrl()="
				+ appBean.getDownloadUrl().hashCode());
		switch (actionId) {
		case 0:
			selectedAppId = appBean.getId();
			// A start adds a DownloadBean to the shared download list before AppManager begins the
			// download, then broadcasts it.
			DownloadBean downloadBean = new DownloadBean(appBean);
			DownloadListBean.getInstance().addDownloadBean(downloadBean);
			AppManager.startDownload(context, appBean.getDownloadUrl(), appBean.getName());
			sendDownloadBroadcast(appBean);
			break;
		case 1:
			selectedAppId = appBean.getId();
			AppManager.resumeDownload(context, appBean.getDownloadUrl());
			sendDownloadBroadcast(appBean);
			break;
		case 2:
			AppManager.pauseDownload(context, appBean.getDownloadUrl());
			break;
		case 3:
			selectedAppId = appBean.getId();
			// Installs only when the APK for the download URL is not already installed. It then
			// redraws so the row shows any state change.
			if (!InstallHelper.isInstalled(context, appBean.getDownloadUrl())) {
				InstallHelper.installApk(context, appBean.getDownloadUrl());
			}
			notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * Broadcasts a new DownloadBean for the app with AppStorageConfig.dataDirName as the intent
	 * action. Receivers filtering on that action learn that a download was started, resumed or
	 * reset.
	 */
	private void sendDownloadBroadcast(final AppBean appBean) {
		Intent intent = new Intent();
		intent.putExtra("download", new DownloadBean(appBean));
		intent.setAction(AppStorageConfig.dataDirName);
		this.context.sendBroadcast(intent);
	}

	/**
	 * Not installed or updatable apps start (0), paused apps resume (1), downloading apps pause
	 * (2) and downloaded apps install (3). APP_INSTALLED and any other state do nothing.
	 */
	protected void startDownload(final AppBean appBean) {
		Logger.info("download", "OfferAppAdapter中的downloadApp");
		switch (appBean.getAppInstallState()) {
		case APP_NOT_INSTALLED:
		case APP_CAN_UPDATE:
			performAction(0, appBean);
			break;
		case APP_DOWNLOAD_PAUSE:
			performAction(1, appBean);
			break;
		case APP_DOWNLOADING:
			performAction(2, appBean);
			break;
		case APP_DOWNLOADED_NOT_INSTALL:
			performAction(3, appBean);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds two lines: 版本, the version, a bar and the formatted size, then 安装激活赚取 followed by
	 * amount, unit and currency name. For example, version 1.2 and money 50 with an empty unit and
	 * name give 版本1.2| plus the size, a newline, then 安装激活赚取50.
	 */
	private String buildVersionInfo(AppBean appBean) {
		String versionTxt = String.format("%s%s|%s\n%s%s%s%s", "版本", appBean.getVersion(),
				DensityUtil.formatFileSize(context, appBean.getSize()), "安装激活赚取",
				appBean.getMoney(), appBean.getMoneyUnit(), appBean.getMoneyName());

		return versionTxt;
	}

	private void applyButtonStyle(Button button) {
		ResourceHelper.setButtonBackground(context, button,
				ResourceHelper.getUninstallPressImage(OfferAppActivity.currentStyle),
				ResourceHelper.getUninstallNormalImage(OfferAppActivity.currentStyle));
	}

	/**
	 * Id 10000 is the anchor that the name, summary and progress bar place themselves to the right
	 * of.
	 */
	private ImageView createIconView() {
		ImageView iconView = new ImageView(context);
		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int iconWidth = DensityUtil.dip2px(context, 43);
		int iconHeight = DensityUtil.dip2px(context, 48);
		iconView.setId(10000);
		RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(
				new ViewGroup.LayoutParams(iconWidth, iconHeight));
		iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconView.setLayoutParams(iconLayoutParams);
		return iconView;
	}

	/**
	 * If the nine-patch background fails to load, the error is printed and the strip gets no
	 * background. The strip is 60dp high with its buttons centered in one row.
	 */
	private LinearLayout createActionLayout() {
		LinearLayout actionLayout = new LinearLayout(context);
		try {
			actionLayout.setBackgroundDrawable(NinePatchLoader.loadDrawable(context,
					"dianjin_detail.9.png"));
		} catch (Exception e) {

			e.printStackTrace();
		}
		int height = DensityUtil.dip2px(context, 60);
		actionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				height));
		actionLayout.setOrientation(LinearLayout.HORIZONTAL);
		actionLayout.setGravity(Gravity.CENTER);

		return actionLayout;
	}

	private Button createDetailButton() {
		OfferWallButtonFactory factory = new OfferWallButtonFactory(context);
		Button button = factory.createButton(ButtonAction.APP_DETAIL);
		// Id 10100 sends taps to openDetail.
		button.setId(10100);
		button.setText("应用详情");

		return button;
	}

	private Button createInstallButton() {
		OfferWallButtonFactory factory = new OfferWallButtonFactory(context,
				OfferAppActivity.currentStyle);
		Button button = factory.createButton(ButtonAction.INSTALL);
		// Id 10009 sends taps to onInstallClick and is the right-hand anchor for the summary and
		// progress bar.
		button.setId(10009);
		return button;
	}

	/**
	 * Built like the detail button but with id 10101, so taps reach onDeleteClick. It edits the
	 * factory's LinearLayout params in place to set a 20dp gap after the detail button.
	 */
	private Button createDeleteButton() {
		OfferWallButtonFactory factory = new OfferWallButtonFactory(context);
		Button button = factory.createButton(ButtonAction.APP_DETAIL);
		button.setText("删除");
		button.setId(10101);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
		layoutParams.leftMargin = DensityUtil.dip2px(context, 20);

		return button;
	}

	/**
	 * The summary sits right of the icon, left of the install button and below the name (id
	 * 10001). createProgressBar uses the same three anchors, so the bar occupies the same region.
	 */
	private TextView createSummaryView() {
		RelativeLayout.LayoutParams layoutParams;
		OfferWallTextViewFactory factory = new OfferWallTextViewFactory(context);
		TextView summary = factory.createView(OfferWallTextViewFactory.TextViewType.APPSUMMARY);
		summary.setId(10010);
		layoutParams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layoutParams.addRule(RelativeLayout.RIGHT_OF, 10000);
		layoutParams.addRule(RelativeLayout.LEFT_OF, 10009);
		layoutParams.addRule(RelativeLayout.BELOW, 10001);
		layoutParams.setMargins(DensityUtil.dip2px(context, 6.67f), DensityUtil.dip2px(context, 1.34f),
				DensityUtil.dip2px(context, 1.34f), 0);
		summary.setLayoutParams(layoutParams);
		summary.requestLayout();
		return summary;
	}

	private DownloadProgressBar createProgressBar() {
		DownloadProgressBar bar = new DownloadProgressBar(context, OfferAppActivity.currentStyle);
		bar.setId(10020);
		RelativeLayout.LayoutParams layoutParams;
		layoutParams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layoutParams.addRule(RelativeLayout.RIGHT_OF, 10000);
		layoutParams.addRule(RelativeLayout.LEFT_OF, 10009);
		layoutParams.addRule(RelativeLayout.BELOW, 10001);
		int leftMargin = DensityUtil.dip2px(context, 6.67f);
		int topMargin = DensityUtil.dip2px(context, 1.34f);
		int rightMargin = DensityUtil.dip2px(context, 20f);
		int bottomMargin = 0;
		layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		bar.setLayoutParams(layoutParams);
		return bar;
	}

	/**
	 * Edits the factory's RelativeLayout params in place so the name sits right of the icon. Its
	 * id 10001 is the anchor that the summary and progress bar sit below.
	 */
	private TextView createNameView() {
		RelativeLayout.LayoutParams nameParams;
		OfferWallTextViewFactory factory = new OfferWallTextViewFactory(context);
		TextView name = factory.createView(OfferWallTextViewFactory.TextViewType.OFFERWALL_ITEM_APPNAME);
		name.setId(10001);
		nameParams = (RelativeLayout.LayoutParams) name.getLayoutParams();
		nameParams.addRule(RelativeLayout.RIGHT_OF, 10000);
		name.setLayoutParams(nameParams);

		return name;
	}

	/**
	 * Routes every tap by view id. The row body's tag is its position, set in getView, which is
	 * parsed back to an int. The buttons' tags are AppBeans.
	 */
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case 10102:
			if (listener != null) {
				listener.onPositionClick(Integer.parseInt(view.getTag().toString()));
			}

			break;
		case 10100:
			openDetail((AppBean) view.getTag());
			break;
		case 10101:
			onDeleteClick((AppBean) view.getTag());
			break;
		case 10009:
			onInstallClick((AppBean) view.getTag());
			break;
		default:
			break;
		}

	}

	/**
	 * Resets the stored download record for the URL to not installed with zero progress, removes
	 * it from the shared download list and saves that list.
	 */
	private void removeDownloadRecord(String url) {
		DownloadBean downloadBean = DownloadListBean.getInstance().getDownloadBeanByUrl(url);
		downloadBean.getAppBean().setAppInstallState(AppStatus.APP_NOT_INSTALLED);
		downloadBean.setProgress(0);
		DownloadListBean.getInstance().removeDownloadBean(downloadBean);
		DownloadListBean.getInstance().save();
	}

	/**
	 * Running or paused downloads go to AppManager.deleteDownload. A finished but uninstalled
	 * download has its file and record removed, the app is reset to not installed, the list is
	 * redrawn and a broadcast is sent unless AppManager.silent is set. Any other state only
	 * deletes the file and redraws.
	 */
	private void onDeleteClick(AppBean appBean) {
		switch (appBean.getAppInstallState()) {
		case APP_DOWNLOAD_PAUSE:
		case APP_DOWNLOADING:
			AppManager.deleteDownload(context, appBean.getDownloadUrl());
			break;
		case APP_DOWNLOADED_NOT_INSTALL:
			FileUtil.delete(context, appBean.getDownloadUrl());
			removeDownloadRecord(appBean.getDownloadUrl());
			appBean.setProgress(0);
			appBean.setAppInstallState(AppStatus.APP_NOT_INSTALLED);
			this.notifyDataSetChanged();
			Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
			if (!AppManager.silent) {
				sendDownloadBroadcast(appBean);
			}
			break;
		default:
			FileUtil.delete(context, appBean.getDownloadUrl());
			this.notifyDataSetChanged();
			Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
			break;
		}

	}

	/**
	 * Passes the style as its ordinal, the app itself, the orientation under the key oriention,
	 * and the money name. DetailActivity must read the same keys.
	 */
	private void openDetail(AppBean appBean) {
		Intent intent = new Intent(context, DetailActivity.class);
		intent.putExtra("style", OfferAppActivity.currentStyle.ordinal());
		intent.putExtra("detail", appBean);
		intent.putExtra("oriention", orientation);
		intent.putExtra("moneyName", appBean.getMoneyName());
		context.startActivity(intent);
	}

	/**
	 * The owner implements this to react when a row body is tapped.
	 */
	public interface OnPositionClickListener {
		public void onPositionClick(int position);
	}

}
