/* Stand-in for com.huawei.hms.iap.entity.IsSandboxActivatedReq of the HMS IAP SDK (not served on
 * Maven Central): request of isSandboxActivated (no fields are set). */
package com.huawei.hms.iap.entity;

public class IsSandboxActivatedReq {
}
