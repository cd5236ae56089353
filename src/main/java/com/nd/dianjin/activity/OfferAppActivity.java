/*
 * Shows an offer wall with two swipeable tabs, apps and games, each a list driven by its own
 * OfferListController and drawn in a colour style picked by an intent extra. onCreate restores
 * session identifiers from saved state, applies the orientation and style extras, and fills
 * per-style tables of image names and colours. It then builds the view tree: a title bar with back
 * and download-manager buttons, a tab indicator, and a ViewPager holding the two list views.
 * onResume refreshes both lists, registers their download receivers and sets pull-to-refresh,
 * while a static listener is told when the wall starts and when it is destroyed. The style must be
 * set and the tables filled before initContent runs, because it reads currentStyle from them.
 */
package com.nd.dianjin.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.DianJinPlatform.OfferWallStyle;
import com.nd.dianjin.appdownload.DownloadReceiver;
import com.nd.dianjin.customcontrol.XListView;
import com.nd.dianjin.listener.OfferWallStateListener;
import com.nd.dianjin.other.AppBeanRegistry;
import com.nd.dianjin.other.AppManager;
import com.nd.dianjin.other.BaseListController;
import com.nd.dianjin.other.DensityUtil;
import com.nd.dianjin.other.InstallHelper;
import com.nd.dianjin.other.OfferListController;
import com.nd.dianjin.other.OfferPageChangeListener;
import com.nd.dianjin.other.OfferPagerAdapter;
import com.nd.dianjin.other.OfferWallButtonFactory;
import com.nd.dianjin.other.ResourceHelper;
import com.nd.dianjin.other.SessionIdRequest;
import com.nd.dianjin.utility.ViewPagerTitleIndicator;

import java.util.HashMap;

public class OfferAppActivity extends Activity implements ViewPagerTitleIndicator.OnItemClickListener {

    /**
     * Value of the "oriention" extra, where 0 is landscape, 1 portrait and anything else sensor.
     * It is also handed to both list controllers and forwarded to DownloadManagerActivity.
     */
    public int orientation;

    /**
     * Static, so one listener is shared by every instance and must be set before the activity
     * starts to receive the start notification.
     */
    private static OfferWallStateListener offerWallListener;

    public static void setOfferWallStateListener(OfferWallStateListener listener) {
        offerWallListener = listener;
    }

    /**
     * Static and shared across instances. It starts as the first enum constant, is overwritten by
     * setStyle in onCreate, and is then read by the button factories and every per-style lookup.
     */
    public static OfferWallStyle currentStyle = OfferWallStyle.values()[0];

    private ViewPager viewPager;

    /**
     * Style-to-asset-name tables, filled by the init methods in onCreate; the names are loaded as
     * drawables through ResourceHelper.
     */
    private HashMap<OfferWallStyle, String> navbarImages = new HashMap<OfferWallStyle, String>();

    // click
    private HashMap<OfferWallStyle, String> buttonPressedImages = new HashMap<OfferWallStyle, String>();
    // normal
    private HashMap<OfferWallStyle, String> buttonImages = new HashMap<OfferWallStyle, String>();

    private HashMap<OfferWallStyle, String> downloadButtonImages = new HashMap<OfferWallStyle, String>();

    private HashMap<OfferWallStyle, String> downloadButtonPressedImages = new HashMap<OfferWallStyle, String>();

    private HashMap<OfferWallStyle, String> indicatorImages = new HashMap<OfferWallStyle, String>();

    /**
     * Colour handed to the tab indicator together with the indicator image. The current style must
     * have an entry, since a null from get makes intValue throw in initContent.
     */
    private HashMap<OfferWallStyle, Integer> indicatorColors = new HashMap<OfferWallStyle, Integer>();

    private OfferListController appList = null;
    private OfferListController gameList = null;

