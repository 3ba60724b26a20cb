/* Stand-in for the Huawei HMF tasks library (com.huawei.hmf:tasks, not served on Maven Central):
 * called with the result of a successful Task. */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
