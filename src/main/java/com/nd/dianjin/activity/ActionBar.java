/*
 * bindAppInfo takes an AppBean and sets the button label from stateLabels, the enabled or
 * installed look, the reward text, and whether that text or the DownloadProgressBar is visible. A
 * click goes through downloadAndInstallApp, which checks the network. For an app that is not
 * installed but was activated before, it asks for confirmation before calling doAction. doAction
 * starts, resumes, pauses or installs through AppManager and InstallHelper, and on a start or
 * resume it broadcasts the DownloadBean so banners update. The clicked bean is the one held in
 * appBean, so bindAppInfo must run before the button can be used.
 */
package com.nd.dianjin.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.dianjin.DianJinPlatform.OfferWallStyle;
import com.nd.dianjin.customcontrol.DownloadProgressBar;
import com.nd.dianjin.other.AppBean;
import com.nd.dianjin.other.AppListRequest;
import com.nd.dianjin.other.AppManager;
import com.nd.dianjin.other.AppStorageConfig;
import com.nd.dianjin.other.AppStorageConfig.AppStatus;
import com.nd.dianjin.other.DensityUtil;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.other.DownloadListBean;
import com.nd.dianjin.other.InstallHelper;
import com.nd.dianjin.other.Logger;
import com.nd.dianjin.other.NetworkUtils;
import com.nd.dianjin.other.OfferAppAdapter;
import com.nd.dianjin.other.OfferWallButtonFactory;
import com.nd.dianjin.other.ResourceHelper;

import java.util.HashMap;

/**
 * 详情页底部栏：左边是奖励说明（下载中、暂停、下载完成时换成进度条），右边是下载按钮。
 * 按钮的文字和点击动作随应用的安装状态而定，与 BannerView 的按钮相同。
 */
public class ActionBar extends RelativeLayout {

    /**
     * Public so the owner can reach the bar; bindAppInfo binds it to the same bean as the button.
     */
    public DownloadProgressBar downloadProgressBar;
    private Context mContext;
    private OfferWallStyle style;
    private String moneyName;
    private TextView rewardView;
    private Button downloadButton;
    private AppBean appBean;
    /**
     * Button text for each install state, filled once in the constructor for the six states
     * bindAppInfo labels.
     */
    private HashMap<AppStatus, String> stateLabels = new HashMap<AppStatus, String>();

    public ActionBar(Context context, OfferWallStyle style, String moneyName) {
        super(context);
        this.mContext = context;
        this.style = style;
        this.moneyName = moneyName;
        stateLabels.put(AppStatus.APP_NOT_INSTALLED, "下载");
        stateLabels.put(AppStatus.APP_CAN_UPDATE, "升级");
        stateLabels.put(AppStatus.APP_DOWNLOADING, "暂停");
        stateLabels.put(AppStatus.APP_DOWNLOAD_PAUSE, "继续");
        stateLabels.put(AppStatus.APP_DOWNLOADED_NOT_INSTALL, "安装");
        stateLabels.put(AppStatus.APP_INSTALLED, "已安装");
        // Runs after the fields are set, because the views read mContext and style.
        initView();
    }

