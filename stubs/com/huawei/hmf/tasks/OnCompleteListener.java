/* Stand-in for the Huawei HMF tasks library (com.huawei.hmf:tasks, not served on Maven Central):
 * called with a Task once it has either succeeded or failed. */
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
