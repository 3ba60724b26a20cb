/*
 * Reads Java properties files from the application's assets through PnApplication.mPnApplication
 * and answers key lookups, returning an empty string whenever it cannot supply a value. Each
 * constructor loads once and keeps the result in a final field. The single-file load yields null
 * on a read error, and getProperty then returns "" for every key. The multi-file load merges the
 * files into one Properties, where a later file overrides the same key from an earlier one and a
 * file that fails to open is skipped.
 */
package com.pn.sdk.utils;

import android.text.TextUtils;

import com.pn.sdk.application.PnApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesLoader {
    private final String TAG = "AlraLor PropertiesLoader";

    private final Properties properties;

    public PropertiesLoader(String fileName) {
        PnLog.i(TAG, "loadProperties only one");
        this.properties = loadProperties(fileName);
    }

    public PropertiesLoader(String... filesName) {
        PnLog.d(TAG, "loadProperties");
        this.properties = loadProperties(filesName);
    }

    /**
     * Returns "" for an empty key, a failed load or an absent key, so callers cannot tell these
     * cases apart from a key whose value is empty.
     */
    public String getProperty(String key) {
        if (TextUtils.isEmpty(key)) {
            PnLog.w(TAG, "必须传入key值");
            return "";
        }
        if (this.properties == null) {
            PnLog.w(TAG, "sdk配置文件获取失败！");
            return "";
        }
        if (this.properties.containsKey(key)) {
            return this.properties.getProperty(key);
        }
        PnLog.e(TAG, "sdk配置文件中缺少：" + key + "配置");
        return "";
    }

    /**
     * Because getProperty turns every failure into "", defaultValue is also returned when the key
     * exists but is empty; for example, a line reading key= gives defaultValue.
     */
    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        if (TextUtils.isEmpty(value)) {
            PnLog.d(TAG, "get " + key + " isEmpty , return defaultValue");
            return defaultValue;
        }
        return value;
    }

    private Properties loadProperties(String fileName) {
        PnLog.i(TAG, "loadProperties only file");
        Properties prop = new Properties();

        // 从 assets 读取属性文件
        try (InputStream in = PnApplication.mPnApplication.getAssets().open(fileName)) {
            prop.load(in);     ///加载属性列表
            return prop;
        } catch (IOException e) {
            PnLog.d(TAG, e.toString());
            e.printStackTrace();
            return null;
        }
    }

    private Properties loadProperties(String... filesName) {
        PnLog.i(TAG, "loadProperties files");

        Properties prop = new Properties();

        // Files load into the same table in argument order, so if files a and b both define k, the
        // value from b wins.
        for (String fileName : filesName) {
            PnLog.d(TAG, "资源配置名称: " + fileName);
            InputStream in = null;

            try {
                // 从 assets 读取属性文件
                in = PnApplication.mPnApplication.getAssets().open(fileName);
                prop.load(in);     ///加载属性列表
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return prop;
    }
}