    private void initView() {
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DensityUtil.dip2px(mContext, 60)));
        setBackgroundDrawable(ResourceHelper.loadDrawable(mContext, "dianjin_tab_bar_bg.png"));

        // 按钮的布局参数由工厂给出：靠右、垂直居中
        downloadButton = new OfferWallButtonFactory(mContext, style)
                .createButton(OfferWallButtonFactory.ButtonAction.INSTALL);
        // A fixed id lets the reward text and the progress bar be placed LEFT_OF the button; the
        // id must be set before those rules are added.
        downloadButton.setId(300012);
        downloadButton.setText("下载");
        // Starts enabled, with the not-installed images, until bindAppInfo applies the real state.
        setButtonEnabled(true);
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("download", "ActionBar中的onclick");
                downloadAndInstallApp(appBean);
            }
        });
        addView(downloadButton);

        rewardView = new TextView(mContext);
        RelativeLayout.LayoutParams rewardParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rewardParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rewardParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The text spans from the left edge up to the button and is centred vertically. The
        // progress bar uses the same rules, so both occupy one slot and only one is visible at a
        // time.
        rewardParams.addRule(RelativeLayout.LEFT_OF, downloadButton.getId());
        rewardParams.setMargins(DensityUtil.dip2px(mContext, 10), 0, DensityUtil.dip2px(mContext, 10), 0);
        rewardView.setLayoutParams(rewardParams);
        rewardView.setTextSize(14);
        rewardView.setTextColor(ResourceHelper.colorMap.get(style).intValue());
        addView(rewardView);

        downloadProgressBar = new DownloadProgressBar(mContext, style);
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        barParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        barParams.addRule(RelativeLayout.CENTER_VERTICAL);
        barParams.addRule(RelativeLayout.LEFT_OF, downloadButton.getId());
        barParams.setMargins(DensityUtil.dip2px(mContext, 10), 0, DensityUtil.dip2px(mContext, 10), 0);
        downloadProgressBar.setLayoutParams(barParams);
        // Stays hidden until bindAppInfo sees a download state.
        downloadProgressBar.setVisibility(View.GONE);
        addView(downloadProgressBar);
    }

    /**
     * 显示应用的状态和奖励：下载中、暂停、下载完成时显示进度条，其他状态显示奖励说明。
     */
    public void bindAppInfo(AppBean bean) {
        appBean = bean;
        AppStatus state = bean.getAppInstallState();
        downloadButton.setText(stateLabels.get(state));
        // 已安装的应用没有可做的动作
        setButtonEnabled(state != AppStatus.APP_INSTALLED);
        // Example: money 5, unit "个" and moneyName "金币" give "安装激活赚取5个金币".
        rewardView.setText(String.format("安装激活赚取%s%s%s", bean.getMoney(), bean.getMoneyUnit(), moneyName));
        // Bound on every call, even while hidden, so the bar already holds the current bean when
        // it becomes visible.
        downloadProgressBar.bindBean(bean);
        switch (state) {
            case APP_DOWNLOADING:
            case APP_DOWNLOAD_PAUSE:
            case APP_DOWNLOADED_NOT_INSTALL:
                rewardView.setVisibility(View.GONE);
                downloadProgressBar.setVisibility(View.VISIBLE);
                break;
            default:
                rewardView.setVisibility(View.VISIBLE);
                downloadProgressBar.setVisibility(View.GONE);
                break;
        }
    }

    private void setButtonEnabled(boolean enabled) {
        downloadButton.setEnabled(enabled);
        if (enabled) {
            // Enabled uses the not-installed normal and pressed pair; disabled uses the style's
            // installed image.
            ResourceHelper.setButtonBackground(mContext, downloadButton,
                    ResourceHelper.getUninstallPressImage(style),
                    ResourceHelper.getUninstallNormalImage(style));
        } else {
            downloadButton.setBackgroundDrawable(ResourceHelper.loadDrawable(mContext,
                    ResourceHelper.getInstalledImage(style)));
        }
    }

    /**
     * 无网络只提示；未安装但曾经激活过的应用先提示重复下载不能获得奖励。
     */
    private void downloadAndInstallApp(AppBean appInfo) {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            // The warning applies only to not-installed apps that AppListRequest reports as
            // activated; updates and all other states go straight to doAction.
            if (appInfo.getAppInstallState() == AppStatus.APP_NOT_INSTALLED
                    && AppListRequest.isActivated(mContext, appInfo)) {
                showRepeatInstallWarning("您曾经从推广墙上下载过该款应用，重复下载将不能获得奖励，是否继续？", appInfo);
            } else {
                doAction(appInfo);
            }
        } else {
            Toast.makeText(mContext, "网络可能有问题,请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    private void showRepeatInstallWarning(String msgTips, final AppBean appInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(msgTips);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Confirming runs the action and closes the dialog; cancelling only closes it.
                doAction(appInfo);
                dialog.cancel();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * 下载、继续、暂停或安装；已安装不做任何事。
     */
    private void doAction(AppBean appInfo) {
        // The state is read from the bean at click time, not taken from the label set at the last
        // bind.
        switch (appInfo.getAppInstallState()) {
            case APP_NOT_INSTALLED:
            case APP_CAN_UPDATE:
                // selectedAppId is set in every branch that starts, resumes or installs, but not
                // on pause.
                OfferAppAdapter.selectedAppId = appInfo.getId();
                // The bean is registered in DownloadListBean before the download starts.
                DownloadListBean.getInstance().addDownloadBean(new DownloadBean(appInfo));
                AppManager.startDownload(mContext, appInfo.getDownloadUrl(), appInfo.getName());
                sendDownloadBroadcast(appInfo);
                break;
            case APP_DOWNLOAD_PAUSE:
                OfferAppAdapter.selectedAppId = appInfo.getId();
                AppManager.resumeDownload(mContext, appInfo.getDownloadUrl());
                sendDownloadBroadcast(appInfo);
                break;
            case APP_DOWNLOADING:
                AppManager.pauseDownload(mContext, appInfo.getDownloadUrl());
                break;
            case APP_DOWNLOADED_NOT_INSTALL:
                OfferAppAdapter.selectedAppId = appInfo.getId();
                // A false result from installApk is passed to handleInstallFailure.
                if (!InstallHelper.installApk(mContext, appInfo.getDownloadUrl())) {
                    InstallHelper.handleInstallFailure(mContext);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 与 BannerView 相同的广播，OfferBanner 收到后显示这个应用的下载状态。
     */
    private void sendDownloadBroadcast(AppBean appInfo) {
        // Receivers must match the action AppStorageConfig.dataDirName and read the "download"
        // extra, which holds a new DownloadBean.
        Intent intent = new Intent();
        intent.putExtra("download", new DownloadBean(appInfo));
        intent.setAction(AppStorageConfig.dataDirName);
        mContext.sendBroadcast(intent);
    }
}
