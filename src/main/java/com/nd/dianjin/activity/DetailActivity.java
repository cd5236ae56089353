/*
 * Shows the detail screen for one app passed in the launching Intent. onCreate builds a
 * DetailView, applies the requested orientation and binds the basic fields. It also registers the
 * view's progress bar with the shared DownloadReceiver under this activity's tag and sets the
 * receiver's silent flag. It then sends a detail request, whose response fills in the icon, update
 * time, screenshots and description. onResume refreshes the install state and rebinds, and
 * onDestroy unregisters the views and clears the silent flag.
 */
package com.nd.dianjin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;

import com.nd.dianjin.appdownload.DownloadReceiver;
import com.nd.dianjin.other.AppBean;
import com.nd.dianjin.other.DensityUtil;
import com.nd.dianjin.other.GetAppDetailRequest;
import com.nd.dianjin.other.ImageLoader;
import com.nd.dianjin.other.InstallHelper;
import com.nd.dianjin.other.Logger;
import com.nd.dianjin.other.RequestHelper;
import com.nd.dianjin.other.ScreenshotAdapter;
import com.nd.dianjin.webservice.WebServiceListener;

import java.util.List;

public class DetailActivity extends Activity implements View.OnClickListener{

    private AppBean appInfo;
    private ImageLoader imageDownloader;
    private DetailView detailView;
    /**
     * Key under which views are registered with DownloadReceiver and later cleared in onDestroy.
     */
    private String tag = "DetailActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Style and currency name come from Intent extras, with style defaulting to 0; orientation
        // is read from the extra key "oriention", spelled exactly so.
        detailView = new DetailView(this,getIntent().getIntExtra("style", 0),getIntent().getStringExtra("moneyName"));
        setContentView(detailView);
        applyOrientation(getIntent().getIntExtra("oriention", 0));
        // The "detail" extra must hold an AppBean; bindDetail, the receiver registration and the
        // request all use appInfo straight away.
        appInfo = (AppBean)getIntent().getSerializableExtra("detail");
        bindDetail();
        // 注册显示的进度条.
        DownloadReceiver.getInstance().registerView(detailView.getDownloadProgress(),
                appInfo.getDownloadUrl(), tag);
        // 图片加载初始化.
        imageDownloader = ImageLoader.getInstance(DetailActivity.this, "dianjin_default_img.png");
        // imageDownloader is assigned before this call because the response callback uses it.
        requestDetail(this, appInfo.getId());
        // Stays true while this screen exists; onDestroy sets it back to false.
        DownloadReceiver.getInstance().silent = true;
    }
    
    @Override
    protected void onDestroy() {
        DownloadReceiver.getInstance().clearShowView(tag);
        DownloadReceiver.getInstance().silent = false;
        super.onDestroy();
    }
    
    private void bindDetail(){
        detailView.moduleTitle.setText(appInfo.getName());
        detailView.expandView.setOnClickListener(this);
        String size = DensityUtil.formatFileSize(this,appInfo.getSize());
        detailView.versionView.setText(String.format("%s | %s", appInfo.getVersion(),size ));
        // Counted from the gallery before the screenshot adapter arrives; the response callback
        // later resets it to the screenshot count.
        detailView.galleryIndicator.setCount(detailView.gallery.getCount());
        detailView.bindAppInfo(appInfo);    
        detailView.getActionBar().downloadProgressBar.setTotalFileSize(appInfo.getSize());
        detailView.backButton.setOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
        // Each time the activity comes to the front, the pending install is cleared and the
        // install state refreshed, and the view is rebound so its button and progress match.
        InstallHelper.pendingInstall = null;
        InstallHelper.refreshInstallState(this, appInfo);
        detailView.bindAppInfo(appInfo);
        super.onResume();
    }
    
    /** 请求应用详情, 返回后填充图标、截图和描述. */
    private <T> void requestDetail(Context context, final int appId) {
        Logger.debug(tag, "request方法");
        // Builds the detail request for appId; RequestHelper delivers the result to the listener
        // below.
        GetAppDetailRequest request = new GetAppDetailRequest(this);
        request.setAct((short) 2008);
        request.setEncryption((byte) 2);
        request.setAppId(appId);

        // 执行请求
        RequestHelper requestHelper = new RequestHelper();
        requestHelper.request(context, request, new WebServiceListener<T>() {
            @Override
            public void onResponse(int responseCode, T response) {
                Logger.debug("DebugActivity", "request方法取到返回值了++responsecode=" +responseCode);
                // Only response code 0 with a non-null body updates the view; any other result
                // leaves the basic fields from bindDetail in place.
                if(responseCode == 0) {
                    AppBean appDetail = (AppBean) response;
                    if(appDetail != null) {
                        imageDownloader.display(appDetail.getIconUrl(), detailView.iconView);
                        detailView.updateDateView.setText(appDetail.getUpdateTime());
                        List<String> screenshots = appDetail.getScreenshotsUrl();
                        // The screenshot URL list is copied into an array for ScreenshotAdapter
                        // and must not be null here.
                        ScreenshotAdapter adapter = new ScreenshotAdapter(DetailActivity.this, screenshots.toArray(new String[screenshots.size()]));
                        detailView.gallery.setAdapter(adapter);
                        detailView.descriptionView.setText(Html.fromHtml( appDetail.getDesc()));
                        detailView.descriptionFullView.setText(Html.fromHtml( appDetail.getDesc()));
                        // Descriptions under 80 characters show in full with no expand control;
                        // e.g. a 50-character text shows descriptionFullView, while a
                        // 200-character one shows the short view plus expandView.
                        if (appDetail.getDesc().length()<80) {
                            detailView.expandView.setVisibility(View.GONE);
                            detailView.descriptionView.setVisibility(View.GONE);
                            detailView.descriptionFullView.setVisibility(View.VISIBLE);
                        }  else {
                            detailView.expandView.setVisibility(View.VISIBLE);
                            detailView.descriptionView.setVisibility(View.VISIBLE);
                            detailView.descriptionFullView.setVisibility(View.GONE);
                        }
                        detailView.galleryIndicator.setCount(appDetail.getScreenshotsUrl().size());
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A click on a view with the first id finishes with RESULT_OK; the second id toggles
        // between the short and full description and changes expandView's label to match.
        switch (v.getId()) {
            case 300007:
                setResult(Activity.RESULT_OK, new Intent());
                this.finish();
                break;
            case 300011:
                if (detailView.descriptionView.getVisibility()==View.VISIBLE) {
                    detailView.descriptionView.setVisibility(View.GONE);
                    detailView.descriptionFullView.setVisibility(View.VISIBLE);
                    detailView.expandView.setText("-收缩");
                } else {
                    detailView.descriptionView.setVisibility(View.VISIBLE);
                    detailView.descriptionFullView.setVisibility(View.GONE);
                    detailView.expandView.setText("+展开");
                }
                break;
            default:
                break;
        }
        
    }

    /**
     * 0 requests landscape, 1 portrait, and any other value lets the sensor decide.
     */
    private void applyOrientation(int orientation) {
        if (orientation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
}
