package com.nd.dianjin.appdownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.nd.dianjin.activity.ActionBar;
import com.nd.dianjin.activity.BannerView;
import com.nd.dianjin.customcontrol.CustomProgressBar;
import com.nd.dianjin.customcontrol.DownloadProgressBar;
import com.nd.dianjin.customcontrol.XListView;
import com.nd.dianjin.other.AppManager;
import com.nd.dianjin.other.AppBeanRegistry;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.other.DownloadListBean;
import com.nd.dianjin.other.DownloadTask;
import com.nd.dianjin.other.ViewTag;
import com.nd.dianjin.other.AppStorageConfig;
import com.nd.dianjin.other.AppBean;
import com.nd.dianjin.other.InstallHelper;
import com.nd.dianjin.other.Logger;

import java.util.ArrayList;

/**
 * 用于接收下载过程中的消息广播，对进度进行处理，并调用事件通知方法
 * 
 * ：通过已注册的View（列表、ActionBar、BannerView、进度条）显示下载状态,
 * 通过notifyListShowView刷新界面
 */
public class DownloadReceiver extends BroadcastReceiver 
{
	/**
	 * Registered views, each tagged with a ViewTag in registerView; notifyListShowView and
	 * updateProgress pick the refresh path from the view's class and the tag's url.
	 */
	private ArrayList<View> observedViews = new ArrayList<View>();

	/**
	 * Views and context live on this one instance, so the receiver registered for actionName has
	 * to be the object returned here for its views to be refreshed.
	 */
	private static DownloadReceiver instance;

	/**
	 * Context of the most recent broadcast; the handlers reuse it for toasts and InstallHelper
	 * calls.
	 */
	private Context context;

	public static String actionName = "com.nd.dianjin.appdownload.DownloadHandleRecevier";
	
	/**
	 * When true, onTaskDelete skips its success toast.
	 */
	public static boolean silent = false;
	
	public static synchronized DownloadReceiver getInstance()
	{
		if (instance == null)
		{
			instance = new DownloadReceiver();
		}
		return instance;
	}
	
	private DownloadReceiver()
	{
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Stored before dispatch because the handlers read the field instead of taking a context
		// parameter.
		this.context = context;
		handleIntent(context, intent);
	}
	
	/**
	 * 注册消息接收者
	 * @param v
	 * @param downloadurl
	 * @param parentName
	 */
	public void registerView(View v,String downloadurl,String parentName)
	{
		Logger.debug("registerView1", "registerView---downloadurl="+downloadurl+"parentname="+parentName);
		Logger.debug("registerView1", "mObseverViews size="+this.observedViews.size());
		// A view that is already registered keeps its first tag, so a second call with another url
		// or parent name has no effect.
		if(this.observedViews.contains(v))
		{
			Logger.debug("registerView", "registerView view contains");
		}else
		{
			Logger.debug("registerView", "registerView view not contains");
			ViewTag vt = new ViewTag();
			if (!TextUtils.isEmpty(downloadurl)) 
			{
				vt.setUrl(downloadurl);
			}
			vt.setParentName(parentName);
			
			// Replaces any tag the view already had; the rest of this class casts getTag() to
			// ViewTag without checking.
			v.setTag(vt);
			this.observedViews.add(v);
		}	
	}
	
	/**
	 * 取消已注册对于parentname消息接收
	 * @param parentname
	 */
	public void clearShowView(String parentname)
	{
		Logger.debug("clearShowView", "clear show view  after " + parentname +", " + observedViews.size());
		ArrayList<View> toClearViews = new ArrayList<View>();
		for(View v: this.observedViews)
		{
			ViewTag vt = (ViewTag)v.getTag();

			String vParentname = vt.getParentName();
			// Removes views whose parent name equals parentname, and also views with no parent
			// name at all. With parentname "A", views tagged "A" or null go and "B" stays.
			if(vParentname != null && !vParentname.equals(parentname))
			{
				continue;
			}
			toClearViews.add(v);
		}
		this.observedViews.removeAll(toClearViews);
		Logger.debug("clearShowView", "clear show view  " + parentname + ", " + observedViews.size());
	}
	
