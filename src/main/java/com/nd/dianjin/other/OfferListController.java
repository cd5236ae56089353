/*
 * Owns one pull-to-refresh XListView and its OfferAppAdapter, and pages app entries in ten at a
 * time. Entries arrive in the shared AppBeanRegistry lists through AppListManager. loadedCount is
 * the number of rows shown, and the registry's totalCountByType holds the server total, with
 * pull-load switched off once the two match. Loading more first reveals entries already held
 * locally and only asks the server when none remain hidden. Tapping a row toggles its expansion,
 * then scrollHandler scrolls the list so that an action strip hanging below the screen comes into
 * view.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.appdownload.DownloadReceiver;
import com.nd.dianjin.customcontrol.XListView;
import com.nd.dianjin.webservice.WebServiceListener;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Drives one category's list: software uses softwareAppBeans and games use gameAppBeans. Any other
 * category leaves adapter null.
 */
public class OfferListController extends BaseListController implements
        XListView.XListViewListener {

    private XListView listView;

    /**
     * Rows currently shown by the adapter. It is also the offset for the next server page.
     */
    private int loadedCount = 0;
    private final int PAGE_SIZE = 10;
    private int category;

    private Handler uiHandler;

    public OfferAppAdapter adapter;

    private Context context;

    private Handler scrollHandler;

    /**
     * Tag under which the list view registers with DownloadReceiver. The adapter registers its
     * progress bars under the same string.
     */
    private String downloadTag = "OfferActivity";

    private int orientation;

    public OfferListController(Context context, Handler handler, int type,
            int orientation) {
        this.orientation = orientation;
        this.context = context;
        uiHandler = handler;
        category = type;
        initialize();
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void loadMoreItems(int type) {
        int remoteCount = getCategoryCount(type);

        if (remoteCount == 0) {
            loadedCount = 0;
        }

        if (loadedCount < remoteCount) {
            int newCount = loadedCount + PAGE_SIZE;
            newCount = newCount <= remoteCount ? newCount : remoteCount;
            loadedCount = newCount;
            // totalCountByType must already hold the server total for this type; unboxing a missing
            // entry throws. Pull-load is turned off once the revealed count reaches that total.
            int serverTotal = AppBeanRegistry.totalCountByType.get(type);

            if (loadedCount == serverTotal) {
                listView.setPullLoadEnable(false);
            } else {
                finishLoading();
            }
            adapter.setItemCount(newCount);
            adapter.notifyDataSetChanged();
        } else {
            fetchPage(type);
        }
    }

    @Override
    public XListView getListView() {
        return listView;
    }

    @Override
    public void onRefreshStarted() {
        // Both pull gestures wait two seconds on the UI handler before loading, so the header or
        // footer stays visible at least that long.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchFirstPage();
            }
        }, 2000);
    }

    @Override
    public void onLoadMoreStarted() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreItems(category);
            }
        }, 2000);
    }

    /**
     * An offset of zero counts as a first load: pull-refresh is turned off and the list shows
     * loading state 2 until the reply arrives. The reply's Integer is the server total for the
     * type. After it is stored, loadedCount becomes the local list size, so every fetched entry is
     * shown at once.
     */
    private void fetchPage(final int type) {

        final int refreshFlag = loadedCount == 0 ? 2 : -1;
        final int offset = loadedCount;
        if (refreshFlag == 2) {
            listView.setPullRefreshEnable(false);
            listView.setListViewIsLoading(refreshFlag);
        }
        AppListManager.loadAppList(context, offset, PAGE_SIZE, type,
                new WebServiceListener() {

                    public void handleResult(int resultCode, Integer remoteCnt) {
                        finishLoading();
                        if (resultCode == 0) {
                            // Only a first load turns pull-refresh back on, since that is the case
                            // that turned it off above.
                            if (loadedCount == 0) {
                                listView.setPullRefreshEnable(true);
                                Date date = new Date();
                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        "上次刷新：HH:mm:ss");
                                String time = sdf.format(date);
                                listView.setRefreshTime(time);
                            }

                            AppBeanRegistry.totalCountByType.put(type, remoteCnt);
                            int remoteCount = AppBeanRegistry.totalCountByType
                                    .get(type);
                            listView.setTotalItemCount(remoteCount);
                            loadedCount = getCategoryCount(type);
                            adapter.setItemCount(loadedCount);
                            listView.setCurrentItemCount(loadedCount);
                            if (loadedCount == remoteCount) {
                                listView.setPullLoadEnable(false);
                            } else {
                                listView.setPullLoadEnable(true);
                            }
                            adapter.notifyDataSetChanged();

                        } else if (resultCode == -1) {
                            Toast.makeText(context, "网络可能有问题,请检查网络",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context,
                                    "其它错误,错误码为" + resultCode,
                                    Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onResponse(int resultCode, Object result) {
                        handleResult(resultCode, (Integer) result);
                    }
                });
    }

    /**
     * Stops both spinners and stamps the refresh time. With nothing loaded, the list leaves its
     * loading state (0).
     */
    private void finishLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        updateRefreshTime();
        if (loadedCount == 0) {
            listView.setListViewIsLoading(0);
        }
    }

    private void updateRefreshTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("上次刷新：HH:mm:ss");
        String time = sdf.format(date);
        listView.setRefreshTime(time);
    }

    /**
     * Resets the category's stored start offset in AppListManager to -1 before asking for the
     * first page again. The reply is handled as in fetchPage, except that pull-refresh is not
     * re-enabled.
     */
    private void fetchFirstPage() {
        if (category == DianJinPlatform.REQUEST_SOFTWARE) {
            AppListManager.lastSoftwareStart = -1;
        } else if (category == DianJinPlatform.REQUEST_GAME) {
            AppListManager.lastGameStart = -1;
        }

        WebServiceListener listener = new WebServiceListener() {

            public void handleResult(int resultCode, Integer remoteCnt) {
                finishLoading();
                if (resultCode == 0) {
                    AppBeanRegistry.totalCountByType.put(category, remoteCnt);
                    int remoteCount = AppBeanRegistry.totalCountByType
                            .get(category);
                    listView.setTotalItemCount(remoteCount);
                    loadedCount = getCategoryCount(category);
                    adapter.setItemCount(loadedCount);
                    listView.setCurrentItemCount(loadedCount);
                    if (loadedCount == remoteCount) {
                        listView.setPullLoadEnable(false);
                    } else {
                        listView.setPullLoadEnable(true);
                    }
                    adapter.notifyDataSetChanged();
                } else if (resultCode == -1) {
                    Toast.makeText(context, "网络可能有问题,请检查网络",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "其它错误,错误码为" + resultCode,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onResponse(int resultCode, Object result) {
                handleResult(resultCode, (Integer) result);
            }

        };
        AppListManager.refreshAppList(context, PAGE_SIZE, category, listener);
    }

    @Override
    protected void initialize() {
        createListView();
        registerDownloadReceiver();

        initScrollHandler();
    }

    /**
     * 注册下载结果广播
     */
    public void registerDownloadReceiver() {
        DownloadReceiver.getInstance().registerView(listView, null, downloadTag);
    }

    /**
     * Reads the expanded strip's position on screen. If the strip's bottom is below the screen
     * height, the list scrolls by the overflow, smoothly over 500 ms on Froyo and later. For
     * example, a bottom at 1900 on an 1800-pixel screen scrolls 100 pixels.
     */
    private void initScrollHandler() {
        scrollHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                View v = adapter.getExpandedView();
                if (v != null) {
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    int stripBottom = location[1] + v.getHeight();
                    int screenHeight = ScreenUtils.getScreenSize(context)[1];
                    int overflow = stripBottom - screenHeight;
                    if (overflow > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                            listView.smoothScrollBy(overflow, 500);
                        } else {
                            listView.scrollBy(0, overflow);
                        }
                    }
                }

                super.handleMessage(msg);
            }

        };
    }

    private void createListView() {
        listView = new XListView(context);

        adapter = createAdapter(category);
        listView.setAdapter(adapter);
        // Pull-load starts enabled, and fetch replies turn it off once every server entry is
        // shown.
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);

        // A tap on a row body toggles that row's expansion, then redraws and queues the scroll
        // check.
        adapter.setListener(new OfferAppAdapter.OnPositionClickListener() {

            @Override
            public void onPositionClick(int position) {
                adapter.toggleExpanded(position);
                refreshAndScroll();

            }

        });

    }

    /**
     * The data change is notified first because the adapter only records the expanded strip when
     * getView binds it.
     */
    private void refreshAndScroll() {
        adapter.notifyDataSetChanged();
        scrollHandler.sendEmptyMessage(1);
    }

    private OfferAppAdapter createAdapter(int type) {
        OfferAppAdapter adapter = null;

        if (category == DianJinPlatform.REQUEST_SOFTWARE) {
            adapter = new OfferAppAdapter(context,
                    AppBeanRegistry.softwareAppBeans, orientation);
        } else if (category == DianJinPlatform.REQUEST_GAME) {
            adapter = new OfferAppAdapter(context,
                    AppBeanRegistry.gameAppBeans, orientation);
        }
        return adapter;
    }

    /**
     * Returns the local entry count for the type, or 0 for any other type.
     */
    private int getCategoryCount(int type) {
        int itemCount = 0;
        if (type == DianJinPlatform.REQUEST_SOFTWARE) {
            itemCount = AppBeanRegistry.softwareAppBeans.size();
        } else if (type == DianJinPlatform.REQUEST_GAME) {
            itemCount = AppBeanRegistry.gameAppBeans.size();
        }

        return itemCount;
    }
}
