/*
 * Builds the encrypted body of a paged app list request and turns its response into AppBean lists
 * kept in AppBeanRegistry. AppListManager sets the list type, start, length and refreshing flag
 * before sending. The cancelled flag is read by NetworkRequester and by AppListManager's callback
 * to drop a response that a refresh has superseded. handleResponse parses the list, puts apps that
 * are not installed ahead of installed ones, then replaces or extends the registry list for the
 * type and posts a success message.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nd.dianjin.DianJinPlatform;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListRequest extends ServiceRequest {

    /**
     * Total count from the last response of any list type, 0 when the count key is missing.
     */
    public static int totalCount = 0;
    private boolean refreshing = false;
    private boolean cancelled = false;
    
    /**
     * Decided by activation time alone, and fillAppInfo stores 0 when active_time is missing,
     * which counts as not activated.
     */
    public static boolean isActivated(Context context, AppBean info){
    	if(info.getActivationTime()!=0){
    		return true;
    	}
    	return false;
    	
    }
    public boolean isCancelled() {
		return cancelled;
	}
	/**
	 * The flag is never cleared, because AppListManager discards a cancelled instance and builds a
	 * new one.
	 */
	public void cancel() {
		cancelled = true;
	}
	public void setRefreshing(boolean refreshing){
    	this.refreshing = refreshing;
    }
    /**
     * 应用列表类型
     */
    int listType;

    public int getListType() {
        return listType;
    }

    /**
     * 应用列表类型
     * 
     * @param listType
     *            应用列表类型
     */
    public void setListType(int listType) {
        this.listType = listType;
    }

    /**
     * 应用列表已加载的个数
     */
    private int start;

    public void setStart(int start) {
        this.start = start;
    }

    public int getStart() {
        return start;
    }

    /**
     * 应用列表每次加载的个数
     */
    private int len;

    public void setLen(int len) {
        this.len = len;
    }

    public int getLen() {
        return len;
    }

    public AppListRequest(Context context) {
        super(context);
    }


    @Override
    public byte[] buildBody() throws Exception {
        JSONObject body = buildRequestJson();
        byte[] bodyBytes = buildBody(body);
        // The JSON text is encrypted with CipherUtil, then Base64 encoded and sent as the bytes of
        // that text.
        bodyBytes = CipherUtil.encrypt(bodyBytes);
        bodyBytes = Base64Util.encode(bodyBytes).getBytes();
        return bodyBytes;
    }

    private byte[] buildBody(JSONObject body) {
        try {
            body.put("list_type", getListType());
            body.put("start", getStart());
            body.put("len", getLen());
            return body.toString().getBytes();
        } catch (JSONException e) {
        	Logger.error("getAppListRequest", e.toString());
            return null;
        }
    }

    @Override
    public void handleResponse(JSONObject data, Handler handler) {
        List<AppBean> apps = new ArrayList<AppBean>();
        List<AppBean> notInstalledApps = new ArrayList<AppBean>();// 其它应用列表
        List<AppBean> installedApps = new ArrayList<AppBean>();// 已安装应用列表
        totalCount = data.optInt("count");
        Logger.info("sort=",String.valueOf(data.optInt("sort")));
        try {
            JSONArray appList = data.optJSONArray("list");
            // If "list" is missing, optJSONArray gives null and the loop throws. The catch then
            // leaves apps empty, but the registry update and the success message below still
            // run.
            for (int i = 0; i < appList.length(); i++) {
                AppBean appInfo = new AppBean();
                JSONObject appData = appList.getJSONObject(i);
                Logger.debug("getAppListRequest", "appinfos=" + appData);
                fillAppInfo(appInfo, appData);					
                // Only software and game lists get a sort tag, 0 and 1. Entries of any other list
                // keep whatever sort value an AppBean starts with.
                if (getListType() == DianJinPlatform.REQUEST_SOFTWARE) {
                    appInfo.setSort(0);
                } else if (getListType() == DianJinPlatform.REQUEST_GAME) {
                    appInfo.setSort(1);
                }
                if (!InstallHelper.isInstalled(context, appInfo.getPackageName())) {
                    notInstalledApps.add(appInfo);
                } else {
                    installedApps.add(appInfo);
                }
            }
            // Not-installed apps come first, each group in server order, so entries A (installed),
            // B, C (installed) become B, A, C.
            apps.addAll(notInstalledApps);
            apps.addAll(installedApps);
        } catch (Exception e) {
        	Logger.error("getAppListRequest", "appList JSON Parse Error");
        }

        // The flag is reset so that a later page sent through this same instance appends instead
        // of replacing.
        if(refreshing){
        	refreshing = false;
        	// The registry list is changed in place: old entries are copied aside, the new page is
        	// appended, then every element equal to an old entry is removed. A new entry equal to
        	// an old one under AppBean.equals is removed as well.
        	List<AppBean> list = new ArrayList<AppBean>();
        	if(getListType() == DianJinPlatform.REQUEST_SOFTWARE){
        		list.addAll(AppBeanRegistry.softwareAppBeans);
        		AppBeanRegistry.softwareAppBeans.addAll(apps);
        		AppBeanRegistry.softwareAppBeans.removeAll(list);
        	}else if(getListType() == DianJinPlatform.REQUEST_GAME){
        		list.addAll(AppBeanRegistry.gameAppBeans);
        		AppBeanRegistry.gameAppBeans.addAll(apps);
        		AppBeanRegistry.gameAppBeans.removeAll(list);
        	}else if(getListType() == DianJinPlatform.REQUEST_ALLAPP){
        		list.addAll(AppBeanRegistry.appBeans);
        		AppBeanRegistry.appBeans.addAll(apps);
        		AppBeanRegistry.appBeans.removeAll(list);
        	}
        }else{
        	// A page load appends after the entries the registry list already holds.
        	if(getListType() == DianJinPlatform.REQUEST_SOFTWARE){
                AppBeanRegistry.softwareAppBeans.addAll(apps);
            }else if(getListType() == DianJinPlatform.REQUEST_GAME){
                AppBeanRegistry.gameAppBeans.addAll(apps);
            }else if(getListType() == DianJinPlatform.REQUEST_ALLAPP){
                AppBeanRegistry.appBeans.addAll(apps);
            }
        }

        // Install state is updated only after the registry holds the new entries.
        InstallHelper.updateInstallState(context);

        Message message = Message.obtain();
        message.what = BusinessProcess.MSG_SUCCESS;

        // arg1 2002 matches the list request act, and obj carries totalCount.
        message.arg1 = 2002;
        message.arg2 = 0;
        message.obj = totalCount;
        BusinessProcess.sendMessage(handler, message);
    }

    /**
     * Missing keys fall back to the org.json defaults: an empty string, 0, or NaN for app_money,
     * which the float cast keeps as NaN.
     */
    private void fillAppInfo(AppBean appInfo, JSONObject appData) {
        appInfo.setId(appData.optInt("app_id"));
        appInfo.setPackageName(appData.optString("app_key"));
        appInfo.setName(appData.optString("app_name").trim());
        appInfo.setVersion(appData.optString("app_version"));
        appInfo.setUpdateTime(appData.optString("app_time"));
        appInfo.setDesc(appData.optString("app_desc"));
        appInfo.setDetail(appData.optString("app_detail"));
        appInfo.setDownloadUrl(appData.optString("app_package"));
        appInfo.setIconUrl(appData.optString("app_icon"));
        appInfo.setSize(appData.optInt("app_size"));
        appInfo.setMoneyName(appData.optString("dev_money_name"));
        appInfo.setMoneyUnit(appData.optString("dev_money_unit"));
        appInfo.setOperate(appData.optString("operate"));
        appInfo.setMoney((float) appData.optDouble("app_money"));
        appInfo.setGrade(appData.optInt("app_grade"));
        appInfo.setActivationTime(appData.optLong("active_time"));
    }

}
