/* Stand-in for the Tencent QQ Open SDK (com.tencent.tauth, not served on Maven Central): a failed QQ request. */
package com.tencent.tauth;

public class UiError {
    public final int errorCode;
    /**
     * The SDK's UiError also carries errorDetail, which this stub lacks.
     */
    public final String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