    /**
     * Page index to controller; keys 0 and 1 match the positions in listviews and tabs, and the
     * map is given to OfferPageChangeListener.
     */
    private HashMap<Integer, BaseListController> pages = new HashMap<Integer, BaseListController>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated, so the session values saved in
        // onSaveInstanceState are put back. The keys are used as written: "AppId" holds the secret
        // id (default 0) and "AppKey" holds the app id, which is null if absent.
        if (savedInstanceState != null) {
            int secretId = savedInstanceState.getInt("AppId", 0);
            SessionIdRequest.setSecretId(secretId);
            String appId = savedInstanceState.getString("AppKey");
            SessionIdRequest.setAppId(appId);
        }

        Intent intent = getIntent();
        // The extra key is spelled "oriention", the same key used when launching
        // DownloadManagerActivity. A missing extra gives 0, which is landscape.
        orientation = intent.getIntExtra("oriention", 0);
        setOrientation(orientation);
        // The style extra is an ordinal. A missing extra gives the first style, and an index
        // beyond the enum makes setStyle throw.
        setStyle(intent.getIntExtra("style", 0));

        initButtonImages();
        initNavbarImages();
        initIndicatorImages();
        initDownloadButtonImages();
        initIndicatorColors();

        // Android requires window features to be requested before setContentView, which runs
        // inside initContent.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initContent();
        if (offerWallListener != null) {
            offerWallListener.onOfferWallState(DianJinPlatform.DIANJIN_OFFERWALL_START);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears whatever download view was registered under the "OfferActivity" key while the
        // activity is not in the foreground.
        DownloadReceiver.getInstance().clearShowView("OfferActivity");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets InstallHelper's static button and points its context at this instance each time
        // the activity comes back to the foreground.
        InstallHelper.button = null;
        InstallHelper.setContext(this);
        // Both controllers are created in initContent during onCreate, so they are non-null by the
        // time onResume runs.
        appList.refreshAdapter();
        gameList.refreshAdapter();

        gameList.registerDownloadReceiver();
        appList.registerDownloadReceiver();

        // With no beans in either registry, pull to refresh stays off. Otherwise it is on only
        // while AppManager is not downloading.
        if (AppBeanRegistry.gameAppBeans.size() == 0
                && AppBeanRegistry.softwareAppBeans.size() == 0) {
            appList.getListView().setPullRefreshEnable(false);
            gameList.getListView().setPullRefreshEnable(false);
        } else {
            appList.getListView().setPullRefreshEnable(!AppManager.downloading);
            gameList.getListView().setPullRefreshEnable(!AppManager.downloading);
        }
    }

    @Override
    protected void onDestroy() {
        // Notifies before super.onDestroy so the listener runs while the activity is still intact.
        if (offerWallListener != null) {
            offerWallListener.onOfferWallState(DianJinPlatform.DIANJIN_OFFERWALL_DESTROY);
        }
        super.onDestroy();
    }

    private void initButtonImages(){
        buttonPressedImages
            .put(OfferWallStyle.ORANGE, "dianjin_bt_orange_click.png");
        buttonImages.put(OfferWallStyle.ORANGE, "dianjin_bt_orange.png");


        buttonPressedImages.put(OfferWallStyle.BROWN, "dianjin_bt_brown_click.png");
        buttonImages.put(OfferWallStyle.BROWN, "dianjin_bt_brown.png");

        buttonPressedImages.put(OfferWallStyle.BLUE, "dianjin_bt_blue_click.png");
        buttonImages.put(OfferWallStyle.BLUE, "dianjin_bt_blue.png");

        buttonPressedImages.put(OfferWallStyle.PINK, "dianjin_bt_pink_click.png");
        buttonImages.put(OfferWallStyle.PINK, "dianjin_bt_pink.png");
    }


    private void initNavbarImages(){

        navbarImages.put(OfferWallStyle.BLUE, "dianjin_navbar_blue.png");
        navbarImages.put(OfferWallStyle.BROWN, "dianjin_navbar_brown.png");
        navbarImages.put(OfferWallStyle.ORANGE, "dianjin_navbar_orange.png");
        navbarImages.put(OfferWallStyle.PINK, "dianjin_navbar_pink.png");

    }

