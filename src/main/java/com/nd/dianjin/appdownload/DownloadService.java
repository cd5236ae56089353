/*
 * Runs download commands sent as start intents whose action equals actionName, passing them to the
 * DownloadTaskManager created in onCreate. The integer "type" extra picks the operation: start,
 * pause, resume, delete, add or pause all. Pause, resume and delete need a non-empty url. Adding
 * also needs a plain file name and a url that is not already queued.
 */
package com.nd.dianjin.appdownload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;

import com.nd.dianjin.other.DownloadTaskManager;
import com.nd.dianjin.other.Logger;

public class DownloadService extends Service 
{
	public static String actionName = "com.nd.dianjin.appdownload.DownloadService";
	
	private DownloadTaskManager taskManager;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		Logger.debug("DownloadService", "DownloadService is create..");
		taskManager = new DownloadTaskManager(this);
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returns null, so the service cannot be bound and takes commands only through
		// startService intents.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Logger.debug("DownloadService", "onStartCommand.");
		
		if (intent != null && actionName.equals(intent.getAction()))
		{
			int type = intent.getIntExtra("type", -1); 	
			// Command codes: 2 check active tasks, 3 pause, 4 resume, 5 delete, 6 add, 7 pause
			// all. They differ from the type codes DownloadReceiver reads.
			switch (type)
			{
			case 2:
				Logger.debug("DownloadService", "  --START DOWNLAODTASK--");
				taskManager.checkActive();
				break;
			case 3:
				String pauseUrl = intent.getStringExtra("file_url");
				if (!TextUtils.isEmpty(pauseUrl)) 
				{
					// 暂停下载任务
					taskManager.pauseTask(pauseUrl);
				}
				break;
			case 4:	 
				String continueUrl = intent.getStringExtra("file_url");
				if (!TextUtils.isEmpty(continueUrl)) 
				{
					taskManager.resumeTask(continueUrl);
				}
				break;
			case 5:
				String deleteUrl = intent.getStringExtra("file_url");
				if (!TextUtils.isEmpty(deleteUrl)) 
				{
					taskManager.deleteTask(deleteUrl);
				}
				break;
			case 6:
				String downloadUrl = intent.getStringExtra("file_url");
				Logger.debug("DownloadService", "  --ADD DOWNLAODTASK--");
				String fileName = intent.getStringExtra("file_name");

				Logger.info("DownloadService", "" + taskManager.containsTask(downloadUrl));
				// An empty or missing file_name passes the file name check, because
				// isPlainFileName returns true for it.
				if (!TextUtils.isEmpty(downloadUrl) && isPlainFileName(fileName)
						&& !taskManager.containsTask(downloadUrl))
				{
					taskManager.addTask(downloadUrl, fileName);
				}
				break;
			case 7:
				Logger.debug("DownloadService", "  --STOP DOWNLAODTASK--");
				taskManager.pauseAll();
				break;
			default:
				break;
			}

		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Accepts only a bare file name with no path. "a/b.apk" fails because File.getName gives
	 * "b.apk"; "..", "." and any name containing a backslash also fail.
	 */
	private static boolean isPlainFileName(String name)
	{
		if (TextUtils.isEmpty(name))
		{
			return true;
		}
		return name.equals(new File(name).getName())
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name);
	}
}
