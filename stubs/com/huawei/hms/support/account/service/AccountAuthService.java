/* Stand-in for com.huawei.hms.support.account.service.AccountAuthService of the HMS Account SDK
 * (not served on Maven Central): one app's Huawei ID sign-in, from AccountAuthManager.getService. */
package com.huawei.hms.support.account.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.account.result.AuthAccount;

public interface AccountAuthService {
    Intent getSignInIntent();

    Task<AuthAccount> silentSignIn();

    Task<Void> signOut();

    Task<Void> cancelAuthorization();
}
