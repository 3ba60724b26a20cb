/*
 * Builds the argument Bundles that open local HTML pages from the app's assets, with one static
 * builder per page. Most builders pack their inputs into a JSON string stored under "result",
 * which the page reads as Android-to-JS data; keys such as "openBilling" and "type" are set only
 * by some builders. If building the JSON throws, the error is printed and "result" stays an empty
 * string, so the page still receives a value. The permission builder also filters and joins
 * permission names through the private helpers at the end.
 */
package com.pn.sdk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.permissions.baselibrary.runtime.Permission;
import com.pn.sdk.utils.PnLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PnFragmentParamsHelper {

    private static final String TAG = "AlraLor PnFragmentParamsHelper";

    /**
     * This is the only builder with a fixed URL that sends no "result" payload; the main page gets
     * just its URL and the "main" type.
     */
    public static Bundle getMainParams() {
        Bundle params = new Bundle();
        params.putString("url", "file:///android_asset/alralor/ui/assets/html/pages/main.html");
        params.putString("type", "main");
        return params;
    }

    public static Bundle getRequestLoginParams(String type, String provider, String openid,
                                               String extra) {
        String requestDataStr = "";
        JSONObject requestDataJson = new JSONObject();
        try {
            // org.json removes a key whose value is null, so a null provider, openid or extra is
            // simply absent. For example, provider "google", openid "42" and extra null give
            // {"provider":"google","openid":"42"}.
            requestDataJson.put("provider", provider);
            requestDataJson.put("openid", openid);
            requestDataJson.put("extra", extra);
            requestDataStr = requestDataJson.toString();
            PnLog.d(TAG, "getRequestLoginParams params: " + requestDataStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle params = new Bundle();
        params.putString("url", "file:///android_asset/alralor/ui/assets/html/pages/android_provider.html");
        params.putString("result", requestDataStr);// android to js
        params.putBoolean("openBilling", false);
        // The caller's type goes in as its own Bundle key, outside the JSON string.
        params.putString("type", type);
        return params;
    }

    /**
     * Nests the role data one level down: the page gets {"target": target, "request": {srvid,
     * nickname, version, extra}}, with the extra Map turned into a nested JSON object.
     */
    public static Bundle getNavigateParams(String target, String srvid, String nickname,
                                            String version, Map extra) {
        String paramsStr = "";
        JSONObject json = new JSONObject();
        try {
            json.put("srvid", srvid);
            json.put("nickname", nickname); // 角色昵称
            json.put("version", version);
            if (extra != null) {
                // A failure while converting the Map is caught by the broad catch below, like any
                // other, and leaves result empty.
                json.put("extra", new JSONObject(extra)); // 角色的其它属性
            }

            JSONObject result = new JSONObject();
            result.put("target", target);
            result.put("request", json);
            paramsStr = result.toString();
            PnLog.d(TAG, "getNavigateParams，params: " + paramsStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No openBilling key is set here, unlike getServiceParams, which opens the same page.
        Bundle params = new Bundle();
        params.putString("url", "file:///android_asset/alralor/ui/assets/html/pages/navigate.html");
        params.putString("result", paramsStr);
        return params;
    }

    /**
     * Sends the same role fields as getNavigateParams, but flat, with no target wrapper.
     */
    public static Bundle getAppReviewParams(String srvid, String nickname, String version,
                                                                     Map extra) {
        String paramsStr = "";
        JSONObject json = new JSONObject();
        try {
            json.put("srvid", srvid);
            json.put("nickname", nickname); // 角色昵称
            json.put("version", version);
            if (extra != null) {
                json.put("extra", new JSONObject(extra)); // 角色的其它属性
            }
            paramsStr = json.toString();
            PnLog.d(TAG, "getAppReviewParams params: " + paramsStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle params = new Bundle();
        params.putString("url", "file:///android_asset/alralor/ui/assets/html/pages/storereview.html"); // storereview
        params.putString("result", paramsStr);// android to js
        params.putBoolean("openBilling", false);
        return params;
    }

    public static Bundle getServiceParams(String target, String nickname, Map extra) {
        String paramsStr = "";
        JSONObject json = new JSONObject();
        try {
            // The nickname is sent under the key "name", not "nickname" as in the other builders.
            json.put("name", nickname); // 角色昵称
            if (extra != null) {
                json.put("extra", new JSONObject(extra)); // 角色的其它属性
            }

            JSONObject result = new JSONObject();
            result.put("target", target);
            result.put("request", json);
            paramsStr = result.toString();
            PnLog.d(TAG, "getServiceParams，params: " + paramsStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle params = new Bundle();
        params.putString("url", "file:///android_asset/alralor/ui/assets/html/pages/navigate.html");
        params.putString("result", paramsStr);
        params.putBoolean("openBilling", false);
        return params;
    }

    public static Bundle getRequestSmsLoginParams(Intent intent) {
        // A missing "extra" extra gives null, which org.json omits, so the page then receives {}.
        String extra = intent.getStringExtra("extra");

        String requestDataStr = "";
        JSONObject requestDataJson = new JSONObject();
        try {
            requestDataJson.put("extra", extra);
            requestDataStr = requestDataJson.toString();
            PnLog.d(TAG, "getRequestSmsLoginParams params: " + requestDataStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle params = new Bundle();
        params.putString("url", "file:///android_asset/alralor/ui/assets/html/pages/sms.html");
        params.putString("result", requestDataStr);// android to js
        params.putBoolean("openBilling", false);
        return params;
    }

    public static Bundle getRequestEmailLoginParams(Intent intent) {
        // Same shape as the SMS builder; only the page URL differs.
        String extra = intent.getStringExtra("extra");

        String requestDataStr = "";
        JSONObject requestDataJson = new JSONObject();
        try {
            requestDataJson.put("extra", extra);
            requestDataStr = requestDataJson.toString();
            PnLog.d(TAG, "getRequestEmailLoginParams params: " + requestDataStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle params = new Bundle();
        params.putString("url", "file:///android_asset/alralor/ui/assets/html/pages/email.html");
        params.putString("result", requestDataStr);// android to js
        params.putBoolean("openBilling", false);
        return params;
    }

    public static Bundle getRequestPermissionParams(Intent intent) {
        // The intent must carry a "permissionsName" array; isNecessary defaults to false when
        // absent.
        String[] permissionsName = intent.getStringArrayExtra("permissionsName");
        boolean isNecessary = intent.getBooleanExtra("isNecessary", false);

        // The filtered array feeds all three fields, so names, texts and keys all come from the
        // same list.
        String[] permissionsNameNew = parsePermissionsName(permissionsName);
        String requestDataStr = "";
        JSONObject requestDataJson = new JSONObject();
        try {
            // Example: a filtered array {android.permission.CAMERA,
            // android.permission.RECORD_AUDIO} becomes permissionsName
            // "android.permission.CAMERA,android.permission.RECORD_AUDIO"; the text and key fields
            // are joined with commas the same way.
            requestDataJson.put("permissionsName", arrysToString(permissionsNameNew));
            requestDataJson.put("permissionsText", getPermissionsText(permissionsNameNew));
            requestDataJson.put("permissionsKey", getPermissionsKey(permissionsNameNew));
            requestDataJson.put("isNecessary", isNecessary);
            requestDataStr = requestDataJson.toString();
            PnLog.d(TAG, "getRequestPermissionParams, params: " + requestDataStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle params = new Bundle();
        params.putString("url", "file:///android_asset/alralor/ui/assets/html/pages/permission.html");
        params.putString("result", requestDataStr);// android to js
        params.putBoolean("openBilling", false);
        return params;
    }

    /**
     * Takes any URL unchanged and adds no result payload.
     */
    public static Bundle getOpenUrlParams(String url) {
        Bundle params = new Bundle();
        params.putString("url", url);
        return params;
    }

    public static Bundle getPaymentParmas(String product, String srvid, String nonce, Map extra) {
        String paramsStr = "";
        JSONObject json = new JSONObject();
        try {
            json.put("product", product);
            json.put("srvid", srvid);
            json.put("nonce", nonce);
            // paytype is chosen at call time: "huawei" when HuaweiHelper reports HarmonyOS,
            // otherwise "google".
            if (HuaweiHelper.isHarmonyOS()) {
                json.put("paytype", "huawei");
            } else {
                json.put("paytype", "google");
            }
            if (extra != null) {
                json.put("extra", new JSONObject(extra)); // 角色的其它属性
            }
            paramsStr = json.toString();
            PnLog.d(TAG, "支付参数: " + paramsStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle params = new Bundle();
        params.putString("url", "file:///android_asset/alralor/ui/assets/html/pages/delivery.html");
        params.putString("result", paramsStr);
        return params;
    }

    /**
     * 去除重复权限
     */
    private static String[] parsePermissionsName(String[] permissionsNameOld) {
        // 打印旧权限
        for (int i=0; i<permissionsNameOld.length; i++) {
            PnLog.d(TAG, "before权限名称" +i+"："+permissionsNameOld[i]);
        }
        // 替换旧权限
        ArrayList<String> permissionsNameList=new ArrayList<String>();
        // Copies the entries into a list so they can be removed without touching the input array.
        if(permissionsNameOld.length>0){
            for(int i=0;i<permissionsNameOld.length;i++){
                permissionsNameList.add(permissionsNameOld[i]);
            }
        }
        // The only change made is dropping READ_EXTERNAL_STORAGE when WRITE_EXTERNAL_STORAGE is
        // present; other repeated names stay. The loop reads the original array but uses the list
        // size as its bound; the list only shrinks from the array's length, so i stays in range.
        // Example: with {READ, WRITE}, WRITE matches at i=1, READ is removed, the list becomes
        // {WRITE} and the loop ends.
        for (int i=0; i<permissionsNameList.size(); i++) {
            if (TextUtils.equals(permissionsNameOld[i], "android.permission.WRITE_EXTERNAL_STORAGE")) {
                permissionsNameList.remove("android.permission.READ_EXTERNAL_STORAGE");
            }
        }
        String[] permissionsNameNew = permissionsNameList.toArray(new String[permissionsNameList.size()]);
        // 打印新权限
        for (int i=0; i<permissionsNameNew.length; i++) {
            PnLog.d(TAG, "after权限名称" +i+"："+permissionsNameNew[i]);
        }
        return permissionsNameNew;
    }

    /**
     * 字符串数组转中文字符串
     */
    private static String getPermissionsText(String[] permissionName){
        // Permission.showTextKey maps the names to display texts, which are then joined with
        // commas.
        List<String> list = Permission.showTextKey(permissionName);
        String permissionsText = listToString(list);
        PnLog.d(TAG, "permissionsText: " + permissionsText);
        return permissionsText;
    }

    private static String getPermissionsKey(String[] permissionName){
        // transformTextKey takes a two-dimensional array, so the names are wrapped as its single
        // row.
        String[][] permissionKeys = new String[][]{permissionName};
        List<String> permissionKeysList = Permission.transformTextKey(permissionKeys);
        String permissionsKey = listToString(permissionKeysList);
        PnLog.d(TAG, "permissionsKey: " + permissionsKey);
        return permissionsKey;
    }



    /**
     * Joins with commas and no trailing separator, e.g. {"a","b"} gives "a,b"; null gives the text
     * "null" and an empty array gives "". The loop has no condition because it returns on reaching
     * lastIndex.
     */
    private static String arrysToString(String[] arrs) {
        if(null == arrs) {
            return "null";
        }
        int lastIndex = arrs.length - 1;
        if(lastIndex == -1){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; ; i++) {
            sb.append(arrs[i]);
            if (i == lastIndex) {
                return sb.toString();
            }
            sb.append(",");
        }
    }

    /**
     * Same join rules as arrysToString, applied to a List.
     */
    private static String listToString(List<String> arrs) {
        if(null == arrs) {
            return "null";
        }
        int lastIndex = arrs.size() - 1;
        if(lastIndex == -1){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; ; i++) {
            sb.append(arrs.get(i));
            if (i == lastIndex) {
                return sb.toString();
            }
            sb.append(",");
        }
    }
}
