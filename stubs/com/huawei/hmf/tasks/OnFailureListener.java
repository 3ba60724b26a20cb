/* Stand-in for the Huawei HMF tasks library (com.huawei.hmf:tasks, not served on Maven Central):
 * called with the exception of a failed Task. */
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
