/*
 * Drives a two-group expandable list of downloaded entries, group 0 showing the apps list and
 * group 1 the games list. Every header and row is built in code, and each view keeps its holder in
 * its tag. getChildView fills the name and icon, then bindChild sets the action button, progress
 * bar and status text from the entry's install state. It ties the progress bar to DownloadReceiver
 * only while that entry downloads. Each row's button routes to onClick, which either deletes the
 * entry (edit mode) or starts, resumes, pauses or installs it by state.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.appdownload.DownloadReceiver;
import com.nd.dianjin.customcontrol.DownloadProgressBar;
import com.nd.dianjin.other.AppStorageConfig.AppStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 已下载页适配器
 * 
 */
public class DownloadExpandAdapter extends BaseExpandableListAdapter implements
        View.OnClickListener {
    private Context context;
    /**
     * 是否包含删除图片
     */
    private boolean editMode = false;
    /**
     * 游戏列表
     */
    private List<DownloadBean> games = new ArrayList<DownloadBean>();
    /**
     * 应用列表
     */
    private List<DownloadBean> apps = new ArrayList<DownloadBean>();

    /**
     * 下载状态
     */
    private HashMap<AppStatus, String> statusLabels;
    /**
     * 异步下载
     */
    private ImageLoader imageLoader;
    /**
     * Passed as the tag to Logger and to DownloadReceiver.registerView.
     */
    private String logTag = "DownloadManagerActivity";
    /**
     * Stays null when the three-argument constructor is used; it is passed on to the progress bar,
     * the button factory and ResourceHelper to pick images.
     */
    private DianJinPlatform.OfferWallStyle offerWallStyle;

    public DownloadExpandAdapter(Context context, List<DownloadBean> apps,
            List<DownloadBean> games) {
        this.context = context;
        // Both lists are kept by reference, so the removals in onClick change the caller's lists
        // too.
        this.apps = apps;
        this.games = games;
        imageLoader = ImageLoader.getInstance(this.context,
                "dianjin_default_img.png");
        // statusLabels must exist before any row binds, since bindButton reads it for every button
        // label outside edit mode.
        initStatusLabels();
    }

    public DownloadExpandAdapter(Context context, List<DownloadBean> apps,
            List<DownloadBean> games, DianJinPlatform.OfferWallStyle offerWallStyle) {
        this(context, apps, games);
        this.offerWallStyle = offerWallStyle;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        // Only stores the flag; rows show the delete label and new button states the next time
        // they bind, such as after notifyDataSetChanged.
        this.editMode = editMode;
    }

    /**
     * 获取级的数量
     */
    public int getGroupCount() {
        // Always two groups, so an empty apps or games list still shows its header with no
        // children below it.
        return 2;
    }

    /**
     * 获取指定组中的子元素个数
     */
    public int getChildrenCount(int groupPosition) {
        // Any position other than 0 counts as the games group; getGroup and getApp use the same
        // split.
        if (groupPosition == 0) {
            return apps.size();
        } else {
            return games.size();
        }
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * 获取与给定组关联的数据
     */
    public Object getGroup(int groupPosition) {
        if (groupPosition == 0) {
            // Returns the whole list for the group, not a single entry.
            return apps;
        } else {
            return games;
        }
    }

    public DownloadBean getApp(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            // List.get throws IndexOutOfBoundsException for a child position outside the list.
            return apps.get(childPosition);
        } else {
            return games.get(childPosition);
        }
    }

    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    public boolean hasStableIds() {
        return false;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder = null;
        View view = null;
        // A new header gets its holder stored in the tag; a recycled one reads it back, so the
        // title view is created once per header view.
        if (convertView == null) {
            groupViewHolder = new GroupViewHolder();
            // 生成LinearLayout
            TextView tv = createGroupTitleView();
            groupViewHolder.titleView = tv;

            LinearLayout ll = createGroupLayout();
            ll.addView(groupViewHolder.titleView);
            view = ll;
            view.setTag(groupViewHolder);
        } else {
            view = convertView;
            groupViewHolder = (GroupViewHolder) view.getTag();
        }
        // The title is set on every call because a recycled header may have shown the other group.
        if (groupPosition == 0) {
            groupViewHolder.titleView.setText("应用");
        } else {
            groupViewHolder.titleView.setText("游戏");
        }

        return view;
    }

    static class GroupViewHolder {
        TextView titleView;

        private GroupViewHolder() {
        }
    }

    static class ChildViewHolder {
        TextView titleView;
        TextView summaryView;
        ImageView iconView;
        Button actionButton;
        DownloadProgressBar progressBar;

        private ChildViewHolder() {
        }
    }

    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder childViewHolder = null;
        View view = null;
        if (convertView == null) { // 1 td 没有缓存的View，需要新建View
            // 2 td 获取View 并设置ViewHolder为它的TAG 并把它返回
            childViewHolder = new ChildViewHolder();
            // createChildView fills the holder's fields and stores the holder as the new row's
            // tag.
            view = createChildView(childViewHolder);
        } else { // 3 td 有了缓存的View，就不需要重新创建一个View
            view = convertView;
            // ViewHoler在上次监听器设置过了
            childViewHolder = (ChildViewHolder) view.getTag();
        }
        // Name and icon are rebound each time since a recycled row may still carry another entry's
        // data; bindChild then handles the state-dependent parts.
        childViewHolder.titleView.setText(getApp(groupPosition, childPosition)
                .getAppBean().getName());
        imageLoader.display(getApp(groupPosition, childPosition).getAppBean()
                .getIconUrl(), childViewHolder.iconView);

        bindChild(groupPosition, childPosition, childViewHolder);
        return view;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {

        // Rows themselves are not selectable; interaction goes through each row's action button.
        return false;
    }

    private View createChildView(ChildViewHolder childViewHolder) {
        View view;
        // All children go into one RelativeLayout whose rules refer to sibling ids: icon 10015,
        // name 10016, button 10009, summary 10017 and progress bar 10020.
        RelativeLayout rl = createItemLayout();
        view = rl;

        ImageView iconView = createIconView();
        rl.addView(iconView);

        TextView titleView = createNameView();
        rl.addView(titleView);

        TextView summaryView = createSummaryView();
        rl.addView(summaryView);

        Button actionButton = createActionButton();

        rl.addView(actionButton);
        // The adapter listens to every row's button; which entry was clicked comes from the tag
        // bindButton puts on the button.
        actionButton.setOnClickListener(this);

        DownloadProgressBar progressBar = createProgressBar();
        // The button stays a direct child of this layout, which onClick relies on when it finds
        // 10020 through the button's parent.
        rl.addView(progressBar);

        if (childViewHolder != null) {
            childViewHolder.titleView = titleView;
            childViewHolder.summaryView = summaryView;
            childViewHolder.iconView = iconView;
            childViewHolder.actionButton = actionButton;
            childViewHolder.progressBar = progressBar;
        }
        view.setTag(childViewHolder);
        return view;
    }

    /**
     * 初始化应用状态
     */
    private void initStatusLabels() {
        statusLabels = new HashMap<AppStatus, String>();
        statusLabels.put(AppStatus.APP_CAN_UPDATE, "升级");
        statusLabels.put(AppStatus.APP_DOWNLOAD_PAUSE, "继续");
        statusLabels.put(AppStatus.APP_DOWNLOADED_NOT_INSTALL, "安装");
        statusLabels.put(AppStatus.APP_DOWNLOADING, "暂停");
        statusLabels.put(AppStatus.APP_INSTALLED, "已安装");
        statusLabels.put(AppStatus.APP_NOT_INSTALLED, "下载");

    }

    private RelativeLayout createItemLayout() {
        RelativeLayout rl = new RelativeLayout(context);
        // 设置背景
        rl.setBackgroundDrawable(ResourceHelper.loadDrawable(context,
                "dianjin_listviewbackground.png"));
        // AbsListView.LayoutParams because this layout is the list row itself; the height is a
        // fixed 62dp converted to pixels.
        int bgwidth = AbsListView.LayoutParams.FILL_PARENT;
        int bgheight = DensityUtil.dip2px(context, 62);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(bgwidth, bgheight);

        // 10dp of left padding, none on the other sides.
        rl.setPadding(DensityUtil.dip2px(context, 10), 0, 0, 0);

        rl.setLayoutParams(params);
        return rl;
    }

    /**
     * 创建应用图标
     * 
     * @return
     */
    private ImageView createIconView() {
        ImageView iconView = new ImageView(context);

        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon is 43 by 48 dp and centred vertically at the row's left edge.
        int iconwidth = DensityUtil.dip2px(context, 43);
        int iconheight = DensityUtil.dip2px(context, 48);
        // The name, summary and progress bar anchor to this id with RIGHT_OF.
        iconView.setId(10015);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                iconwidth, iconheight);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        iconView.setLayoutParams(params);
        return iconView;
    }

    private LinearLayout createGroupLayout() {
        LinearLayout ll = new LinearLayout(context);
        // Headers are a plain grey bar spanning the full list width.
        ll.setBackgroundColor(Color.rgb(198, 198, 198));
        int bgwidth = AbsListView.LayoutParams.FILL_PARENT;
        int bgheight = AbsListView.LayoutParams.WRAP_CONTENT;
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(bgwidth, bgheight);
        ll.setLayoutParams(params);
        return ll;
    }

    private TextView createGroupTitleView() {
        TextView tv = new TextView(context);
        tv.setTextSize(15);
        tv.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, unlike the row views, which convert dp through
        // DensityUtil.
        tvParams.topMargin = 1;
        tvParams.bottomMargin = 1;
        tvParams.leftMargin = 35;
        tv.setLayoutParams(tvParams);
        return tv;
    }

    /**
     * 得到appsummary
     * 
     * @return
     */
    private TextView createSummaryView() {
        TextView summaryView = (new OfferWallTextViewFactory(context))
                .createView(OfferWallTextViewFactory.TextViewType.APPSUMMARY);

        summaryView.setId(10017);

        // 位于图标右侧、按钮左侧、应用名下方
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF,
                10015);
        params.addRule(RelativeLayout.LEFT_OF,
                10009);
        params.addRule(RelativeLayout.BELOW,
                10016);

        // Margins in dp: 6.67 left, 1.34 top, 1.34 right, none at the bottom.
        params.setMargins(DensityUtil.dip2px(context, 6.67f), DensityUtil
                .dip2px(context, 1.34f), DensityUtil.dip2px(context, 1.34f),
                0);
        summaryView.setLayoutParams(params);
        summaryView.requestLayout();
        return summaryView;
    }

    /**
     * 创建ProgressBar
     * 
     * @return
     */
    private DownloadProgressBar createProgressBar() {
        DownloadProgressBar progressBar = new DownloadProgressBar(context,
                offerWallStyle);
        progressBar.setId(10020);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Uses the same rules as the summary view, so both fill the area below the name; only the
        // right margin differs, 20dp here.
        params.addRule(RelativeLayout.RIGHT_OF,
                10015);
        params.addRule(RelativeLayout.LEFT_OF,
                10009);
        params.addRule(RelativeLayout.BELOW,
                10016);
        params.setMargins(DensityUtil.dip2px(context, 6.67f), DensityUtil
                .dip2px(context, 1.34f), DensityUtil.dip2px(context, 20),
                0);
        progressBar.setLayoutParams(params);
        return progressBar;
    }

    private void updateStatusText(AppBean appBean, TextView statusView) {
        // Only the three download states set text. Any other state clears it, so a recycled row
        // keeps no earlier text.
        switch (appBean.getAppInstallState()) {
        case APP_DOWNLOADING:
            statusView.setText("下载中");
            break;
        case APP_DOWNLOAD_PAUSE:
            statusView.setText("暂停");
            break;
        case APP_DOWNLOADED_NOT_INSTALL:
            statusView.setText("下载完成");
            break;
        default:
            statusView.setText("");
            break;
        }
    }

    private void bindChild(int groupPosition, int childPosition,
            ChildViewHolder viewHolder) {
        DownloadBean downloadBean = getApp(groupPosition, childPosition);
        bindButton(downloadBean, viewHolder.actionButton);
        // The progress bar is rebound to this entry's AppBean on every bind.
        viewHolder.progressBar.bindBean(downloadBean.getAppBean());

        updateStatusText(downloadBean.getAppBean(), viewHolder.summaryView);

        // The else branch matters for recycled rows: without it a bar reused for a non-downloading
        // entry could stay tied to the earlier entry's download URL.
        if (downloadBean.getAppBean().getAppInstallState() == AppStatus.APP_DOWNLOADING) {// 正在下载
            DownloadReceiver.getInstance()
                    .registerView(
                            viewHolder.progressBar,
                            downloadBean.getAppBean().getDownloadUrl(), logTag);
        } else {
            DownloadReceiver.getInstance().unregisterView(
                    viewHolder.progressBar);
        }
    }

    /**
     * 绑定按钮
     * 
     * @param downloadBean
     * @param actionButton
     */
    private void bindButton(DownloadBean downloadBean, Button actionButton) {
        AppBean appBean = downloadBean.getAppBean();
        // The tag is reset on every bind so onClick always sees the entry the row shows now.
        actionButton.setTag(downloadBean);
        // Downloading rows always get an enabled button and installed rows a disabled one. Other
        // rows are disabled only when AppManager.silent is set and edit mode is off.
        if (appBean.getAppInstallState() == AppStatus.APP_DOWNLOADING) {// 下载中
            setButtonStyle(actionButton, true);
        } else if (appBean.getAppInstallState() == AppStatus.APP_INSTALLED) {// 已安装
            setButtonStyle(actionButton, false);
        } else {
            if (AppManager.silent && !isEditMode()) {
                setButtonStyle(actionButton, false);
            } else {
                setButtonStyle(actionButton, true);
            }
        }

        // Example: a paused entry outside edit mode with AppManager.silent unset gets an enabled
        // button labelled "继续"; in edit mode the same row reads "删除".
        if (isEditMode()) {
            actionButton.setText("删除");
        } else {
            actionButton.setText(statusLabels.get(appBean.getAppInstallState()));
        }
    }

    /**
     * 设置Button的样式
     * 
     * @param actionButton
     * @param enabled
     */
    private void setButtonStyle(Button actionButton, boolean enabled) {
        actionButton.setEnabled(enabled);
        if (enabled) {
            // Enabled buttons get a pressed/normal background pair for the current style; disabled
            // ones get a single static image.
            ResourceHelper.setButtonBackground(context, actionButton,
                    ResourceHelper.getUninstallPressImage(offerWallStyle),
                    ResourceHelper.getUninstallNormalImage(offerWallStyle));
        } else {
            actionButton.setBackgroundDrawable(ResourceHelper.loadDrawable(
                    context, ResourceHelper.getInstalledImage(offerWallStyle)));
        }
    }

    private TextView createNameView() {
        TextView nameView = (new OfferWallTextViewFactory(context))
                .createView(OfferWallTextViewFactory.TextViewType.OFFERWALL_ITEM_APPNAME);
        nameView.setId(10016);
        // The cast expects the factory to have set RelativeLayout.LayoutParams on the name view.
        RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) nameView
                .getLayoutParams();
        nameParams.addRule(RelativeLayout.RIGHT_OF,
                10015);
        nameView.setLayoutParams(nameParams);
        return nameView;
    }

    /**
     * 获取Button
     * 
     * @return
     */
    private Button createActionButton() {
        Button actionButton = (new OfferWallButtonFactory(context,
                offerWallStyle)).createButton(OfferWallButtonFactory.ButtonAction.INSTALL);
        // The LEFT_OF rules of the summary and progress bar point at this id.
        actionButton.setId(10009);
        return actionButton;
    }

    /**
     * 根据应用状态执行相应操作
     * 
     * @param appBean
     */
    private void dispatchAppState(AppBean appBean) {
        // Index 0 covers both not-installed and updatable entries, so an update starts a fresh
        // download; installed entries and any other state reach default and do nothing.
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

    private void performAction(int index, AppBean appBean) {
        // Only the hash code of the download URL is logged.
        Logger.error(logTag,
                "appBean .getDownloadUrl()=" + appBean.getDownloadUrl().hashCode());
        switch (index) {
        case 0: // 下载
            // The selected id goes into OfferAppAdapter's shared field, and a new DownloadBean is
            // added to the DownloadListBean singleton before the download starts.
            OfferAppAdapter.selectedAppId = appBean.getId();
            DownloadBean bean = new DownloadBean(appBean);
            DownloadListBean.getInstance().addDownloadBean(bean);
            AppManager.startDownload(context, appBean.getDownloadUrl(),
                    appBean.getName());
            // Start and resume both broadcast; pause only calls AppManager and neither broadcasts
            // nor refreshes the list.
            broadcastDownload(appBean);
            break;

        case 1: // 继续
            AppManager.resumeDownload(context, appBean.getDownloadUrl());
            OfferAppAdapter.selectedAppId = appBean.getId();
            broadcastDownload(appBean);
            break;

        case 2: // 暂停
            AppManager.pauseDownload(context, appBean.getDownloadUrl());
            break;

        case 3: // 安装
            OfferAppAdapter.selectedAppId = appBean.getId();
            // InstallHelper.installApk runs only when the app's package is not installed yet.
            if (!InstallHelper.isInstalled(context, appBean.getPackageName())) {
                InstallHelper.installApk(context, appBean.getDownloadUrl());
            }
            // Rebinds the rows whether or not installApk ran, so button states follow any change
            // of install state.
            notifyDataSetChanged();
            break;
        default:
            break;
        }
    }

    private void broadcastDownload(AppBean appBean) {
        Intent intent = new Intent();
        // A fresh DownloadBean wrapping the AppBean goes under the extra key "download"; receivers
        // must match AppStorageConfig.dataDirName as the action.
        DownloadBean download = new DownloadBean(appBean);
        intent.putExtra("download", download);
        intent.setAction(AppStorageConfig.dataDirName);
        context.sendBroadcast(intent);
    }

    protected void onAppAction(AppBean appBean) {
        dispatchAppState(appBean);

    }

    public void onClick(View v) {
        Logger.debug("download", "DownloadExpandAdapter中的onclick");
        // The tag is the DownloadBean bindButton set, so it matches the entry the row shows at the
        // time of the click.
        DownloadBean downloadBean = (DownloadBean) v.getTag();
        if (editMode) { // 删除已下载应用
            // The entry is removed from both lists because the click does not carry its group;
            // List.remove on a list without it changes nothing.
            games.remove(downloadBean);
            apps.remove(downloadBean);
            notifyDataSetChanged();
            // The row's progress bar (10020) is what bindChild registers.
            DownloadReceiver.getInstance().unregisterView(((View) v.getParent()).findViewById(10020));

            // Only a finished but uninstalled download has its file deleted and is dropped from
            // the saved DownloadListBean; entries in other states go to AppManager.deleteDownload.
            if (downloadBean.getAppBean().getAppInstallState() == AppStatus.APP_DOWNLOADED_NOT_INSTALL) {
                FileUtil.delete(context, downloadBean
                        .getAppBean().getDownloadUrl());
                DownloadListBean.getInstance().removeDownloadBean(
                        downloadBean);
                DownloadListBean.getInstance().save();
                Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                InstallHelper.refreshInstallState(context, downloadBean.getAppBean());
                // The broadcast is sent only when AppManager.silent is not set.
                if (!AppManager.silent) {
                    broadcastDownload(downloadBean.getAppBean());
                }
            } else {
                // 对正在下载的应用，点删除按钮，直接取消下载
                AppManager.deleteDownload(context, downloadBean.getAppBean().getDownloadUrl());
            }
        } else {
            onAppAction(downloadBean.getAppBean());

        }
    }

    public Object getChild(int groupPosition, int childPosition) {
        // Same lookup as getApp.
        return getApp(groupPosition, childPosition);
    }
}