	/**
	 * 刷新所有已注册的View
	 */
	private void notifyListShowView() 
	{
		Logger.debug("DownloadReceiver", "nodifyListShowView方法执行了");
		for (View v : this.observedViews) 
		{
			Logger.debug("nodifyListShowView", ((ViewTag) v.getTag()).getParentName() + "url==" + ((ViewTag) v.getTag()).getUrl());
			// ExpandableListView is a subclass of ListView, so it has to be tested first, or it
			// would take the ListView branch.
			if (v instanceof ExpandableListView)
			{
				Logger.debug("nodifyListShowView", "nodifyListShowView方法下面的ExpandableListView");
				BaseExpandableListAdapter expandableAdapter = (BaseExpandableListAdapter) ((ExpandableListView) v)
						.getExpandableListAdapter();
				if (expandableAdapter != null)
				{
					expandableAdapter.notifyDataSetChanged();
				}
			} 
			else if (v instanceof ListView)
			{
				Logger.debug("nodifyListShowView", "nodifyListShowView方法下面的listview");
				
				if (v instanceof XListView) 
				{
					Logger.debug("nodifyListShowView", "nodifyListShowView方法下面的XXlistview");
					XListView xlistview = (XListView) v;
					// Pull-to-refresh stays off while AppManager.downloading is true.
					xlistview.setPullRefreshEnable(!AppManager.downloading);
				}
				
				ListAdapter adapter = ((ListView) v).getAdapter();
				if(adapter != null)
				{
					// A ListView with header or footer views wraps its adapter in a
					// HeaderViewListAdapter, so the wrapped BaseAdapter is the one that must be
					// notified.
					if(adapter instanceof HeaderViewListAdapter)
					{	
						((BaseAdapter) ((HeaderViewListAdapter) adapter)
								.getWrappedAdapter()).notifyDataSetChanged();
					}else
					{
						Logger.debug("nodifyListShowView", "nodifyListShowView方法下面的BaseAdapter");
						
						((BaseAdapter) adapter).notifyDataSetChanged();
					}
				}	
			} 
			else if (v instanceof ActionBar)
			{
				Logger.debug("nodifyListShowView", "nodifyListShowView方法下面的ActionBar");
				
				// Install states are refreshed before the AppBean is read, so the bar shows the
				// current state.
				InstallHelper.updateInstallState(context);

				AppBean appbean = AppBeanRegistry.getAppBean(((ViewTag) v.getTag()).getUrl());
				if (null != appbean)
				{
					((ActionBar) v).bindAppInfo(appbean);
				}
			}
			else if (v instanceof BannerView)
			{
				Logger.debug("nodifyListShowView", "nodifyListShowView方法下面的BannerView");
				
				BannerView viewitem = (BannerView) v;

				InstallHelper.updateInstallState(context);
				AppBean appbean = AppBeanRegistry.getAppBean(((ViewTag) v.getTag()).getUrl());
				
				if(appbean != null)
				{
					viewitem.setState(appbean);
				}
			}
		}
	}

	/**
	 * 清除界面显示View
	 * @param v  View实例
	 */
	public void unregisterView(View v)
	{
		observedViews.remove(v);
	}
	
	/**
	 * Progress ticks touch only progress bars whose tag url equals url, not whole lists. For
	 * example, url "x" with 40 sets 40 on every bar tagged "x".
	 */
	private void updateProgress(String url,int progress)
	{
		for (View view : observedViews) 
		{
			String viewurl = ((ViewTag)view.getTag()).getUrl();
			if(view instanceof DownloadProgressBar && viewurl.equals(url))
			{
				((DownloadProgressBar) view).setProgress(progress);
			}
			else if(view instanceof CustomProgressBar && viewurl.equals(url))
			{
				((CustomProgressBar)view).setProgress(progress);
			}
		}
	}

