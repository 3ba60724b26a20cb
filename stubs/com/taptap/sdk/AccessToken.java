/* Stand-in for the TapTap login SDK (com.taptap.sdk, not served on Maven Central): the MAC token a login yields (kid identifies it, mac_key signs requests with it). */
package com.taptap.sdk;

/**
 * Only kid and mac_key are kept; the SDK's token also carries access_token, token_type and
 * mac_algorithm.
 */
public class AccessToken {
    public final String kid;
    public final String mac_key;

    public AccessToken(String kid, String macKey) {
        this.kid = kid;
        this.mac_key = macKey;
    }
}
