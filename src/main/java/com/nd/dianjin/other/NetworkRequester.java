/*
 * Sends one ServiceRequest as an HTTP POST on a new thread and reports the outcome through a
 * ResponseCallback on the thread that called sendRequest. sendRequest first checks connectivity
 * when it has a ConnectivityManager, then hands a Handler to postRequest. The worker thread builds
 * the body, writes the binary frame, and posts one Message whose arg1 picks the callback: 0 for
 * success with the response stream, 300 for a cancelled AppListRequest, and anything else for
 * failure with an ErrorType.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkRequester {

    /**
     * Only Network is produced in this class, because every failure path maps to it.
     */
    public enum ErrorType {
        Network, Server, Timeout
    }

    public interface ResponseCallback {

        public void onSuccess(InputStream response);

        public void onFailure(ErrorType errorType);
        
        public void onCancel();
    }

    private ConnectivityManager connectivityManager;

    public NetworkRequester(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Without a ConnectivityManager the network check is skipped, and every call goes straight to
     * postRequest.
     */
    public NetworkRequester() {
        connectivityManager = null;
    }

    /**
     * Returns false only when the network check fails, after calling onFailure synchronously. True
     * means the request was started, not that it succeeded.
     */
    public boolean sendRequest(String uri, final ResponseCallback callback, ServiceRequest serviceRequest) {
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info == null || !info.isAvailable()) {
                callback.onFailure(ErrorType.Network);
                return false;
            }
        }
        // new Handler() binds to the calling thread's Looper, so sendRequest needs a thread with a
        // Looper, and the callback runs on that thread.
        postRequest(serviceRequest, uri, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == 0)
                    callback.onSuccess((InputStream) msg.obj);
                else if (msg.arg1 == 300){
                	Logger.debug("11111", "asynchronous里面的cancel");
                	callback.onCancel();
                }
                else
                    callback.onFailure((ErrorType) msg.obj);
            }
        });
        return true;
    }

    private static void postRequest(final ServiceRequest request, final String uri, final Handler handler) {
        new Thread() {
            public void run() {
                Message msg = Message.obtain();
                try {
                    // The body is built on the worker thread, so encryption stays off the caller's
                    // thread. A null body fails at body.length and is reported as a network error.
                    byte[] body = request.buildBody();
                    URL url = new URL(uri);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    // A 30 second limit applies to connecting and to each read.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    // The frame order is fixed: protocol, one encryption byte, act, body
                    // length, session id, head, then body. The length counts the body bytes only.
                    DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                    outputStream.write(ByteUtil.toBytes(request.getProtocol()));
                    outputStream.writeByte(request.getEncryption());
                    outputStream.write(ByteUtil.toBytes(request.getAct()));
                    Logger.debug("length", "length--->" + body.length);
                    Logger.debug("length", "body--->" + body.toString());
                    outputStream.write(ByteUtil.toBytes(body.length));
                    outputStream.write(SessionIdRequest.getSessionId());
                    outputStream.write(request.getHead());
                    outputStream.write(body);
                    Logger.debug("outputStream", "serviceRequest.getVersion()=" + request.getProtocol());
                    Logger.debug("outputStream", "serviceRequest.getEncryptionMethod()=" + request.getEncryption());
                    Logger.debug("outputStream", "ServiceRequest.getSessionId()=" + SessionIdRequest.getSessionId());
                    Logger.debug("outputStream", "serviceRequest.getReserve()=" + request.getHead());
                    outputStream.flush();
                    Logger.debug("outputStream", "serviceRequest.getAct()=" + request.getAct());
                    // getResponseCode completes the exchange, so a send or read failure surfaces
                    // here as an IOException.
                    Logger.debug("res", "conn.getResponseCode()-->" + conn.getResponseCode());
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = conn.getInputStream();
                        msg.arg1 = 0;
                        // The open stream is passed on to onSuccess, which then owns closing it.
                        msg.obj = inputStream;
                        outputStream.close();
                        // Cancellation is checked only after the server answers, so a cancelled
                        // list request still completes its round trip. Its stream is then closed
                        // here and reported as code 300.
                        if(request instanceof AppListRequest){
                        	if(((AppListRequest)request).isCancelled()){
                        		inputStream.close();
                        		msg.arg1 = 300;
                        	}
                        }
                    } else {
                        msg.arg1 = 1;
                        msg.obj = ErrorType.Network;
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    msg.arg1 = 1;
                    msg.obj = ErrorType.Network;
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.arg1 = 1;
                    msg.obj = ErrorType.Network;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

}
