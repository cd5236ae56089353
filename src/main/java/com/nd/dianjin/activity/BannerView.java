/*
 * Shows one promoted app in a single banner row: icon, name, a reward or version line, a progress
 * bar and a download button. The constructor builds every child view once. addAppInfo or setState
 * then fill them from an AppBean and choose the button label and the visible views from the app's
 * install state. A button click checks the network and, if needed, asks for confirmation. It then
 * starts, resumes or pauses the download, or installs the app, through AppManager and
 * InstallHelper, and broadcasts a DownloadBean. The handler passed in is used only to cancel or
 * re-post the MSGID_FLIPAD message as the download state changes.
 */
package com.nd.dianjin.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.dianjin.OfferBanner;
import com.nd.dianjin.OfferBanner.BackgroundStyle;
import com.nd.dianjin.customcontrol.DownloadProgressBar;
import com.nd.dianjin.other.AppManager;
import com.nd.dianjin.other.AppBean;
import com.nd.dianjin.other.AppListRequest;
import com.nd.dianjin.other.AppStorageConfig;
import com.nd.dianjin.other.DensityUtil;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.other.DownloadListBean;
import com.nd.dianjin.other.ImageLoader;
import com.nd.dianjin.other.InstallHelper;
import com.nd.dianjin.other.Logger;
import com.nd.dianjin.other.NetworkUtils;
import com.nd.dianjin.other.OfferAppAdapter;
import com.nd.dianjin.other.ResourceHelper;
import com.nd.dianjin.utility.BannerColorConfig;

import java.util.HashMap;

public class BannerView extends RelativeLayout{

    public LinearLayout mDownloadInfoLayout;
    private Context mContext;
    public ImageView mDianJinLogo;
    public TextView mName, mVersion, mReward;
    public Button mDownloadButton;
    public DownloadProgressBar mProgressBar;
    private ImageLoader mImageDownloader;
    /**
     * The app currently shown. addAppInfo, setAppInfo and setState assign it; the button listener
     * and hiddenDownloaderInfo read it.
     */
    private AppBean mAppInfo = null;
    /**
     * Supplied by the creator and used only to remove or post MSGID_FLIPAD; setState tolerates
     * null here.
     */
    private Handler mHandler = null;
    /**
     * Starts as BLUE, and initView hands this value to the progress bar during construction, so a
     * later style from addAppInfo changes the background but not the bar.
     */
    private BackgroundStyle mStyle = BackgroundStyle.BLUE;
    /**
     * Filled by initValue with one drawable file name for each of the four styles;
     * getBackgroundDrawable looks styles up here.
     */
    private HashMap<OfferBanner.BackgroundStyle, String> mBackgroundPathMap = new HashMap<OfferBanner.BackgroundStyle, String>();
    private final int MSGID_FLIPAD = 1;
    
    /**
     * initValue and initView run before the image loader and handler are assigned, so no
     * child-building code may use mImageDownloader or mHandler.
     */
    public BannerView(Context context, Handler handler) {
        super(context);
        this.mContext = context;
        initValue();
        initView();
        mImageDownloader = ImageLoader.getInstance(mContext, "dianjin_default_img.png");
        mHandler = handler;
    }
    
    public void addAppInfo(AppBean appInfo,BannerColorConfig config) {
        
        mAppInfo = appInfo;
        mProgressBar.setTotalFileSize(mAppInfo.getSize());
        String name = appInfo.getName();
        // The default image is set first so the icon view shows it until ImageLoader.display
        // supplies the real icon.
        Drawable drawable = ResourceHelper.loadDrawable(mContext, "dianjin_default_img.png");
        mDianJinLogo.setImageDrawable(drawable);
        mImageDownloader.display(appInfo.getIconUrl(), mDianJinLogo);
        // The plain color is always applied; when the config also has a style, the style's
        // drawable replaces it as the background.
        setBackgroundColor(config.getBackgroundColor());
        if (config.getBackgroundStyle()!=null){
            mStyle = config.getBackgroundStyle();
            setBackgroundDrawable(getBackgroundDrawable(config.getBackgroundStyle()));
        }
       
        mName.setText(getNameForDisplay(name));
        mName.setTextColor(config.getNameColor());
        String text = "";
        // The reward line is filled only if a unit or a currency name exists; with both null the
        // line is left as an empty string.
        if (appInfo.getMoneyUnit()!= null || appInfo.getMoneyName() !=null) {
             text = getRewardTip(appInfo);
        }
        mReward.setText(text);
        mReward.setTextColor(config.getRewardColor());
        // setState runs last; it re-sets the name and picks the button label and which info views
        // show for the current install state.
        setState(appInfo);
    }
    
