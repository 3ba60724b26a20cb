/*
 * Collects the SDK's static helpers around three kinds of shared state. The first is values stored
 * in PnSP by init and by the pages; their getters return "" for missing entries. The second is the
 * parsed config, read through PnConfigParameterUtil. The third is the application object
 * PnApplication.mPnApplication. The device id code creates and stores ids the first time they are
 * needed. getTextTranslate keeps a parsed copy of the stored translations and rebuilds it whenever
 * the stored string changes. The permission helpers can be chained: checkPermissions keeps
 * declared names, excludeNormalPermissions keeps runtime ones, and Permission turns those into
 * labels.
 */
package com.pn.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.pn.sdk.R;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * SDK helpers: stored init values, device and app info, config switches, translations, assets and
 * permissions.
 */
public class PnUtils {
    private static final String TAG = "AlraLor PnUtils";

    /**
     * Request code of the notification permission; 50001 belongs to Api's permission flow.
     */
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 50002;

    /**
     * Time of the last payment, Instagram share or login start, in epoch seconds (3-second throttle).
     */
    public static long lastClick = 0;

    /**
     * Held weakly so a remembered login activity can still be garbage collected after it is
     * destroyed.
     */
    private static WeakReference<Activity> signActivity;
    /**
     * translateRaw is the string that translateJson was parsed from. Together they let
     * getTextTranslate skip parsing again while the stored text is unchanged.
     */
    private static String translateRaw;
    private static JSONObject translateJson;

    public interface IReadFileContent {
        void onReadFileContent(String data);
    }

    // Config switches (assets/alralor/config.json)

    /**
     * Mainland-China build: config "cn" is "true".
     */
    public static boolean isCN() {
        // "true".equals works when the value is empty and is case-sensitive, so "TRUE" or a
        // missing key counts as false.
        return "true".equals(PnConfigParameterUtil.getConfig("cn"));
    }

    /**
     * Whether login provider is enabled: config "providers" is a comma list, e.g. "wechat,atauth".
     */
    public static boolean containProvider(String provider) {
        // The split pattern drops spaces around the commas, so "wechat , atauth" gives [wechat,
        // atauth]. An empty config gives [""], which matches only an empty provider name.
        return Arrays.asList(PnConfigParameterUtil.getConfig("providers").split("\\s*,\\s*")).contains(provider);
    }

    /**
     * Third-party SDK debug logs: config "track_log" is "true".
     */
    public static boolean isPrivateTrackLog() {
        return "true".equals(PnConfigParameterUtil.getConfig("track_log"));
    }

    /**
     * Periodic anti-addiction check: config "antiaddiction" is "true".
     */
    public static boolean isAntiaddiction() {
        return "true".equals(PnConfigParameterUtil.getConfig("antiaddiction"));
    }

    /**
     * Whether the user agreed to the terms (PnSP "termsAgree", a Boolean or the String "true").
     */
    public static boolean termAgreed() {
        // String.valueOf lets a Boolean true and the String "true" pass the same check. The
        // default false becomes "false".
        return "true".equals(String.valueOf(PnSP.get("termsAgree", false)));
    }

    /**
     * Anti-addiction status the pages saved (tempCache "privateAntiAStatus"), "" if none.
     */
    public static String getAAStatus() {
        // tempCache lives only in memory, so after a process restart the status is "" until the
        // pages save it again.
        String status = PnApplication.tempCache.get("privateAntiAStatus");
        return status == null ? "" : status;
    }

    /**
     * Whether the app may show notifications.
     */
    public static boolean fcmEnabled() {
        return NotificationManagerCompat.from(PnApplication.mPnApplication).areNotificationsEnabled();
    }