    private void initIndicatorImages(){
        indicatorImages.put(OfferWallStyle.BLUE, "dianjin_indicator_blue.png");
        indicatorImages.put(OfferWallStyle.BROWN, "dianjin_indicator_brown.png");
        // ORANGE uses the green indicator image, matching the green tone given to ORANGE in
        // initIndicatorColors.
        indicatorImages.put(OfferWallStyle.ORANGE, "dianjin_indicator_green.png");
        indicatorImages.put(OfferWallStyle.PINK, "dianjin_indicator_pink.png");
    }

    private void initDownloadButtonImages(){
        downloadButtonImages.put(OfferWallStyle.BLUE, "dianjin_bt_download_manager_blue.png");
        downloadButtonPressedImages.put(OfferWallStyle.BLUE, "dianjin_bt_download_manager_blue_click.png");

        downloadButtonImages.put(OfferWallStyle.BROWN, "dianjin_bt_download_manager_brown.png");
        downloadButtonPressedImages.put(OfferWallStyle.BROWN, "dianjin_bt_download_manager_brown_click.png");

        downloadButtonImages.put(OfferWallStyle.ORANGE, "dianjin_bt_download_manager_orange.png");
        downloadButtonPressedImages.put(OfferWallStyle.ORANGE, "dianjin_bt_download_manager_orange_click.png");

        // The PINK style uses the files named "rosy".
        downloadButtonImages.put(OfferWallStyle.PINK, "dianjin_bt_download_manager_rosy.png");
        downloadButtonPressedImages.put(OfferWallStyle.PINK, "dianjin_bt_download_manager_rosy_click.png");
    }

    private Drawable getNavbarBackground(OfferWallStyle style) {
        return ResourceHelper.loadDrawable(this, navbarImages.get(style));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written under the same keys that onCreate reads back when it is given a saved bundle.
        outState.putInt("AppId", SessionIdRequest.getSecretId());
        outState.putString("AppKey", SessionIdRequest.getAppId());
        super.onSaveInstanceState(outState);
    }

