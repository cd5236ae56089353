/*
 * Sends service requests through OfferWallGateway and keeps a session alive around them. Static
 * flags track whether a session request is in flight, whether the session is valid and whether the
 * last session attempt failed, and a shared map holds requests waiting for a session. request()
 * chooses between sending and queuing; each reply reaches a Handler in sendRequest, which routes
 * session replies to handleSessionResponse and others to handleResponse. A reply code of 2
 * invalidates the session, queues that request and asks for a new session. A successful session
 * reply replays the queue in order; a failed one reports to every queued listener.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.nd.dianjin.webservice.WebServiceListener;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 辅助Service请求
 * 
 */
public class RequestHelper {

    /**
     * Counts consecutive 1001 session replies; it belongs to the instance, unlike the static
     * flags.
     */
    private byte retryCount = 0;
    /**
     * Set while a session request is in flight so a second one is not sent.
     */
    private static boolean sessionRequesting = false;
    /**
     * Starts true, so requests go out directly until a reply with code 2 clears it.
     */
    private static boolean sessionValid = true;
    private static boolean sessionFailed = false;

    /**
     * Static and shared by all instances; a LinkedHashMap so the replay keeps arrival order, and a
     * second put with an equal request replaces the earlier listener.
     */
    private static HashMap<ServiceRequest, WebServiceListener<?>> pendingRequests = new LinkedHashMap<ServiceRequest, WebServiceListener<?>>();

    /**
     * Act 2001 is the session request and may have a null listener. Other requests go out at
     * once only when the session is valid or the last session attempt failed; otherwise they are
     * queued.
     */
    public <T> void request(Context context, ServiceRequest serviceRequest,
            WebServiceListener<T> webServiceListener) {

        if (!(serviceRequest.getAct() == 2001
        // 初始化服务请求
                // 标记会话请求失败
                || sessionFailed
                // 标记会话成功
                || sessionValid)) {
            // 请求队列
            Logger.debug("RequestHelper", "conditionalMonitor的else");
            // Waits here until a session reply either replays or fails the queue.
            pendingRequests.put(serviceRequest, webServiceListener);
        } else if (serviceRequest.getAct() == 2001) {
            // 初始化请求 1.生成密钥 2:请求服务
            if (!sessionRequesting) {
                // Reached only when no session request is in flight; a session request arriving
                // while one is in flight is dropped without any reply.
                CipherUtil.generateKey(24);
                sendRequest(context, serviceRequest, webServiceListener);
                sessionRequesting = true;
            }
        } else {
            Logger.debug("threadid", "conditionalMonitor--threadid--->"
                    + Thread.currentThread().getId() + "act="
                    + serviceRequest.getAct());
            // Sent at once because the session is valid or the last session attempt failed.
            sendRequest(context, serviceRequest, webServiceListener);
        }
    }