    public AppBean getAppInfo() {
        return mAppInfo;
    }

    public void setAppInfo(AppBean mAppInfo) {
        this.mAppInfo = mAppInfo;
    }
    
    /**
     * Builds the fixed prefix, then the amount, then unit and name, skipping whichever is null;
     * e.g. money 5, unit null, name "G" gives the prefix followed by "5G".
     */
    public String getRewardTip(AppBean appInfo){
        String text="";
        text+="激活获得"+appInfo.getMoney();
        text+=appInfo.getMoneyUnit() == null ? "" : appInfo.getMoneyUnit();
        text+=appInfo.getMoneyName() == null ? "" : appInfo.getMoneyName();
        return text;
    }
    private Drawable getBackgroundDrawable(BackgroundStyle backgroundStyle) {
        return ResourceHelper.loadDrawable(mContext, mBackgroundPathMap.get(backgroundStyle));
    }
    
    /**
     * Keeps at most the first 10 characters, so a 14-character name becomes its first 10; shorter
     * names pass through unchanged.
     */
    private String getNameForDisplay(String name) {
            if(name.length() > 10)
                name = name.substring(0,10);
            return name;
    } 
    
    /**
     * Must run before the other add* methods, because they read mDianJinLogo.getId() for their
     * RIGHT_OF rules.
     */
    private void addDianJinLogo(RelativeLayout contentLayout) {
        mDianJinLogo = new ImageView(mContext);
        // 46 is run through DensityUtil.dip2px so the icon's square size scales with the screen
        // density.
        int imgSize = DensityUtil.dip2px(mContext, 46); 
        RelativeLayout.LayoutParams imgLayoutParams =new RelativeLayout.LayoutParams(imgSize, imgSize);        
        imgLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mDianJinLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mDianJinLogo.setLayoutParams(imgLayoutParams);
        mDianJinLogo.setId(R.id.logo);
        Drawable drawable = ResourceHelper.loadDrawable(mContext, "dianjin_logo.png");
        mDianJinLogo.setImageDrawable(drawable);
        contentLayout.addView(mDianJinLogo);
    }

