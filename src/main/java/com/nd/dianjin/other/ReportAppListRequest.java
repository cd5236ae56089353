/*
 * Scans installed packages when buildBody runs, so the report reflects the device at send time
 * rather than at construction. The package names go into app_list on top of the common JSON, and
 * the result is encrypted with CipherUtil and Base64 encoded.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Act 2009, encryption byte 2. Reports the package names of installed non-system apps.
 */
public class ReportAppListRequest extends ServiceRequest {

    private String tag = "ReportAppListRequest";

    public ReportAppListRequest(Context context) {
        super(context);
        setAct((short) 2009);
        setEncryption((byte) 2);
    }

    @Override
    public byte[] buildBody() throws Exception {
        JSONObject body = buildRequestJson();
        byte[] bodyBytes = buildBody(body);
        bodyBytes = CipherUtil.encrypt(bodyBytes);
        bodyBytes = Base64Util.encode(bodyBytes).getBytes();
        return bodyBytes;
    }

	private ArrayList<String> getUserPackageNames() {
    	ArrayList<String> packageNames = new ArrayList<String>();
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            // A package counts as a user app when its FLAG_SYSTEM bit is clear. Updated system
            // apps keep that bit and are left out.
            int systemFlag = packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM;
            if (systemFlag == 0) {
                packageNames.add(packageInfo.packageName);
            }
        }
        return packageNames;
    }

    private byte[] buildBody(JSONObject body) {
        try {
            // An empty package list still sends an empty app_list array.
            body.put("app_list", new JSONArray(getUserPackageNames()));
            Logger.debug("JSONArray",body.toString());
            return body.toString().getBytes();
        } catch (JSONException e) {
        	Logger.error(tag , e.toString());
            return null;
        }
    }
}