	/*
	 * 以下是下载消息传递，共分七种
	 */
	public void onTaskAdded(String url, boolean isWaiting) 
	{
		// The url is recorded even for a waiting task; only a task that is not waiting is marked
		// downloading and added to the download list.
		AppManager.currentUrl = url;
		Logger.info("DownloadReceiver", "onTaskAdded---url"+url);
		final AppBean appBean = AppBeanRegistry.getAppBean(url);
		if (appBean != null && (!isWaiting)) 
		{
			appBean.setAppInstallState(AppStorageConfig.AppStatus.APP_DOWNLOADING);
			AppBeanRegistry.saveAppBean(appBean);

			AppManager.downloading = true;
			Logger.debug("isDownLoading", "onTaskAdded方法中被设为true   真实值为"+AppManager.downloading);
			
			// 保存进度信息
			DownloadListBean.getInstance().addDownloadBean(
					new DownloadBean(appBean));
		}
		this.notifyListShowView();
	}

	public void onTaskCompleted(String url, long size) 
	{
		AppManager.currentUrl = "";
		Logger.debug("DownloadReceiver", "onTaskCompleted---url"+url+"---size"+size);
		DownloadBean downloadBean = DownloadListBean.getInstance().getDownloadBeanByUrl(url);
		// If the bean is already APP_DOWNLOADED_NOT_INSTALL the whole block is skipped, so a
		// repeated completion broadcast neither saves again nor starts a second install. Nothing
		// happens when the url has no download record.
		if (downloadBean != null && downloadBean.getAppBean().getAppInstallState() != AppStorageConfig.AppStatus.APP_DOWNLOADED_NOT_INSTALL) 
		{
			downloadBean.getAppBean().setAppInstallState(AppStorageConfig.AppStatus.APP_DOWNLOADED_NOT_INSTALL);
			downloadBean.getAppBean().setProgress(100);
			DownloadListBean.getInstance().save();
			
			AppManager.downloading = false;
			Logger.debug("isDownLoading", "onTaskCompleted方法中被设为false   真实值为"+AppManager.downloading);
						
			// Views are refreshed before the install starts, so the completed state is on screen
			// first.
			notifyListShowView();
			InstallHelper.installApk(context, url);
			
		}
	}

	public void onTaskProgress(String url, String progress) 
	{
		AppManager.currentUrl = url;
		Logger.debug("DownloadReceiver", "onTaskProgress--->url = "+ url+"----progress"+progress);
		DownloadBean downloadBean = DownloadListBean.getInstance().getDownloadBeanByUrl(url);
		if (downloadBean != null)
		{
			// progress has to be a decimal integer string such as "42"; it is parsed again for the
			// view update below.
			downloadBean.setProgress(Integer.parseInt(progress));
		}
		this.updateProgress(url, Integer.parseInt(progress));
	}

	public void onTaskPause(String url, String progress) 
	{
		Logger.debug("DownloadReceiver", "onTaskPause---url"+url+"---progress"+progress);
		// Cleared before the lookup, so the global flag drops even when the url has no record.
		AppManager.downloading = false; 
		AppManager.currentUrl = "";
		Logger.debug("isDownLoading", "onTaskPause方法中被设为false   真实值为"+AppManager.downloading);
		
		DownloadBean downloadBean = DownloadListBean.getInstance().getDownloadBeanByUrl(url);
		if (downloadBean != null)
		{
			downloadBean.getAppBean().setAppInstallState(AppStorageConfig.AppStatus.APP_DOWNLOAD_PAUSE);
			downloadBean.setProgress(Integer.parseInt(progress));
			DownloadListBean.getInstance().save();
		}
		
		InstallHelper.updateInstallState(context);
		notifyListShowView();
	}

	public void onTaskContinue(String url,boolean isWaiting) 
	{
		Logger.debug("DownloadReceiver", "onTaskContinue---url"+url);
		AppManager.downloading = true;
		AppManager.currentUrl = url;
		
		DownloadBean downloadBean = DownloadListBean.getInstance().getDownloadBeanByUrl(url);
		// Unlike onTaskPause, this changes the state in memory only and does not call
		// DownloadListBean.save().
		AppBean appBean = downloadBean == null ? null : downloadBean.getAppBean();
		
		if (appBean != null) 
		{
			appBean.setAppInstallState(AppStorageConfig.AppStatus.APP_DOWNLOADING);
			InstallHelper.updateInstallState(context);
		}
		notifyListShowView();
	}

	public void onError(String url, int code) 
	{
		Logger.debug("DownloadReceiver", "downloadreceive----onError----url"+url);
		// Only the no-space code gives feedback; any other error code is only logged.
		if (code == DownloadTask.ERROR_NO_SPACE) 
		{
			// 提示存储空间已满
			Toast.makeText(context, "存储空间容量已满", Toast.LENGTH_SHORT).show();
		}
	}

