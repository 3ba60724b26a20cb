/* Stand-in for com.huawei.hms.iap.entity.IsSandboxActivatedResult of the HMS IAP SDK (not served
 * on Maven Central): answer of isSandboxActivated (the SDK reads no fields). */
package com.huawei.hms.iap.entity;

/**
 * Empty, while the SDK's result has fields such as isSandboxUser.
 */
public class IsSandboxActivatedResult {
}
