/*
 * A String-to-String map in which add is another name for put. A repeated key keeps the last
 * value.
 */
package com.pn.sdk.utils;

import java.util.HashMap;

/**
 * String pairs handed to new JSONObject(Map).
 */
public class Parameter extends HashMap<String, String> {

    public void add(String key, String value) {
        put(key, value);
    }
}