    public static boolean hasSimCard() {
        TelephonyManager tm = (TelephonyManager) PnApplication.mPnApplication.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as no SIM. Every state other than READY, such as
        // absent, locked or unknown, also gives false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    // Stored values

    public static String getAppId() {
        // These getters return "" until init or the pages have stored the value.
        return String.valueOf(PnSP.get("appid", ""));
    }

    public static String getAppKey() {
        return String.valueOf(PnSP.get("appkey", ""));
    }

    public static String getLanguage() {
        return String.valueOf(PnSP.get("langid", ""));
    }

    /**
     * Channel as stored by init, with the "_syslang" suffix.
     */
    public static String getChannel() {
        return String.valueOf(PnSP.get("channel", ""));
    }

    /**
     * A random UUID made once per install (PnSP "guid").
     */
    public static String getGuid() {
        String guid = String.valueOf(PnSP.get("guid", ""));
        // Created on the first call and stored, so later calls and the fallback in initDeviceId
        // share one value until the app data is cleared.
        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString();
            PnSP.put("guid", guid);
        }
        return guid;
    }

    /**
     * Device id found by initDeviceId (PnSP "tapdbDeviceId").
     */
    public static String getTapdbid() {
        return String.valueOf(PnSP.get("tapdbDeviceId", ""));
    }

    /**
     * Device id the backend returned (PnSP "deviceId").
     */
    public static String getDeviceId() {
        return String.valueOf(PnSP.get("deviceId", ""));
    }

    public static String getOAID() {
        return String.valueOf(PnSP.get("oaid", ""));
    }

    public static String getFirebaseToken() {
        return String.valueOf(PnSP.get("firebaseToken", ""));
    }

    public static String getOneToken() {
        return String.valueOf(PnSP.get("oneToken", ""));
    }

