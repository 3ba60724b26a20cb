/*
 * Turns Android permission names into the translation keys of their permission groups, and then
 * into translated labels. showTextKey passes all of its arguments to transformTextKey as one
 * group. transformTextKey sends each name through getGroupKey and keeps only the first key of each
 * group, so the output follows the order in which each group first appears. The labels come from
 * PnUtils.getTextTranslate, which returns the key itself when no translation is stored.
 */
package com.pn.sdk.permissions.baselibrary.runtime;

import android.Manifest;

import com.pn.sdk.utils.PnUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps runtime permissions to the permission groups shown on the permission page. Each group has
 * a translation key; permissions outside these groups are left out.
 */
public class Permission {

    /**
     * 权限名称转为权限组的显示文字（已翻译），按出现顺序，同组只出现一次
     */
    public static List<String> showTextKey(String... permissions) {
        List<String> texts = new ArrayList<>();
        // The varargs array arrives as a single group. For example, (CAMERA, READ_CONTACTS,
        // WRITE_CONTACTS) gives the keys [PERMISSION_CAMERA, PERMISSION_CONTACTS] and therefore
        // two labels.
        for (String key : transformTextKey(permissions)) {
            texts.add(PnUtils.getTextTranslate(key));
        }
        return texts;
    }

    /**
     * 权限名称转为权限组的翻译key，按出现顺序，同组只出现一次
     */
    public static List<String> transformTextKey(String[]... groups) {
        List<String> keys = new ArrayList<>();
        for (String[] group : groups) {
            for (String permission : group) {
                String key = getGroupKey(permission);
                // A null key means the permission belongs to no listed group, so it is skipped.
                // The contains check keeps each group to one entry however many of its permissions
                // are passed in.
                if (key != null && !keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    private static String getGroupKey(String permission) {
        // A switch on a String throws NullPointerException when permission is null, so every name
        // passed in must be non-null.
        switch (permission) {
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                return "PERMISSION_CALENDAR";
            case Manifest.permission.CAMERA:
                return "PERMISSION_CAMERA";
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
            case Manifest.permission.GET_ACCOUNTS:
                return "PERMISSION_CONTACTS";
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                return "PERMISSION_LOCATION";
            case Manifest.permission.RECORD_AUDIO:
                return "PERMISSION_MICROPHONE";
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.READ_PHONE_NUMBERS:
            case Manifest.permission.CALL_PHONE:
            case Manifest.permission.ANSWER_PHONE_CALLS:
            case Manifest.permission.READ_CALL_LOG:
            case Manifest.permission.WRITE_CALL_LOG:
            case Manifest.permission.ADD_VOICEMAIL:
            case Manifest.permission.USE_SIP:
                return "PERMISSION_PHONE";
            case Manifest.permission.BODY_SENSORS:
                return "PERMISSION_SENSORS";
            case Manifest.permission.SEND_SMS:
            case Manifest.permission.RECEIVE_SMS:
            case Manifest.permission.READ_SMS:
            case Manifest.permission.RECEIVE_WAP_PUSH:
            case Manifest.permission.RECEIVE_MMS:
                return "PERMISSION_SMS";
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_MEDIA_IMAGES:
            case Manifest.permission.READ_MEDIA_VIDEO:
            case Manifest.permission.READ_MEDIA_AUDIO:
                return "PERMISSION_STORAGE";
            case Manifest.permission.POST_NOTIFICATIONS:
                return "PERMISSION_NOTIFICATIONS";
            // Every name not listed above gets null and is dropped by transformTextKey, including
            // unlisted and unknown names.
            default:
                return null;
        }
    }
}
