/* Stand-in for TapDB (com.tds.tapdb.sdk, TapSDK analytics, not served on Maven Central): instead of reporting to the TapDB servers it keeps what it is given (host, app, current user, name, level, server) in public fields. */
package com.tds.tapdb.sdk;

import android.content.Context;

public class TapDB {
    public static String host;
    public static String clientId;
    public static String channel;
    public static String gameVersion;
    public static String user;
    public static String name;
    public static int level;
    public static String server;

    public static void setHost(String host) {
        TapDB.host = host;
    }

    public static void init(Context context, String clientId, String channel, String gameVersion) {
        TapDB.clientId = clientId;
        TapDB.channel = channel;
        TapDB.gameVersion = gameVersion;
    }

    public static void setUser(String userId) {
        user = userId;
    }

    public static void setName(String name) {
        TapDB.name = name;
    }

    public static void setLevel(int level) {
        TapDB.level = level;
    }

    public static void setServer(String server) {
        TapDB.server = server;
    }

    /**
     * Signs the user out: the user and everything set for them are dropped.
     */
    public static void clearUser() {
        user = null;
        name = null;
        level = 0;
        server = null;
    }
}