    /**
     * Finds the device id once and stores it as PnSP "tapdbDeviceId": the stored one, else the
     * Android id, else the guid. Calls listener exactly once.
     */
    public static void initDeviceId(Context context, IDeviceIdListener listener) {
        String id = getTapdbid();
        if (TextUtils.isEmpty(id)) {
            // ANDROID_ID can be null or empty, which is why the guid is used as a fallback.
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                id = getGuid();
            }
            // The id is stored only when it was just found, so every later call returns the first
            // id even if ANDROID_ID changes.
            PnSP.put("tapdbDeviceId", id);
        }
        PnLog.d(TAG, "initDeviceId: " + id);
        // The listener is called synchronously, before initDeviceId returns.
        listener.onDeviceId(id);
    }

    // App and device

    public static String getPackageName() {
        return PnApplication.mPnApplication.getPackageName();
    }

    public static String getAppName() {
        // loadLabel resolves the label in the current locale, so the name can change with the
        // system language.
        return PnApplication.mPnApplication.getApplicationInfo().loadLabel(PnApplication.mPnApplication.getPackageManager()).toString();
    }

    private static PackageInfo getPackageInfo(int flags) throws PackageManager.NameNotFoundException {
        return PnApplication.mPnApplication.getPackageManager().getPackageInfo(getPackageName(), flags);
    }

    public static String getVersion() {
        try {
            // versionName can be null, and String.valueOf then returns the text "null", not "".
            return String.valueOf(getPackageInfo(0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static long getVersionCode() {
        try {
            // PackageInfoCompat combines the major and minor version codes into one long on newer
            // Android, and returns the plain versionCode on older releases.
            return PackageInfoCompat.getLongVersionCode(getPackageInfo(0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceInfo() {
        return Build.DEVICE;
    }

    /**
     * Screen resolution, "width*height" in pixels.
     */
    public static String getFbl() {
        DisplayMetrics dm = PnApplication.mPnApplication.getResources().getDisplayMetrics();
        // The two numbers swap with orientation, so a device that reports "1080*2340" upright
        // reports "2340*1080" in landscape.
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * System language code, e.g. "en".
     */
    public static String getSyslang() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Facebook-style key hash: Base64 of the SHA-1 of the signing certificate, "" if unknown.
     */
    public static String getHashKey() {
        try {
            // "SHA" is the JCA name for SHA-1. It gives a 20-byte digest, which encodes to 28
            // Base64 characters.
            MessageDigest md = MessageDigest.getInstance("SHA");
            // Only the first signature is hashed. A missing signature array makes this line throw,
            // and the catch returns "".
            md.update(getPackageInfo(PackageManager.GET_SIGNATURES).signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            PnLog.e(TAG, "getHashKey failed: " + e);
            return "";
        }
    }

    /**
     * @return "wifi", "mobile", "ethernet", ..., "none" without a connection, "" for an unnamed type
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is not connected also counts as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        String type = info.getTypeName();
        return type == null ? "" : type.toLowerCase(Locale.ROOT);
    }

    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty when no SIM operator is known.
        return tm == null ? "" : tm.getSimOperatorName();
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // On Android 11 and later the other package must be visible to this app through
            // manifest queries. Otherwise this reports false even when the package is installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getFileproviderAuthorities() {
        return PnApplication.mPnApplication.getString(R.string.file_provider_authorities);
    }

    /**
     * @return 0 (landscape) or 1 (portrait), as ActivityInfo.SCREEN_ORIENTATION_*
     */
    public static int getScreenOrientation(Context context) {
        // Every value other than landscape, including undefined, is reported as portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    // Assets and JSON

    /**
     * @return the asset as UTF-8 text, "" if it cannot be read
     */
    public static String getAssetsJson(String fileName) {
        try {
            // Any read failure, such as a missing file, becomes "", so callers can test the result
            // with isEmpty.
            return new String(readAsset(fileName), StandardCharsets.UTF_8);
        } catch (Exception e) {
            PnLog.e(TAG, "getAssetsJson(" + fileName + ") failed: " + e);
            return "";
        }
    }

    private static byte[] readAsset(String fileName) throws Exception {
        // try-with-resources closes the asset stream even when reading fails.
        try (InputStream in = PnApplication.mPnApplication.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Reads the asset path for a page. Text types (by ext) come back as text, other media as a
     * data URL ("data:image/png;base64,..."); "" if it cannot be read.
     */
    public static void readAssetFileContent(Activity activity, String path, String ext, IReadFileContent callback) {
        String data = "";
        try {
            byte[] bytes = readAsset(path);
            // ext is an extension without the dot. For example, "png" maps to image/png, giving
            // "data:image/png;base64,…". An unknown extension falls back to
            // application/octet-stream and is encoded the same way.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime == null) {
                mime = "application/octet-stream";
            }
            // Text and JSON come back decoded as UTF-8 for direct use. Everything else is Base64
            // with NO_WRAP, so the data URL has no line breaks.
            if (mime.startsWith("text/") || mime.equals("application/json")) {
                data = new String(bytes, StandardCharsets.UTF_8);
            } else {
                data = "data:" + mime + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            PnLog.e(TAG, "readAssetFileContent(" + path + ") failed: " + e);
        }
        // The callback runs synchronously on the calling thread, and gets "" after any failure.
        callback.onReadFileContent(data);
    }

    public static boolean isJSONObject(String s) {
        try {
            // The string is parsed only to test its shape and the result is discarded, so a caller
            // that then parses the string itself parses it twice.
            new JSONObject(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isJSONArray(String s) {
        try {
            // The same test for an array. A string holding a JSON object returns false here.
            new JSONArray(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Text of key in the translations the pages store (PnSP "translateContent"), or key itself.
     * The parsed JSON is kept until the stored string changes or the cache is cleared.
     */
    public static String getTextTranslate(String key) {
        String raw = String.valueOf(PnSP.get("translateContent", "{}"));
        // The stored string is compared as well as checked for null, so translations the pages
        // store later take effect on the next lookup without calling clearCacheTranslateText.
        if (translateJson == null || !raw.equals(translateRaw)) {
            try {
                translateJson = new JSONObject(raw);
            } catch (Exception e) {
                // Malformed stored text falls back to an empty object, so every lookup returns its
                // own key until valid text is stored.
                translateJson = new JSONObject();
            }
            translateRaw = raw;
        }
        // For example, with {"OK":"Confirm"} stored, key "OK" returns "Confirm" and key "NO"
        // returns "NO".
        return translateJson.optString(key, key);
    }

    public static void clearCacheTranslateText() {
        // translateRaw is left unchanged. The null alone makes the next lookup parse the stored
        // text again.
        translateJson = null;
    }

    // UI, navigation and activities

    /**
     * Opens url in another app (the browser). newTask starts it in a new task.
     */
    public static void startUrlByBrowser(Context context, String url, boolean newTask) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (newTask) {
                // The flag is needed when context is not an Activity, such as the application
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // A missing browser or a malformed URL is only logged. The caller gets no sign of the
            // failure.
            PnLog.e(TAG, "startUrlByBrowser(" + url + ") failed: " + e);
        }
    }

    /**
     * @return the Activity that view belongs to, null if none
     */
    public static Activity getActivityFromView(View view) {
        Context context = view.getContext();
        // A view's context can wrap its Activity, for example in a themed wrapper, so the loop
        // follows the base contexts and stops at the first one that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Hides the close button of fragment for a url containing "disable_close_btn".
     */
    public static void checkCloseBtnStatus(BaseFragment fragment, String url) {
        // This is a substring test, so the marker can appear anywhere in the url, including the
        // query string.
        if (fragment != null && url != null && url.contains("disable_close_btn")) {
            PnLog.d(TAG, "checkCloseBtnStatus: hide close, " + url);
            fragment.setHiddenClose(true);
        }
    }

    /**
     * Back on a page that cannot be closed: asks whether to leave the game (text "ALERT_EXIT_GAME").
     */
    public static void isExitGame(Activity activity) {
        // No dialog is built for an activity that is missing or already finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Cancel has no listener and only closes the dialog. OK ends the whole app.
        new AlertDialog.Builder(activity)
                .setMessage(getTextTranslate("ALERT_EXIT_GAME"))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PnApplication.exitApp();
                    }
                })
                .show();
    }

    /**
     * Leaves the game: finishes every activity and ends the process.
     */
    public static void exit() {
        PnApplication.exitApp();
    }

    /**
     * Remembers the activity that started a login, for finshSignActivity.
     */
    public static void addSignActivity(Activity activity) {
        // Each call replaces the previous reference, so only the latest login activity can be
        // finished.
        signActivity = new WeakReference<>(activity);
    }

    /**
     * Finishes the activity that started the login, on the UI thread.
     */
    public static void finshSignActivity() {
        // activity is null both when addSignActivity was never called and when the reference has
        // been cleared, and in either case the call does nothing.
        final Activity activity = signActivity == null ? null : signActivity.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }

    // Permissions

    /**
     * Asks for POST_NOTIFICATIONS on Android 13+ when it is not granted.
     */
    public static void requestPostNotificationsPermission(Activity activity) {
        // Below Android 13 notifications need no runtime permission, so nothing is requested
        // there. The result goes to activity's onRequestPermissionsResult with
        // REQUEST_CODE_POST_NOTIFICATIONS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_POST_NOTIFICATIONS);
        }
    }

    /**
     * @return those of permissions that AndroidManifest.xml declares
     */
    public static List<String> checkPermissions(Activity activity, String... permissions) {
        List<String> list = new ArrayList<>();
        try {
            // requestedPermissions lists every uses-permission in the final merged manifest, or is
            // null when the manifest has none.
            String[] declared = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            List<String> declaredList = declared == null ? new ArrayList<String>() : Arrays.asList(declared);
            // The input order is kept. For example, (CAMERA, READ_SMS) with only CAMERA declared
            // gives [CAMERA] and logs READ_SMS.
            for (String permission : permissions) {
                if (declaredList.contains(permission)) {
                    list.add(permission);
                } else {
                    PnLog.e(TAG, permission + " is not declared in AndroidManifest.xml");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // getPackageInfo fails before the loop starts, so an empty list is returned.
            PnLog.e(TAG, "checkPermissions failed: " + e);
        }
        return list;
    }

    /**
     * @return the dangerous (runtime) ones of permissions; normal and unknown ones are dropped
     */
    public static List<String> excludeNormalPermissions(List<String> permissions) {
        List<String> list = new ArrayList<>();
        PackageManager pm = PnApplication.mPnApplication.getPackageManager();
        for (String permission : permissions) {
            try {
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                // PROTECTION_MASK_BASE removes flag bits such as development or appop, leaving
                // only the base level to compare with DANGEROUS.
                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                    list.add(permission);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A name the device does not know, such as a permission added in a later Android
                // release, is dropped from the result.
                PnLog.e(TAG, "unknown permission: " + permission);
            }
        }
        return list;
    }
}
