/* Stand-in for the TapTap login SDK (com.taptap.sdk, not served on Maven Central): a login failure. */
package com.taptap.sdk;

public class AccountGlobalError extends Exception {
    public AccountGlobalError(String message) {
        super(message);
    }
}
