/* Stand-in for the Aliyun phone-number authentication SDK (com.mobile.auth.gatewayauth, not served on Maven Central): the auth page's look. The values are kept by name (two-value setters keep an array). */
package com.mobile.auth.gatewayauth;

import java.util.HashMap;
import java.util.Map;

public class AuthUIConfig {

    /**
     * Only kept: this stub draws no auth page from these values, unlike the SDK, whose auth page
     * takes its look from them.
     */
    final Map<String, Object> values;

    private AuthUIConfig(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();

        private Builder set(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder setAppPrivacyColor(int first, int second) {
            return set("appPrivacyColor", new int[]{first, second});
        }

        public Builder setPrivacyState(boolean value) {
            return set("privacyState", value);
        }

        public Builder setPrivacyBefore(String value) {
            return set("privacyBefore", value);
        }

        public Builder setCheckboxHidden(boolean value) {
            return set("checkboxHidden", value);
        }

        public Builder setStatusBarColor(int value) {
            return set("statusBarColor", value);
        }

        public Builder setStatusBarUIFlag(int value) {
            return set("statusBarUIFlag", value);
        }

        public Builder setLightColor(boolean value) {
            return set("lightColor", value);
        }

        public Builder setNavHidden(boolean value) {
            return set("navHidden", value);
        }

        public Builder setNavColor(int value) {
            return set("navColor", value);
        }

        public Builder setStatusBarHidden(boolean value) {
            return set("statusBarHidden", value);
        }

        public Builder setAuthPageActIn(String first, String second) {
            return set("authPageActIn", new String[]{first, second});
        }

        public Builder setAuthPageActOut(String first, String second) {
            return set("authPageActOut", new String[]{first, second});
        }

        public Builder setSloganTextColor(int value) {
            return set("sloganTextColor", value);
        }

        public Builder setLogBtnText(String value) {
            return set("logBtnText", value);
        }

        public Builder setLogBtnTextColor(int value) {
            return set("logBtnTextColor", value);
        }

        public Builder setLogBtnBackgroundPath(String value) {
            return set("logBtnBackgroundPath", value);
        }

        public Builder setSwitchAccText(String value) {
            return set("switchAccText", value);
        }

        public Builder setVendorPrivacyPrefix(String value) {
            return set("vendorPrivacyPrefix", value);
        }

        public Builder setVendorPrivacySuffix(String value) {
            return set("vendorPrivacySuffix", value);
        }

        public Builder setScreenOrientation(int value) {
            return set("screenOrientation", value);
        }

        public Builder setSloganTextSize(int value) {
            return set("sloganTextSize", value);
        }

        public Builder setNumFieldOffsetY(int value) {
            return set("numFieldOffsetY", value);
        }

        public Builder setSloganOffsetY(int value) {
            return set("sloganOffsetY", value);
        }

        public Builder setNumberSize(int value) {
            return set("numberSize", value);
        }

        public Builder setLogBtnOffsetY(int value) {
            return set("logBtnOffsetY", value);
        }

        public Builder setLogBtnWidth(int value) {
            return set("logBtnWidth", value);
        }

        public Builder setSwitchOffsetY_B(int value) {
            return set("switchOffsetY_B", value);
        }

        public Builder setPrivacyOffsetY_B(int value) {
            return set("privacyOffsetY_B", value);
        }

        public AuthUIConfig create() {
            return new AuthUIConfig(new HashMap<>(values));
        }
    }
}
