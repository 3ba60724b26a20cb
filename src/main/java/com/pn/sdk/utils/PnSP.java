/*
 * Keeps one private SharedPreferences file, opened once and held in a static field, as a key-value
 * store for the SDK's settings. init opens the file from a Context, and put, getUniversal and
 * remove fall back to opening it through PnApplication.mPnApplication when init has not run. put
 * picks a typed setter from the value's runtime class and writes synchronously with commit. get
 * and getUniversal read a key back by trying each typed getter in turn, because the stored type is
 * not recorded anywhere. The KEY_ constants name the keys that callers pass.
 */
package com.pn.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pn.sdk.application.PnApplication;

import org.json.JSONObject;

public class PnSP {
    /**
     * Shared by every static method; it is null until init or the first fallback in put,
     * getUniversal or remove opens the file.
     */
    private static SharedPreferences sharedPreferences;
    private static final String TAG = "AlraLor PnSP";
    /**
     * Every open path uses this name with MODE_PRIVATE, so all methods see the same data.
     */
    private static final String FILE_NAME = "pn_shared";
    /**
     * 用户登录方式
     */
    public static final String KEY_LOGIN_TYPE = "loginType";
    /**
     * 传进的语言ID
     */
    public static final String KEY_LANG_ID = "langid";
    /**
     * 渠道码
     */
    public static final String KEY_CHNNEL = "channel";
    /**
     * OAID
     */
    public static final String KEY_OAID = "oaid";
    /**
     * 初始化SDK的APPID
     */
    public static final String KEY_APPID = "appid";
    /**
     * 初始化SDK的APPKEY
     */
    public static final String KEY_APPKEY = "appkey";
    /**
     * 后台返回的设备ID
     */
    public static final String KEY_DEVICE_ID = "deviceId";

    /**
     * tapDB SDK 生成的设备ID
     */
    public static final String KEY_TAPDB_DEVICE_ID = "tapdbDeviceId";

    /**
     * 后台返回的JWT
     */
    public static final String KEY_JWT = "jwt";
    /**
     * OneToken返回值
     */
    public static final String KEY_ONE_TOKEN = "oneToken";
    /**
     * 接口请求的翻译字段
     */
    public static final String KEY_TRANSLATES_CONTENT = "translateContent";

    public static final String KEY_HASH_KEY = "hashkey";

    public static final String KEY_PRIVATE_PRODUCT_FLAG = "privateProductIdFlag";
    /**
     * 服务器返回的配置信息
     */
    public static final String KEY_SERVER_CONFIG = "config";
    /**
     * 是否同意协议
     */
    public static final String KEY_TERMS_AGREE = "termsAgree";
    /**
     * 是否是新设备
     */
    public static final String KEY_NEW_DEVICE = "new";
    /**
     * FirebaseToken
     */
    public static final String KEY_FIREBASE_TOKEN = "firebaseToken";
    /**
     * MainClassName
     */
    public static final String KEY_MAIN_CLASS_NAME = "mainClassName";
    /**
     * 禁止自动请求 并记录 被拒绝后自动停止的权限
     */
    public static final String KEY_PROHIBIT_PERMISSIONS = "prohibitPermissions";
    /**
     * 获取被拒绝的权限
     */
    public static final String KEY_DENIED_PERMISSIONS = "deniedPermissions";

    /**
     * 本地配置文件 json 数据
     */
    public static final String KEY_LOCAL_CONFIG_JSON = "localConfigJson";

