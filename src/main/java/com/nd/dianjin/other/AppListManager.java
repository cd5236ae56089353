/*
 * Coordinates paging and refreshing of three app lists over one AppListRequest held in a static
 * field and reused between calls. loadAppList queues a listener and sends a page only when its
 * start differs from the last start recorded for that list type. refreshAppList empties the queue
 * and asks for the first page again, cancelling a page request still in flight. requestState and
 * the listener queue are shared by both paths, so the next response handled is passed to every
 * queued listener, and then the queue is emptied.
 */
package com.nd.dianjin.other;

import android.content.Context;

import com.nd.dianjin.DianJinPlatform;

import com.nd.dianjin.webservice.WebServiceListener;

import java.util.ArrayList;
import java.util.List;

public class AppListManager {
	/**
	 * Last start sent per list type. The negative initial values differ from a start of 0, so the
	 * first page of each list is sent. A failed response resets the type to -1, so the same start
	 * can be asked for again.
	 */
	public static int lastSoftwareStart = -2;
	public static int lastGameStart = -3;
	public static int lastAllStart = -1;
	// 0: idle, 1: refreshing, 2: requesting a page
	private static int requestState = 0;
	private static List<WebServiceListener> pendingListeners = new ArrayList<WebServiceListener>();
	private static AppListRequest request;
	public static <T> void loadAppList(Context context, int start, int len, int listType, WebServiceListener<T> listener){
		// The listener is queued even when no request is sent, and it then receives the next
		// response either callback handles, unless a refresh clears the queue first.
		pendingListeners.add(listener);
		// For a listType matching none of the three types, status stays 0, so a start of 0 sends
		// nothing.
		int status = 0;
		if(listType == DianJinPlatform.REQUEST_SOFTWARE){
			status = lastSoftwareStart;
		}else if(listType == DianJinPlatform.REQUEST_GAME){
			status = lastGameStart;
		}else if(listType == DianJinPlatform.REQUEST_ALLAPP){
			status = lastAllStart;
		}
			
		if(status != start){
			doRequest(context, start, len, listType, pendingListeners);
		}
		
	}
	public static <T> void refreshAppList(final Context context, int len, int listType, WebServiceListener<T> listener){
		// Clearing first drops the listeners of any earlier page or refresh, and they are not
		// called.
		pendingListeners.clear();
		pendingListeners.add(listener);
		doRefresh(context, len, listType);
	}
	private static <T> void doRefresh(final Context context, int len, final int listType){
		if(request == null){
			request = new AppListRequest(context);
		}else{
			// A refresh already in flight is not repeated, and its response goes to the listener
			// refreshAppList just queued.
			if(requestState == 1){
				return;
			}else if (requestState == 2){
				// The page request is marked cancelled and replaced, so its doRequest callback
				// returns without touching the state or the queue.
				request.cancel();
				request = new AppListRequest(context);
			}
		}
		requestState = 1;
		request.setAct((short) 2002);
        request.setEncryption((byte) 2);
        request.setStart(0);
        request.setRefreshing(true);
        request.setLen(len);
        request.setListType(listType);
        if(listType == DianJinPlatform.REQUEST_SOFTWARE){
			lastSoftwareStart = 0;
		}else if(listType == DianJinPlatform.REQUEST_GAME){
			lastGameStart = 0;
		}else if(listType == DianJinPlatform.REQUEST_ALLAPP){
			lastAllStart = 0;
		}
        RequestHelper helper = new RequestHelper();
        Logger.debug("refresh", "RequestAppListGateway中的refresh方法");
        helper.request(context, request, new WebServiceListener<T>() {

			@Override
			public void onResponse(int responseCode, T response) {
				Logger.debug("RequestAppListGateway", "refresh有返回值了++responsecode="+responseCode);
				requestState = 0;
				Logger.debug("RequestAppListGateway", "responsecode---"+responseCode+"tttt="+response);
				if(responseCode != 0){
					if(listType == DianJinPlatform.REQUEST_SOFTWARE){
						lastSoftwareStart = -1;
					}else if(listType == DianJinPlatform.REQUEST_GAME){
						lastGameStart = -1;
					}else if(listType == DianJinPlatform.REQUEST_ALLAPP){
						lastAllStart = -1;
					}
					
				}
				for(int i = 0; i < pendingListeners.size(); i++){
					pendingListeners.get(i).onResponse(responseCode, response);
				}
				pendingListeners.clear();
				
			}
		});
	}
	private static <T> void doRequest(final Context context, int start, int len, final int listType, final List<WebServiceListener> listeners){
		if(request == null){
			request = new AppListRequest(context);
		}else if(requestState == 1 ||requestState == 2 ){
			return;
		}
		Logger.debug("RequestAppListGateway", "request方法");
		requestState = 2;
		request.setAct((short) 2002);
        request.setEncryption((byte) 2);
        request.setStart(start);
        request.setLen(len);
        request.setListType(listType);
        if(listType == DianJinPlatform.REQUEST_SOFTWARE){
			lastSoftwareStart = start;
		}else if(listType == DianJinPlatform.REQUEST_GAME){
			lastGameStart = start;
		}else if(listType == DianJinPlatform.REQUEST_ALLAPP){
			lastAllStart = start;
		}
        RequestHelper helper = new RequestHelper();
        // A refresh can replace the request field before this callback runs, so the cancel check
        // reads this captured instance instead.
        final AppListRequest sent = request;
        helper.request(context, request, new WebServiceListener<T>() {

			@Override
			public void onResponse(int responseCode, T response) {
				// A refresh cancelled this request and took over the state and the queue.
				if (sent.isCancelled()) {
					return;
				}
				requestState = 0;
				Logger.debug("RequestAppListGateway", "request方法取到返回值了++responsecode="+responseCode);
				if(responseCode != 0){
					if(listType == DianJinPlatform.REQUEST_SOFTWARE){
						lastSoftwareStart = -1;
					}else if(listType == DianJinPlatform.REQUEST_GAME){
						lastGameStart = -1;
					}else if(listType == DianJinPlatform.REQUEST_ALLAPP){
						lastAllStart = -1;
					}
					
				}
				for(int i = 0; i < listeners.size(); i++){
					listeners.get(i).onResponse(responseCode, response);
				}
				listeners.clear();
			}
		});
        
	}
}
