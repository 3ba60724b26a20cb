/*
 * Reports whether a permission request was granted or not.
 */
package com.pn.sdk.permissions;

public interface IRequestPermissionsListener {
    void onSuccess();

    void onFailed();
}
