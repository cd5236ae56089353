/*
 * Runs a ServiceRequest through BusinessProcess. Once the reply is parsed as a JSON object, it is
 * passed to the request's own handleResponse with the same Handler, and progress and errors reach
 * that Handler through BusinessProcess's callback wrappers.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferWallGateway {

    public static void send(final Context context, final ServiceRequest request, final Handler handler) {

        // No request tags are passed, so the map stays empty.
        HashMap<String, String> requestTagMap = new HashMap<String, String>();
        BusinessProcess businessProcess = new BusinessProcess(false, false, "OfferWall", context, handler);
        businessProcess.execute(requestTagMap, new BusinessProcess.JsonObjectHandler(new BusinessProcess.HandlerProgressCallback(handler),
                new BusinessProcess.HandlerErrorCallback(handler)) {
            @Override
            public void onJsonObject(JSONObject jsonData) throws BusinessProcess.ResponseException, JSONException {
            	Logger.debug("RequestAppListGateway", "parseComplexData执行了");
                request.handleResponse(jsonData, handler);
            }

        }, request);
    }

}