    /**
     * 初始化Shared Preferences,尽早调用
     */
    public static void init(Context context) {
        // Only the first call opens the file; later calls keep the existing instance, whatever
        // Context they pass.
        if (sharedPreferences == null) {
            PnLog.d(TAG, "初始化sharedPreferences.");
            sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * 存入数据
     *
     * @param key   键
     * @param value 值
     */
    public static void put(String key, Object value) {
        if (sharedPreferences == null) {
            PnLog.e(TAG, "PnSP.put(),重新初始化");
            // Opens the same file through the application object, so put still works without an
            // earlier init.
            sharedPreferences = PnApplication.mPnApplication.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit(); // 引用Editor
        // A null value deletes the key instead of storing it, so a later get returns the caller's
        // default.
        if (value == null) {
            PnLog.d(TAG, "PnSP.put(), value is null, remove key");
            editor.remove(key);
            editor.commit();
            return;
        }

        // A JSONObject is stored as its string form, so reading it back gives a String that
        // callers must parse again.
        if (value != null && value instanceof JSONObject) {
            editor.putString(key, value.toString());
            editor.commit();
            return;
        }

        // 获取值的类型
        String value_class_name = value.getClass().getSimpleName();
        PnLog.d(TAG, "PnSP.put(\"" + key + "\"," + value.toString() + ")  值类型: " + value_class_name);
        if ("String".equals(value_class_name)) {
            editor.putString(key, String.valueOf(value));
        } else if ("Integer".equals(value_class_name)) {
            editor.putInt(key, (Integer) value);
        } else if ("Boolean".equals(value_class_name)) {
            editor.putBoolean(key, (Boolean) value);
        } else if ("Float".equals(value_class_name)) {
            editor.putFloat(key, (Float) value);
        } else if ("Long".equals(value_class_name)) {
            editor.putLong(key, (Long) value);
        } else {
            // 未知类型,尝试转换成String存储
            try {
                PnLog.d(TAG, "未知类型，转换成字符串存储。");
                editor.putString(key, value.toString());
            } catch (Exception e) {
                PnLog.e(TAG, "未知类型，存储失败！");
                e.printStackTrace();
            }
        }
        // commit writes synchronously on the calling thread, and its boolean result is not checked
        // here.
        editor.commit(); // 提交
    }

    /**
     * 读取Shared Preferences中的数据，如果未设置则返回设置的默认值
     *
     * @param key          key 键
     * @param defaultValue key未存在时的默认值 填泛型或 String 或 Integer 或 Long 或Boolean或Float
     * @return Object类型的值(依次尝试按 String、Integer、Long、Boolean、Float 读取)
     */
    public static Object get(String key, Object defaultValue) {
        // Delegates straight to getUniversal, so both methods behave the same.
        return getUniversal(key, defaultValue);
    }

    /**
     * Returns null only when no preferences file could be opened, defaultValue when the key is
     * absent or no typed getter succeeds, and otherwise the stored value boxed as String, Integer,
     * Long, Boolean or Float.
     */
    public static Object getUniversal(String key, Object defaultValue) {
        if (sharedPreferences == null) {
            PnLog.e(TAG, "PnSP重新初始化！");
            if (PnApplication.mPnApplication != null) {
                sharedPreferences = PnApplication.mPnApplication.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            }
        }
        // Reached when init never ran and mPnApplication is also null.
        if (sharedPreferences == null) {
            PnLog.e(TAG, "严重问题，不应该输出该日志，因电池管理内存被回收！sharedPreferences is null!");
            return null;
        }
        // Checking presence first means the typed getters below run only for stored keys, so their
        // fallback arguments are never what gets returned.
        if (!sharedPreferences.contains(key)) {
            PnLog.d(TAG, "PnSP不存在：" + key + ", 返回默认值: " + defaultValue);
            return defaultValue;
        }

        // getString 的第二个参数必须是 String 类型
        // Typed getters throw ClassCastException when the stored type differs, so each type is
        // tried in turn. For example, a stored Long 3000000000 fails getString and getInt, then is
        // returned by getLong.
        try {
            return sharedPreferences.getString(key, String.valueOf(defaultValue));
        } catch (Exception e) {
            PnLog.w(TAG, "sp.getString(" + key + ") has exception" + ",执行getInt(" + key + ")");
        }

        try {
            // The key is present, so the typed default is never returned and defaultValue, of
            // whatever type, is not parsed for it.
            return sharedPreferences.getInt(key, 0);
        } catch (Exception e) {
            PnLog.w(TAG, "sp.getInt(" + key + ") has exception" + ",执行getLong(" + key + ")");
        }

        try {
            return sharedPreferences.getLong(key, 0L);
        } catch (Exception e) {
            PnLog.w(TAG, "sp.getLong(" + key + ") has exception" + ",执行getBoolean(" + key + ")");
        }

        try {
            return sharedPreferences.getBoolean(key, Boolean.valueOf(String.valueOf(defaultValue)));
        } catch (Exception e) {
            PnLog.w(TAG, "sp.getBoolean(" + key + ") has exception" + ",执行getFloat(" + key + ")");
        }

        try {
            return sharedPreferences.getFloat(key, 0f);
        } catch (Exception e) {
            PnLog.w(TAG, "sp.getFloat(" + key + ") has exception" + ",return defaultValue: " + defaultValue);
        }
        PnLog.w(TAG, "sp.get(" + key + ") unkonw type has exception" + ",return defaultValue: " + defaultValue);
        // Reached only when all five getters threw, for example for a key holding a string set.
        return defaultValue;
    }

    /**
     * 删除数据
     *
     * @param key 键
     */
    public static void remove(String key) {
        if (sharedPreferences == null) {
            PnLog.e(TAG, "remove(" + key + ") PnSP重新初始化");
            sharedPreferences = PnApplication.mPnApplication.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        // Removes the key and commits synchronously; removing an absent key leaves the file
        // unchanged.
        sharedPreferences.edit().remove(key).commit();
    }
}