    /**
     * Created while the instance is constructed on the main thread, so work posted to it by the
     * list controllers runs on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Builds a vertical column of title bar, tab bar and pager. The pager has weight 1, so it
     * takes all height the two fixed-height bars leave.
     */
    private void initContent() {

         LinearLayout linearLayout = new LinearLayout(this);
         linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
         LinearLayout.LayoutParams.FILL_PARENT));
         linearLayout.setOrientation(LinearLayout.VERTICAL);

         linearLayout.addView(createTitleBar());
         linearLayout.setBackgroundDrawable(ResourceHelper.loadDrawable(this, "dianjin_listviewbackground.png"));

         LinearLayout tabBar = new LinearLayout(this);
         tabBar.setGravity(Gravity.CENTER);
         tabBar.setBackgroundDrawable(ResourceHelper.loadDrawable(this, "dianjin_tab_bar_bg.png"));
         // Fixed 30 dp tab bar, converted to pixels by DensityUtil.
         tabBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DensityUtil.dip2px(this, 30.0F)));
         // Tab titles, "apps" and "games". Their count sizes the listviews array and the number of
         // visible indicator titles, and their order must match the controllers placed at indices
         // 0 and 1.
         String[] tabs = { "应用", "游戏" };
         ViewPagerTitleIndicator titleIndicator = new ViewPagerTitleIndicator(this, ResourceHelper.loadDrawable(this, indicatorImages.get(currentStyle)) , indicatorColors.get(currentStyle).intValue());
         titleIndicator.setOnItemClickListener(this);
         titleIndicator.setVisibleTitleCount(tabs.length);
         titleIndicator.setId(300014);
         titleIndicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
         LinearLayout.LayoutParams.FILL_PARENT));
         tabBar.addView(titleIndicator);

         viewPager = new ViewPager(this);
         viewPager.setId(300013);
        XListView[] listviews = new XListView[tabs.length];



        // The third argument selects the list, apps or games. The order must match the
        // tabs array.
        appList = new OfferListController(this, handler, DianJinPlatform.REQUEST_SOFTWARE ,orientation );
        gameList = new OfferListController(this, handler, DianJinPlatform.REQUEST_GAME ,orientation);

        listviews[0] = appList.getListView();

        listviews[1] = gameList.getListView();

        pages.put(0, appList);
        pages.put(1, gameList);

        OfferPageChangeListener pageChangeListener = new OfferPageChangeListener(pages, titleIndicator);

         OfferPagerAdapter adapter = new OfferPagerAdapter(listviews, tabs ,this);
         viewPager.setOnPageChangeListener(pageChangeListener);
         viewPager.setAdapter(adapter);
         viewPager.setBackgroundDrawable(ResourceHelper.loadDrawable(this, "dianjin_listviewbackground.png"));
         // Inside a vertical LinearLayout, weight 1 shares out the remaining height, so the pager
         // fills the screen below the bars whatever its width setting.
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT);
         params.weight = 1;
         viewPager.setLayoutParams(params);


         // ViewPager does not report its initial page to the listener, so page 0 is announced by
         // hand to run the same handling a swipe would.
         pageChangeListener.onPageSelected(0);

         // Linked after the adapter is set so the indicator sees the pager's pages.
         titleIndicator.setViewPager(viewPager);
         linearLayout.addView(tabBar);
         linearLayout.addView(viewPager);
         setContentView(linearLayout);

    }

    /**
     * For example, 2 or -1 both fall through to sensor-driven rotation.
     */
    private void setOrientation(int orientation){
        if(orientation == 0){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else if(orientation == 1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        }
    }

    private void setStyle(int n){
        // No bounds check: for example, n = 2 selects the third constant and n past the last
        // constant throws.
        currentStyle = OfferWallStyle.values()[n];
    }

    private RelativeLayout createTitleBar() {
        RelativeLayout rl = new RelativeLayout(this);
        // 50 dp in pixels, truncated by the cast. At density 1.5 this gives 75 px.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, height);

        rl.setLayoutParams(params);
        rl.setBackgroundDrawable(getNavbarBackground(currentStyle));
        // The text is added last, so in the RelativeLayout it is drawn above the two buttons.
        addBackButton(rl);
        addDownloadButton(rl);
        addTitleText(rl);
        return rl;
    }

    private void addBackButton(RelativeLayout rl) {
        OfferWallButtonFactory factory = new OfferWallButtonFactory(this, currentStyle);
        Button btn = factory.createButton(OfferWallButtonFactory.ButtonAction.BACK);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Closing the activity leads to onDestroy, which sends the DESTROY notification.
                finish();
            }
        });
        rl.addView(btn);
    }

    private void addTitleText(RelativeLayout rl) {
        TextView textView = new TextView(this);
        textView.setText("精品软件推荐");

        // The label is 45 dp tall and centred in the 50 dp bar, and the 6 dp top margin shifts it
        // slightly downward.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45,
                getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(18);

        textView.setTextColor(Color.WHITE);

        textView.setLayoutParams(params);

        rl.addView(textView);

    }

    private void addDownloadButton(RelativeLayout rl) {
        OfferWallButtonFactory factory = new OfferWallButtonFactory(this, currentStyle);
        Button btn = factory.createButton(OfferWallButtonFactory.ButtonAction.ENTER_DOWNLOAD_MANAGER);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Passes the style as its ordinal and the orientation under the same keys this
                // activity reads from its own intent.
                Intent intent = new Intent(OfferAppActivity.this, DownloadManagerActivity.class);
                intent.putExtra("style", currentStyle.ordinal());
                intent.putExtra("oriention", orientation);
                startActivity(intent);
            }
        });
        rl.addView(btn);
    }

    @Override
    public void onItemClick(int position, String title) {
        // A tapped tab smooth-scrolls the pager, which in turn fires the page change listener as a
        // swipe would.
        viewPager.setCurrentItem(position, true);
    }


    /**
     * One indicator colour per style, as RGB. ORANGE gets a green tone.
     */
    private void initIndicatorColors(){
        indicatorColors.put(OfferWallStyle.ORANGE, Color.rgb(116, 175, 37));
        indicatorColors.put(OfferWallStyle.BROWN, Color.rgb(134, 72, 40));
        indicatorColors.put(OfferWallStyle.PINK, Color.rgb(206, 73, 119));
        indicatorColors.put(OfferWallStyle.BLUE, Color.rgb(0, 118, 214));
    }

}