	public void onTaskDelete(String url)
	{
		DownloadBean downloadBean = DownloadListBean.getInstance().getDownloadBeanByUrl(url);

		if(downloadBean != null)
		{
			downloadBean.getAppBean().setAppInstallState(AppStorageConfig.AppStatus.APP_NOT_INSTALLED);
			downloadBean.setProgress(0);
			DownloadListBean.getInstance().removeDownloadBean(downloadBean);
			
			DownloadListBean.getInstance().save();
		}
		
		// The downloading flag is cleared only when the deleted url is the one currently
		// downloading, so deleting a queued task leaves an active download's flag alone.
		if(AppManager.currentUrl.equals(url))
		{
			AppManager.downloading = false;
			Logger.debug("isDownLoading", "onTaskDelete方法中被设为false   真实值为"+AppManager.downloading);
		}
		
		InstallHelper.updateInstallState(context);

		notifyListShowView();
		if (!silent){
			Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
		}
	}

	public void onFileExists(String url)
	{
		AppManager.downloading = false;  
		AppManager.currentUrl = ""; 
		Logger.debug("isDownLoading", "onFileExists方法中被设为false   真实值为"+AppManager.downloading);

		Logger.info("DownloadReceiver", "onFileExists运行了==" + hashCode());

		DownloadBean downloadBean = DownloadListBean.getInstance().getDownloadBeanByUrl(url);
		
		// A completed file with no download record gets one built from the registry's AppBean, so
		// it still shows as downloaded at 100 percent.
		if (downloadBean == null)
		{
			downloadBean = new DownloadBean(AppBeanRegistry.getAppBean(url));
			DownloadListBean.getInstance().addDownloadBean(downloadBean);
		}
		
		downloadBean.getAppBean().setAppInstallState(AppStorageConfig.AppStatus.APP_DOWNLOADED_NOT_INSTALL);
		downloadBean.setProgress(100);

		DownloadListBean.getInstance().save();

		InstallHelper.installApk(context, url);

		notifyListShowView();
	}

	private void handleIntent(Context context, Intent data) 
	{
		if (data == null 
				|| !data.getAction().equals(actionName))
		{
			return;
		}

		// Type codes read here: 6 added, 0 progress, 1 completed, 99 error, 3 paused, 5 continued,
		// 4 deleted; -1 and unknown values do nothing. These are not the command codes
		// DownloadService reads.
		int type = data.getIntExtra("type", -1);

		switch (type) 
		{
		case 6:// 新任务添加
			String fileurl = data.getStringExtra("file_url");
			if (!TextUtils.isEmpty(fileurl)) 
			{
				onTaskAdded(fileurl, data.getBooleanExtra("is_waiting", false));
			}
			break;
		case 0:
			onTaskProgress(data.getStringExtra("file_url"),
					data.getStringExtra("progress_progress"));
			break;
		case 1:
			// 下载完成
			String url = data.getStringExtra("file_url");
			long file_size = data.getLongExtra("file_size", 0);
			if (!TextUtils.isEmpty(url)) 
			{
				onTaskCompleted(url, file_size);
			}
			break;
		case 99:
			String errorUrl = data.getStringExtra("file_url");
			int code = data.getIntExtra("error_code", DownloadTask.ERROR_SERVER);

			// ERROR_FILE_EXISTS goes to onFileExists, which treats the download as completed. When
			// error_code is missing it defaults to ERROR_SERVER.
			if (code == DownloadTask.ERROR_FILE_EXISTS) {
				onFileExists(errorUrl);
			} else {
				onError(errorUrl, code);
			}
			Logger.info("DownloadReceiver", "Types is ERROR CODE is:" + code);
			break;
		case 3:
			onTaskPause(data.getStringExtra("file_url"),
					data.getStringExtra("progress_progress"));
			break;
		case 5:
			onTaskContinue(data.getStringExtra("file_url"),
					data.getBooleanExtra("is_waiting", false));
			break;
		case 4:
			onTaskDelete(data.getStringExtra("file_url"));
			break;
		}
	}
}