    private void addNameView(RelativeLayout contentLayout) {
        mName = new TextView(mContext);
        RelativeLayout.LayoutParams textLayoutParams =new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(RelativeLayout.RIGHT_OF, mDianJinLogo.getId());
        textLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mDianJinLogo.getId());
        mName.setSingleLine();
        mName.setEllipsize(TextUtils.TruncateAt.END);
        int padding = DensityUtil.dip2px(mContext, 4);
        mName.setPadding(padding, 0, 0, 0);  
        mName.setGravity(Gravity.TOP);
        mName.setTextColor(Color.WHITE);
        mName.setTextSize(16);
        mName.setId(R.id.wallname);
        mName.setLayoutParams(textLayoutParams);
        mName.setText("91点金广告平台");
        contentLayout.addView(mName);
    }
    
    private void addRewardView(RelativeLayout contentLayout) {
        mReward = new TextView(mContext);
        RelativeLayout.LayoutParams rewardParams =new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // R.id.version belongs to the view added later by addVersionInfo; RelativeLayout resolves
        // these rules when it measures, so the order in which views are added does not matter.
        rewardParams.addRule(RelativeLayout.BELOW, R.id.version);
        rewardParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.version);
        rewardParams.addRule(RelativeLayout.RIGHT_OF, mDianJinLogo.getId());
        mReward.setLayoutParams(rewardParams);
        mReward.setSingleLine();
        mReward.setEllipsize(TextUtils.TruncateAt.END);
        mReward.setTextColor(Color.WHITE);
        mReward.setTextSize(12);
        mReward.setId(R.id.reward);
        mReward.setVisibility(View.VISIBLE);
        int padding = DensityUtil.dip2px(mContext, 4);
        mReward.setPadding(padding, 0, 0, 0);  
        contentLayout.addView(mReward);
    }
    
    /**
     * Hidden at first; showDownloaderInfo reveals it. It sits under the name, between the icon and
     * the download button.
     */
    private void addProgressView(RelativeLayout contentLayout) {
            mProgressBar = new DownloadProgressBar(mContext,mStyle);
            mProgressBar.setVisibility(GONE);

            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            progressParams.topMargin = DensityUtil.dip2px(mContext, 1);
            
            int paddingLeft = DensityUtil.dip2px(mContext, 4);
            int paddingRight = DensityUtil.dip2px(mContext, 10);
            mProgressBar.setPadding(paddingLeft, 0, paddingRight, 0);
            progressParams.addRule(RelativeLayout.BELOW, R.id.wallname);
            progressParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.wallname);
            progressParams.addRule(RelativeLayout.RIGHT_OF, mDianJinLogo.getId());
            progressParams.addRule(RelativeLayout.LEFT_OF, R.id.download);
            mProgressBar.setLayoutParams(progressParams);
            contentLayout.addView(mProgressBar);
    }

    private void addVersionInfo(RelativeLayout contentLayout) {
            // Placeholder text until hiddenDownloaderInfo replaces it with version and file size.
            mVersion = new AlwaysMarqueeTextView(mContext);
            int width = DensityUtil.dip2px(mContext, 130);
            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
                            width, LayoutParams.WRAP_CONTENT);
            textLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.wallname);
            textLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.download);
            textLayoutParams.addRule(RelativeLayout.BELOW, R.id.wallname);
            int padding = DensityUtil.dip2px(mContext, 4);
            mVersion.setPadding(padding, 0, 0, 0);
            mVersion.setTextColor(Color.WHITE);
            mVersion.setTextSize(12);
            mVersion.setText("轻松一点，赚币又赚钱");
            mVersion.setLayoutParams(textLayoutParams);
            mVersion.setSingleLine(true);
            mVersion.setId(R.id.version);
            contentLayout.addView(mVersion);
    }
    
    /**
     * The views go into an inner padded RelativeLayout that fills this banner; the icon is added
     * first because later views need its id.
     */
    private void initView() {
            RelativeLayout contentLayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            int padding = DensityUtil.dip2px(mContext, 2);
            contentLayout.setPadding(padding, padding, padding, padding);
    
            contentLayout.setLayoutParams(contentParams);
            
            addDianJinLogo(contentLayout);
            addNameView(contentLayout);
            addRewardView(contentLayout);
            addVersionInfo(contentLayout);
            addDownloadButton(contentLayout);
            addProgressView(contentLayout);
            this.addView(contentLayout);
    }
    
    private void initValue() {
        mBackgroundPathMap.put(BackgroundStyle.BLUE, "dianjin_backnavigationbg.png");
        mBackgroundPathMap.put(BackgroundStyle.BROWN, "dianjin_navbar_brown.png");
        mBackgroundPathMap.put(BackgroundStyle.PINK, "dianjin_navbar_pink.png");
        mBackgroundPathMap.put(BackgroundStyle.ORANGE, "dianjin_navbar_orange.png");
    }
    
    /**
     * Always reports itself focused whatever the real focus, so TextView logic that depends on
     * focus treats it as focused.
     */
    public class AlwaysMarqueeTextView extends TextView {
        public AlwaysMarqueeTextView(Context context) {
                super(context);
        }

        @Override
        public boolean isFocused() {
                return true;
        }
    }
    
    /**
     * The button stays GONE until setState makes it visible and gives it a label.
     */
    private void addDownloadButton(RelativeLayout contentLayout){
        mDownloadButton = new Button(mContext);
        Drawable drawable = ResourceHelper.loadDrawable(mContext, "dianjin_installed.png");
        mDownloadButton.setId(R.id.download);
        mDownloadButton.setBackgroundDrawable(drawable);
        int btnWidth = DensityUtil.dip2px(mContext, 66.67f);
        int btnHeight = DensityUtil.dip2px(mContext, 33.34f);
        RelativeLayout.LayoutParams btnLayoutParams =new RelativeLayout.LayoutParams(btnWidth,btnHeight);
        btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mDownloadButton.setGravity(Gravity.CENTER);
        btnLayoutParams.setMargins(0, 0, DensityUtil.dip2px(mContext, 8), 0);
        mDownloadButton.setLayoutParams(btnLayoutParams);
        mDownloadButton.setTextSize(12);
        mDownloadButton.setText("下载");
        mDownloadButton.setFocusable(false);
        mDownloadButton.setVisibility(View.GONE);
        mDownloadButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The pending MSGID_FLIPAD message is cancelled before the click is handled.
                mHandler.removeMessages(MSGID_FLIPAD);
                Logger.debug("download", "Banner中的onclick");
                downloadAndInstallApp(mAppInfo);
            }
        });
        contentLayout.addView(mDownloadButton,btnLayoutParams);
    }

    /**
     * The confirm button goes on to downloaderApp with the same bean; the cancel button only
     * closes the dialog.
     */
    private void showRepeatInstallWarning(String msgTips, final AppBean appInfo) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(msgTips);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        Logger.info("==showRepeatInstallWarning=","downloadApp");
                        downloaderApp(appInfo);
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
    * With no network, a toast appears and nothing else happens. An app that is not installed but
    * that AppListRequest.isActivated reports as activated first needs confirmation; every other
    * state goes straight to downloaderApp.
    */
   private void downloadAndInstallApp(AppBean appInfo){
        Logger.debug("download", "OfferAppAdapter中的onclick");
        if(NetworkUtils.isNetworkAvailable(mContext)) {
            AppStorageConfig.AppStatus appInstallState = appInfo.getAppInstallState();
            if (appInstallState == AppStorageConfig.AppStatus.APP_NOT_INSTALLED
                            && AppListRequest.isActivated(mContext,appInfo)) {
                showRepeatInstallWarning("您曾经从推广墙上下载过该款应用，重复下载将不能获得奖励，是否继续？",appInfo);
            } else {
                downloaderApp(appInfo);
            }
        } else {
            Toast.makeText(mContext,"网络可能有问题,请检查网络",Toast.LENGTH_SHORT).show();
        }   
    }

    /**
     * Maps the install state to an action code for doDownloadApp: 0 for not installed or
     * updatable, 1 for paused, 2 for downloading, 3 for downloaded but not installed. Any other
     * state, such as installed, does nothing.
     */
    private void downloaderApp(final AppBean appInfo) {
        Logger.debug("download", "BannerView中的downloadApp");
        switch (appInfo.getAppInstallState()) {
        
            case APP_NOT_INSTALLED:
            case APP_CAN_UPDATE:
                doDownloadApp(0,appInfo);
            break;
            case APP_DOWNLOAD_PAUSE:
                doDownloadApp(1,appInfo);
            break;
            case APP_DOWNLOADING:
                doDownloadApp(2,appInfo);
            break;
            case APP_DOWNLOADED_NOT_INSTALL:
                doDownloadApp(3,appInfo);
            break;
            default:
            break;
        }
    }
    
    /**
     * Action 0 starts a new download, 1 resumes, 2 pauses and 3 installs; codes outside 0 to 3 do
     * nothing.
     */
    private void doDownloadApp(int action,AppBean appInfo) {
        switch(action) {
        
            case 0:
                // The app id goes into the static OfferAppAdapter.selectedAppId, and the
                // DownloadBean is registered in DownloadListBean before AppManager starts the
                // download.
                OfferAppAdapter.selectedAppId = appInfo.getId();              
                DownloadBean downloadBean = new DownloadBean(appInfo);
                DownloadListBean.getInstance().addDownloadBean(downloadBean);
                AppManager.startDownload( mContext, appInfo.getDownloadUrl(), appInfo.getName() );
                sendBroadcastToBanner(appInfo);
            break;
            case 1:
                OfferAppAdapter.selectedAppId = appInfo.getId();
                AppManager.resumeDownload( mContext, appInfo.getDownloadUrl() );
                sendBroadcastToBanner(appInfo);
            break;
            case 2:
                AppManager.pauseDownload( mContext, appInfo.getDownloadUrl() );
            break;
            case 3:
                OfferAppAdapter.selectedAppId = appInfo.getId();
                // If installApk returns false, InstallHelper.handleInstallFailure is called
                // instead.
                if (!InstallHelper.installApk(mContext, appInfo.getDownloadUrl())) {
                    InstallHelper.handleInstallFailure(mContext);
                }
            break;
        }
    }
    
    /**
     * Stores the bean first, because hiddenDownloaderInfo reads mAppInfo for version and size.
     */
    public void setState(AppBean appInfo) {
            mAppInfo = appInfo;
            mName.setText(getNameForDisplay(appInfo.getName()));
            mDownloadButton.setVisibility(View.VISIBLE);
            // The progress bar is bound to the bean on every call, whichever state follows.
            mProgressBar.bindBean(appInfo);

            switch (appInfo.getAppInstallState()) {
            
                case APP_NOT_INSTALLED:
                    mDownloadButton.setText("下载");
                    hiddenDownloaderInfo();
                    
                break;

                case APP_INSTALLED:
                    mDownloadButton.setText("下载");
                    hiddenDownloaderInfo();
                break;
                
                case APP_CAN_UPDATE:
                    mDownloadButton.setText("升级");
                    mProgressBar.setVisibility(View.GONE);
                    hiddenDownloaderInfo();
                break;
                
                case APP_DOWNLOAD_PAUSE:
                    // When paused, any queued MSGID_FLIPAD is removed and a single new one is
                    // posted 5000 ms later, so repeated pause updates don't stack messages.
                    if(mHandler!=null){
                         mHandler.removeMessages(MSGID_FLIPAD);
                         mHandler.sendEmptyMessageDelayed(MSGID_FLIPAD, 5000);
                    }
                    mDownloadButton.setText("继续");
                    mProgressBar.setProgress(appInfo.getProgress());
                    showDownloaderInfo("暂停");
                break;
                
                case APP_DOWNLOADING:
                    // While downloading, MSGID_FLIPAD is only removed and not re-posted.
                    if(mHandler!=null){
                         mHandler.removeMessages(MSGID_FLIPAD);
                    }
                    mDownloadButton.setText("暂停");
                    showDownloaderInfo("下载中");
                break;
                
                case APP_DOWNLOADED_NOT_INSTALL:
                    mDownloadButton.setText("安装");
                    // A finished download shows the bar at 100 and the button in its install
                    // state.
                    mProgressBar.setProgress(100);
                    showDownloaderInfo("下载完成");
                break;
            }
    }
    
    /**
     * The version line becomes INVISIBLE rather than GONE, so it keeps its space and the reward
     * view, placed below it, stays anchored.
     */
    private void showDownloaderInfo(String stateTips){
        mReward.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mVersion.setVisibility(View.INVISIBLE);
    }
    
    private void hiddenDownloaderInfo(){
        mReward.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mVersion.setVisibility(View.VISIBLE);
        // Fills in the version and the formatted size from mAppInfo; called only from setState,
        // after mAppInfo is assigned.
        mVersion.setText(String.format("版本:%s | %s", mAppInfo.getVersion(),DensityUtil.formatFileSize(mContext,mAppInfo.getSize())));
    }
    
    /**
     * Sends a fresh DownloadBean under the extra "download" with AppStorageConfig.dataDirName as
     * the action, so only receivers filtering on that action get it.
     */
    private void sendBroadcastToBanner(AppBean appInfo){
        Intent intent = new Intent(); 
        intent.putExtra("download",new DownloadBean(appInfo) );  
        intent.setAction(AppStorageConfig.dataDirName );  
        mContext.sendBroadcast(intent);
    }
}
