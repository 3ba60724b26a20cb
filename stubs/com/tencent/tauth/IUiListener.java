/* Stand-in for the Tencent QQ Open SDK (com.tencent.tauth, not served on Maven Central): the result of a QQ request. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