    private <T> void sendRequest(final Context context,
            final ServiceRequest serviceRequest,
            final WebServiceListener<T> webServiceListener) {
        Logger.debug("threadid", "requestServer--threadid--->"
                + Thread.currentThread().getId() + "act="
                + serviceRequest.getAct());
        /**
         * 请求
         */
        OfferWallGateway.send(context, serviceRequest, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Logger.debug("RequestHelper", "Message的handlemessage方法---msg.what"
                        + msg.what);
                // arg1 carries the request act. arg2 carries the service
                // return code.
                int act = msg.arg1;
                // 请求成功
                if (msg.what == BusinessProcess.MSG_SUCCESS) {
                    // Any success clears the failed flag, so later requests queue again while a
                    // session is missing.
                    sessionFailed = false;
                    if (act == 2001) {
                        // Cleared before handleSessionResponse runs, because a 1001 reply asks for
                        // a new session through request(), which would otherwise drop it.
                        sessionRequesting = false;
                        handleSessionResponse(context, msg, serviceRequest);
                    } else {
                        handleResponse(context, serviceRequest,
                                webServiceListener, msg);
                    }
                } else if (msg.what == BusinessProcess.MSG_ERROR) {
                    Logger.debug("11111", "msg.what == BusinessProcess.CANCELLED");
                    // Reports -2 to the caller. A session request that ends here has no listener
                    // and frees the way for the next one.
                    if (serviceRequest.getAct() == 2001) {
                        sessionRequesting = false;
                    }
                    if (webServiceListener != null) {
                        webServiceListener.onResponse(-2, null);
                    }
                } else {
                    if (webServiceListener != null) {
                        Logger.warning("RequestHelper", "Unknown act");
                        webServiceListener.onResponse(-1, null);
                    }
                    // Marking the session failed lets later requests go out directly instead of
                    // waiting for a session.
                    sessionFailed = true;
                    sessionRequesting = false;
                }
            }
        });
    }

    /**
     * Return codes: 0 stores the session id and replays the queue. 1001 saves a new public key and
     * asks again, up to 5 times in a row. Any other code, or a sixth 1001, reports that code to
     * every queued listener and empties the queue.
     */
    private <T> void handleSessionResponse(Context context, Message msg,
            ServiceRequest serviceRequest) {
        /*
         * msg.arg2 Service返回码, 如果返回码为0, 则缓存会话Id, 其余情况直接返回
         */
        try {
            // Example: with retryCount at 2, a 1001 reply saves the key, asks again and raises the
            // count to 3; a reply of 0 or any other code resets it to 0.
            if (msg.arg2 != 1001 || retryCount >= 5) {
                retryCount = 0;
                if (msg.arg2 == 0) {
                    sessionValid = true;
                    JSONObject json = new JSONObject((String) msg.obj);
                    // 获得sessionId
                    byte[] sessionId = new byte[32];
                    // The id is copied into a fixed 32-byte array; a shorter id leaves the rest
                    // zero, and a longer one makes arraycopy throw into the catch below, which
                    // only logs and replays nothing.
                    String s = json.optString("sessionid");
                    System.arraycopy(s.getBytes(), 0, sessionId, 0,
                            s.getBytes().length);
                    SessionIdRequest.setSessionId(sessionId);
                    // Queued requests are sent again in arrival order, now with the new session
                    // id, and the queue is cleared afterwards.
                    for (Map.Entry<ServiceRequest, WebServiceListener<?>> pair : pendingRequests
                            .entrySet()) {
                        sendRequest(context, pair.getKey(),
                                (WebServiceListener<T>) pair.getValue());
                    }

                    pendingRequests.clear();
                } else {
                    // Marking the attempt failed lets later requests skip the queue.
                    sessionFailed = true;
                    for (Map.Entry<ServiceRequest, WebServiceListener<?>> pair : pendingRequests
                            .entrySet()) {
                        ((WebServiceListener<T>) pair.getValue()).onResponse(
                                msg.arg2, null);
                    }
                    pendingRequests.clear();
                }
            } else {
                // 保存新的公钥
                savePublicKey(context, msg);
                // 重新请求会话Id
                requestSessionId(context);
                retryCount++;
            }
        } catch (Exception e) {
            Logger.error("RequestHelper", "handleSessionIdResponse Exception");
        }
    }

    private <T> void requestSessionId(Context context) {
        SessionIdRequest request = new SessionIdRequest(context);
        // Goes through request() with act 2001 and no listener, so it obeys the
        // one-session-request-at-a-time rule.
        request(context, request, null);
    }

    private void savePublicKey(Context context, Message msg) {
        try {
            JSONObject json = new JSONObject((String) msg.obj);
            SharedPreferences publicKeySP = context.getSharedPreferences(
                    "publickey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = publicKeySP
                    .edit();
            String publickey = json.optString("publickey");
            // Stored under "key" in the "publickey" preferences file.
            editor.putString("key", publickey);
            editor.commit();
        } catch (Exception e) {
            Logger.error("RequestHelper", "savePublicKey JSON Parse Error");
        }

    }

    private <T> void handleResponse(Context context,
            ServiceRequest serviceRequest,
            WebServiceListener<T> webServiceListener, Message msg) {
        // 回调返回码和返回内容
        if (msg.arg2 == 0) {// 0 时
            // 回调解析响应内容
            if (msg.obj == null || msg.obj.equals("")) {
                // An empty or missing body reports code 0 with null data instead of going to
                // dispatchResult.
                webServiceListener.onResponse(0, null);
            } else {
                dispatchResult(msg, webServiceListener);
            }
        }// 返回2表示会话id无效，需要请求新的会话id
        else if (msg.arg2 == 2) {
            // The failed request is queued and a new session asked for; if a session request is
            // already in flight, this one only waits in the queue.
            sessionValid = false;
            // 暂存失败的请求
            pendingRequests.put(serviceRequest, webServiceListener);
            requestSessionId(context);
        } else {
            if (webServiceListener != null) {
                // Other codes go to the caller unchanged with null data.
                webServiceListener.onResponse(msg.arg2, null);
            } else {
                Logger.error("RequestHelper", "Except GET_SESSIONID handle");
            }
        }
    }

    /**
     * 处理各个响应的业务逻辑
     * 
     * @param msg
     * @param webServiceListener
     */
    @SuppressWarnings("unchecked")
    private <T> void dispatchResult(Message msg,
            WebServiceListener<T> webServiceListener) {
        // Switches on the act from arg1; an act not listed here never calls the listener.
        switch (msg.arg1) {
        case 7:
        case 2003:
        case 2004:
            // These acts carry a plain decimal string, so a body of "15" reaches the listener as
            // Integer 15.
            webServiceListener.onResponse(0, (T) Integer.valueOf((String) msg.obj));
            break;
        case 2002:
            // 回调
            webServiceListener.onResponse(0,
                    (T) msg.obj);
            break;
        case 2005:
            // 返回账户余额
            Float balance = null;
            try {
                JSONObject responseJson = new JSONObject((String) msg.obj);
                String balanceStr = responseJson
                        .optString("balance");
                // If the body or its balance field does not parse, the listener still gets code 0
                // with a null balance.
                balance = new Float(balanceStr);
            } catch (Exception e) {
                Logger.error("RequestHelper", "getBalance JSON Parse Error");
            }
            webServiceListener.onResponse(0, (T) balance);
            break;
        case 2006:
            // 返回消费结果
            Integer result = null;
            try {
                JSONObject responseJson = new JSONObject(
                        (String) msg.obj);
                String resultStr = responseJson
                        .optString("action");
                // As with the balance, a body that does not parse still reports code 0 with a null
                // result.
                result = new Integer(resultStr);
            } catch (Exception e) {
                Logger.error("RequestHelper", "Consumption JSON Parse Error");
            }
            webServiceListener.onResponse(0, (T) result);
            break;
        case 2008:
            try {
                JSONObject responseJson = new JSONObject((String) msg.obj);
                // 回调
                webServiceListener.onResponse(0,
                        (T) AppBean.parseDetail(responseJson));
            } catch (JSONException e) {
                // A body that is not valid JSON is only printed; the listener is not called.
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
    }
}
