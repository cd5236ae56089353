/*
 * Sends a request body built by a ServiceRequest to the server at serverUrl through
 * NetworkRequester, then reads and routes the reply. A RequestCallback receives the reply stream
 * and, on a new thread, parseResponse reads a fixed binary head into a ResponseHead and then the
 * body as text, inflating it with gzip when the head's encryption flag is 1. Act 2002 replies with
 * error code 0 are parsed as JSON and given to the caller's ResponseHandler subclass that matches
 * the ResponseType. Most other replies are posted to the UI Handler as MSG_SUCCESS. The
 * constructor writes context and both flags into static fields, so the most recently built
 * instance decides the context for every later request.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessProcess {
	/**
	 * Values for Message.what on the UI handler: MSG_SUCCESS carries a reply, MSG_SHOW_PROGRESS is
	 * posted by HandlerProgressCallback, and MSG_ERROR by HandlerErrorCallback.
	 */
	public static int MSG_SUCCESS = 0;
	public static int MSG_SHOW_PROGRESS = 1;
	public static int MSG_ERROR = 2;
	/** 服务器地址，可改为其他服务器 */
	public static String serverUrl = "http://server.example/index.php/server2";
	
	/**
	 * These flags are static, so every instance sees the values passed to the last constructor
	 * call.
	 */
	private static boolean showProgress;
	private static boolean showErrors;
	
	/**
	 * Static and shared by all instances; when it is non-null, request builds its NetworkRequester
	 * from it, otherwise it uses the no-argument constructor.
	 */
	private static Context context = null;
	private Handler uiHandler = null;
	
	/** Handler that should be implemented by the caller to ensure progress dialog is shown. */
	public interface ProgressCallback {
	    /** Called when the application should show the operation is in progress. */
	    void onShow();
	}
	
	/**
	 * Base for all caller handlers; notifyProgress and notifyCancel need non-null callbacks, and
	 * only isCanceled treats a missing cancelable callback as not canceled.
	 */
	public static abstract class ResponseHandler {
		private ProgressCallback progressCallback;
		private CancelableCallback cancelableCallback;
		
		ResponseHandler(ProgressCallback progressCallback, CancelableCallback cancelableCallback){
			this.progressCallback = progressCallback;
			this.cancelableCallback = cancelableCallback;
		}
		
		public void notifyProgress(){
			progressCallback.onShow();
		}
		
		public void notifyCancel() {
			cancelableCallback.onCancel();
		}
		
		public boolean isCanceled() {
		    if (cancelableCallback != null) {
	            return cancelableCallback.isCanceled();
		    } else {
		        return false;
		    }
		}
	}
	
	/**
	 * Thrown from a handler's onJsonObject or onJsonArray to make RequestCallback report a Server
	 * failure.
	 */
	public static class ResponseException extends Exception{
		
	}
	
	/** Callback to be executed when the loading operation is cancelled. */
	public abstract static class CancelableCallback {
	    /**
	     * When true, RequestCallback.onFailure returns at once and no progress notification is
	     * made.
	     */
	    private boolean canceled = false;

	    public boolean isCanceled() {
	        return canceled;
	    }

	    public abstract void onCancel();    	
	}
	
	public static abstract class JsonObjectHandler extends ResponseHandler{
		public JsonObjectHandler(ProgressCallback progressCallback, CancelableCallback networkListener){
			super(progressCallback, networkListener);
		}
		public abstract void onJsonObject(JSONObject jsonObject) throws ResponseException, JSONException;
	}
	
	public static abstract class JsonArrayHandler extends ResponseHandler{
		public JsonArrayHandler(ProgressCallback progressCallback, CancelableCallback networkListener){
			super(progressCallback, networkListener);
		}
		
		public abstract void onJsonArray(JSONArray jsonArray) throws ResponseException, JSONException;
	}
	
	public static abstract class StreamHandler extends ResponseHandler{
		public StreamHandler(ProgressCallback progressCallback, CancelableCallback networkListener){
			super(progressCallback, networkListener);
		}
		public abstract void onStream(InputStream inputStream);
	}
	
	/**
	 * Picks the handler cast and parse applied to an act 2002 reply with error code 0; the handler
	 * passed in must be the matching subclass, or the cast throws ClassCastException on the worker
	 * thread.
	 */
	public enum ResponseType{
		JSONObject, JSONArray, Raw
	}
	
	/**
	 * Checks preconditions before it stores anything: a context is needed when either flag is set,
	 * and an errorTitle and uiHandler are needed when showErrors is set. For example, (false,
	 * false, null, null, null) is accepted, and later requests then use the no-argument
	 * NetworkRequester.
	 */
	public BusinessProcess(boolean showProgress, boolean showErrors, String errorTitle, Context context,
			Handler uiHandler) {
		this.showProgress = showProgress;
		this.showErrors = showErrors;
		if (showProgress || showErrors) {
			if (context == null)
				throw new RuntimeException("有错误, 上下文不能为空必须定义上下文来显示错误信息或者进度提示");
		}
		
		this.context = context;
		
		if (this.showErrors) {
			if (errorTitle == null) {
				throw new RuntimeException("有错误，必须定义错误信息标题");
			}
			if (uiHandler == null) {
				throw new RuntimeException("有错误，必须定义uiHandler来显示错误信息");
			}
		}
		
		this.uiHandler = uiHandler;
	}
	
	/**
	 * Posts MSG_SHOW_PROGRESS with arg1 set to 500; uiHandler must be non-null.
	 */
	private static void postShowProgress(Handler uiHandler){
		Message msg = Message.obtain();
		msg.what = MSG_SHOW_PROGRESS;
		msg.arg1 = 500;
		uiHandler.sendMessage(msg);
	}
	
	/**
	 * Posts MSG_ERROR with arg1 set to -1; uiHandler must be non-null.
	 */
	private static void postErrorMessage(Handler uiHandler){
		Message msg = Message.obtain();
		msg.what = MSG_ERROR;
		msg.arg1 = -1;
		uiHandler.sendMessage(msg);
	}
	
	public static void sendMessage(Handler uiHandler, Message msg){
		uiHandler.sendMessage(msg);
	}
	/** Progress callback that posts a show-progress message to the UI handler. */
	public static class HandlerProgressCallback implements ProgressCallback {
		Handler uiHandler = null;
		
		public HandlerProgressCallback(Handler uiHandler){
			this.uiHandler = uiHandler;
		}
		
        @Override
        public void onShow(){
        	BusinessProcess.postShowProgress(uiHandler);
        }
	}
	
	/**
	 * Cancelable callback whose onCancel posts MSG_ERROR to the given handler, so a cancel shows
	 * up as an error message on the UI side.
	 */
	public static class HandlerErrorCallback extends CancelableCallback {
	    Handler uiHandler = null;
	    
	    public HandlerErrorCallback(Handler uiHandler){
	        this.uiHandler = uiHandler;
	    }
	    
        @Override
        public void onCancel(){
            BusinessProcess.postErrorMessage(uiHandler);
        }
	}
	/**
	 * Builds a new NetworkRequester for each call and always sends bodyBuilder's body to
	 * serverUrl. It wraps the handler in a RequestCallback that holds this instance's uiHandler,
	 * and returns whatever sendRequest returns.
	 */
	private boolean request(final String uri, final Map<String, String> parameters, ResponseType responseType, final ResponseHandler responseHandler, ServiceRequest bodyBuilder){
		NetworkRequester requester = null;
		if (context != null) {
		    requester = new NetworkRequester(context);
		} else {
		    requester = new NetworkRequester();
		}

		RequestCallback callback = new RequestCallback(responseType, responseHandler, uiHandler);
		return requester.sendRequest(serverUrl, callback, bodyBuilder);
	}
	
	/**
	 * Inner class, so each callback is bound to the BusinessProcess that created it;
	 * NetworkRequester calls onSuccess, onFailure or onCancel.
	 */
	public class RequestCallback implements NetworkRequester.ResponseCallback{
		ResponseHandler responseHandler;
		ResponseType responseType;
		Handler handler;
		
	    RequestCallback(ResponseType responseType, ResponseHandler responseHandler, Handler handler){
	    	this.responseHandler = responseHandler;
	    	this.responseType = responseType;
	    	this.handler = handler;
	    }
	    	
	    /**
	     * Parses on a new thread for each reply, so handler methods and onFailure run off the UI
	     * thread; anything that touches views must go through a Handler.
	     */
	    private void processInBackground(final InputStream stream){
	    	new Thread(new Runnable(){
				@Override
				public void run() {
					ResponseHead responseHead = new ResponseHead();
					final String responseText = parseResponse(stream, responseHead);
					// A head or gzip body that could not be read is a failed reply.
					if (responseText == null) {
						onFailure(NetworkRequester.ErrorType.Server);
						return;
					}
					Logger.info("BusinessProcess", "responseText-->" + responseText);
					Logger.info("BusinessProcess", "responseHead.getResponErrorCode() ="
							+ responseHead.getErrorCode());
					// Act 2002 responses go to the response handler, all others to the UI handler
					if (2002 == responseHead.getAct() && responseHead.getErrorCode() != 1001
							&& responseHead.getErrorCode() != 2) {
						// Only error code 0 reaches the typed handler. For example, act 2002 with
						// code 5 is reported as a Server failure, while code 1001 or 2 skipped
						// this branch and went to the UI handler instead.
						if (responseHead.getErrorCode() == 0) {
							Logger.info("BusinessProcess","另外一条路");
							try {
								switch (responseType) {
								case JSONObject:
									Logger.info("BusinessProcess","responseHead.getResponErrorCode() == DianjinConst.ERROR_NONE");
									((JsonObjectHandler) responseHandler)
											.onJsonObject(new JSONObject(responseText));						
									break;
								case JSONArray:
									((JsonArrayHandler) responseHandler)
											.onJsonArray(new JSONArray(responseText));
									break;
								case Raw:
									((StreamHandler) responseHandler)
											.onStream(stream);
									break;
								default:
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								onFailure(NetworkRequester.ErrorType.Server);
							} catch (ResponseException e) {
								e.printStackTrace();
								onFailure(NetworkRequester.ErrorType.Server);
							}
						} else {
							onFailure(NetworkRequester.ErrorType.Server);
						}
					} else if (handler != null) {
						Logger.info("BusinessProcess", "sendSuccessMessage这条路");
						// Replies that are not act 2002, and act 2002 replies with code 1001 or 2,
						// are posted as MSG_SUCCESS with act in arg1, error code in arg2 and body
						// text in obj. Example: act 2002 with code 1001 gives arg1 2002 and arg2
						// 1001. With no handler, such replies are dropped.
						Message msg = handler.obtainMessage();
						msg.what = BusinessProcess.MSG_SUCCESS;
						msg.arg1 = responseHead.getAct();
						msg.arg2 = responseHead.getErrorCode();
						msg.obj = responseText;
						BusinessProcess.sendMessage(handler, msg);
					}

				}
	    	}).start();
	    }
	    
		@Override
		public void onSuccess(InputStream stream) {
			processInBackground(stream);
		}
		
		/**
		 * The error type is not passed on; unless canceled, the only effect is notifyProgress on
		 * the handler's progress callback.
		 */
		@Override
		public void onFailure(final NetworkRequester.ErrorType error) {
			if (responseHandler.isCanceled()) {
			    return;
			}
			Logger.info("mShowErrors", "mShowErrors运行");
			responseHandler.notifyProgress();
		}
		@Override
		public void onCancel(){
		    Logger.info("11111", "businessprocess里面的cancel");
		    responseHandler.notifyCancel();
		}
	}
	
	private boolean request(String uri, Map<String, String> parameters, JsonObjectHandler jsonObjectHandler, ServiceRequest bodyBuilder){
		return request(uri, parameters, ResponseType.JSONObject, jsonObjectHandler, bodyBuilder);
	}
	/**
	 * Public entry point: always asks for a JSONObject reply, so the handler gets onJsonObject for
	 * a successful act 2002 reply.
	 */
	public boolean execute(Map<String, String> parameters, JsonObjectHandler jsonObjectHandler, ServiceRequest bodyBuilder){
		return request(serverUrl, parameters, jsonObjectHandler, bodyBuilder);
	}
	
	/**
	 * Returns null for a null stream or a head that cannot be read, and the caller treats that as
	 * a failure. The head is read big-endian by DataInputStream. When the header status is 0, the
	 * decimal error code is returned and the body is not read.
	 */
	public static String parseResponse(InputStream message, ResponseHead header) {
		if(message==null){
			return null;
		}
		DataInputStream in = new DataInputStream(message);
		try {
			// 获取绑定认证加密标志 8位
			byte encryption = in.readByte();
			header.setEncryption(encryption);
			// 获取协议版本 16位
			short version = in.readShort();
			header.setVersion(version);
			int act = in.readInt(); // act 32位
			header.setAct(act);
			int errorCode = in.readInt(); // 错误码 32位
			header.setErrorCode(errorCode);
			// The head is 32 bytes: 1 for the encryption flag, 2 for the version, 4 for act and 4
			// for the error code, plus 21 skipped.
			in.skipBytes(21); // 另外的byte忽略
			Logger.info("BusinessProcess", "response act-->" + header.getAct());
			Logger.info("BusinessProcess", "response encryption-->" + header.getEncryption());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (header.getStatus() == 0) {
			return header.getErrorCode() + "";
		}
		BufferedReader reader = null;
		// Flag 1 means the body is gzip-compressed; if the gzip header cannot be read, the stream
		// is closed and null is returned.
		if (header.getEncryption() == 1) {
			GZIPInputStream inputStream = null;
			try {
				inputStream = new GZIPInputStream(message);
			} catch (IOException e) {
				Logger.error("BusinessProcess", "read GZIPInputStream error");
			}
			if (inputStream == null) {
				try {
					message.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			reader = new BufferedReader(new InputStreamReader(inputStream));
		} else {
			reader = new BufferedReader(new InputStreamReader(message));
		}

		StringBuilder buffer = new StringBuilder();
		String line = null;
		// Each line gets a "\n" appended, so the text ends with a newline. A read error returns
		// whatever was read so far, and the stream is closed in every case.
		try {
			// 行数据
			while ((line = reader.readLine()) != null) {
				buffer.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				message.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buffer.toString();
	}
}
