/*
 * Runs Huawei account sign-in through a single process-wide instance and reports the outcome to an
 * ILoginListener. Each of the three sign-in methods stores its listener, records a mode string,
 * rebuilds the shared AccountAuthService with its own parameters, and starts sign-in. Interactive
 * sign-in launches the service's intent under one request code, and the host activity must pass
 * its result to onActivityResult, where the mode decides whether the ID token or the authorization
 * code is reported. Silent sign-in reports success straight from its task callback and falls back
 * to the interactive intent on an ApiException. signOut and cancelAuthorization act on whichever
 * service was built last and only log the outcome.
 */
package com.pn.sdk.huawei;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

/**
 * 华为账号登录接入
 */
public class HuaweiLoginHelper {

    /**
     * Declared volatile so that, with the double-checked lock in getInstance, other threads never
     * see a partly built instance.
     */
    private static volatile HuaweiLoginHelper instance = null;
    private final String TAG = "AlraLor HuaweiLoginHelper";
    /**
     * Replaced by each sign-in call and read later by onActivityResult and the silent-success
     * callback.
     */
    private ILoginListener loginListener;

    /**
     * Results that arrive with any other request code are ignored by onActivityResult, so the host
     * must not reuse this code for its own requests.
     */
    private final int REQUEST_CODE_SIGN_IN = 8888;

    /**
     * Holds "idToken", "authorizationCode" or "Silent". Only "authorizationCode" changes what
     * onActivityResult reports.
     */
    private String signInModeType = "";

    /**
     * Rebuilt by each sign-in method. signOut and cancelAuthorization use whichever service is
     * current.
     */
    private AccountAuthService service;

    private HuaweiLoginHelper(Activity activity) {
        //login
        AccountAuthParams authParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setIdToken().createParams();

        // The first service asks for an ID token, the same as SignInIdToken, so signOut works even
        // before any sign-in call.
        service = AccountAuthManager.getService(activity, authParams);
    }

    /**
     * Only the first call's activity builds the service. Later calls return the existing instance
     * whatever activity they pass.
     */
    public static HuaweiLoginHelper getInstance(Activity activity) {
        if (instance == null) {
            synchronized (HuaweiLoginHelper.class) {
                if (instance == null) {
                    instance = new HuaweiLoginHelper(activity);
                }
            }
        }
        return instance;
    }


    /**
     * Only logs the account fields, never notifies the listener, and returns at once for a null
     * account.
     */
    private void dealWithResultOfSignIn(AuthAccount authAccount) {
        PnLog.i(TAG, "dealWithResultOfSignIn()");
        if (authAccount == null) {
            PnLog.w(TAG, "authAccount is null, return!");
            return;
        }

        PnLog.i(TAG, "authAccount.toString(): " + authAccount.toString());

        PnLog.i(TAG, "accountFlag:" + authAccount.getAccountFlag());
        PnLog.i(TAG, "display name:" + authAccount.getDisplayName());

        PnLog.i(TAG, "photo uri string:" + authAccount.getAvatarUriString());
        PnLog.i(TAG, "photo uri:" + authAccount.getAvatarUri());

        PnLog.i(TAG, "email:" + authAccount.getEmail());
        PnLog.i(TAG, "openid:" + authAccount.getOpenId());
        PnLog.i(TAG, "unionid:" + authAccount.getUnionId());
        // tokens are not written to the log, only whether they are present
        PnLog.i(TAG, "idToken:" + (TextUtils.isEmpty(authAccount.getIdToken()) ? "empty" : "***"));
        PnLog.i(TAG, "serverAuthCode:" + (TextUtils.isEmpty(authAccount.getAuthorizationCode()) ? "empty" : "***"));
    }


    /**
     * Builds the ID-token service again, since SignInAuthorizationCode or SignInSilent may have
     * replaced the shared one with their own parameters.
     */
    public void SignInIdToken(Activity activity, ILoginListener loginListener) {
        PnLog.i(TAG, "SignInIdToken()");
        this.loginListener = loginListener;
        signInModeType = "idToken";
        service = AccountAuthManager.getService(activity, new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setIdToken().createParams());
        // The result comes back to the host activity and must reach onActivityResult with
        // REQUEST_CODE_SIGN_IN.
        activity.startActivityForResult(service.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    public void SignInAuthorizationCode(Activity activity, ILoginListener loginListener) {
        PnLog.i(TAG, "SignInAuthorizationCode()");
        this.loginListener = loginListener;

        AccountAuthParams authParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setAuthorizationCode()
                .createParams();
        // This mode is what makes onActivityResult report the authorization code instead of the ID
        // token.
        signInModeType = "authorizationCode";
        service = AccountAuthManager.getService(activity, authParams);
        activity.startActivityForResult(service.getSignInIntent(), REQUEST_CODE_SIGN_IN);

    }


    public void SignInSilent(Activity activity, ILoginListener loginListener) {
        PnLog.i(TAG, "SignInSilent()");
        this.loginListener = loginListener;
        // The default parameters here add neither an ID token nor an authorization code to the
        // request.
        AccountAuthParams authParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .createParams();
        signInModeType = "Silent";
        service = AccountAuthManager.getService(activity, authParams);

        // A silent success is reported to the listener. An ApiException falls back to the
        // interactive full-screen sign-in, whose result comes back through onActivityResult.
        // Other failures are dropped.
        Task<AuthAccount> task = service.silentSignIn();
        task.addOnSuccessListener(new OnSuccessListener<AuthAccount>() {
            @Override
            public void onSuccess(AuthAccount authAccount) {
                dealWithResultOfSignIn(authAccount);
                // The listener receives true, the openid and the account's ID token. Unlike
                // onActivityResult, this path does not check for an empty openid.
                loginListener.onLoginResult(true, authAccount.getOpenId(), authAccount.getIdToken(), "", "");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                if (exception instanceof ApiException) {
                    PnLog.w(TAG, "sign failed status:" + ((ApiException) exception).getStatusCode());
                    Intent intent = service.getSignInIntent();
                    // The fallback uses the activity passed to SignInSilent. Its result returns
                    // through onActivityResult with mode "Silent", so the ID token is reported
                    // there.
                    intent.putExtra("intent.extra.isfullscreen", true);
                    activity.startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
                }
            }
        });
    }

    public void signOut() {
        PnLog.i(TAG, "signOut()");
        // Signs out through the current service. Completion is only logged, and the listener is
        // not told.
        Task<Void> signOutTask = service.signOut();
        signOutTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                PnLog.i(TAG, "huawei signOut complete");
            }
        });
    }

    public void cancelAuthorization(Activity activity) {
        PnLog.i(TAG, "cancelAuthorization()");
        Task<Void> task = service.cancelAuthorization();
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Success is logged as is. Failures log a status code only when they are an
                // ApiException, and other failures log nothing.
                if (task.isSuccessful()) {
                    PnLog.i(TAG, "onSuccess: ");
                } else {
                    Exception exception = task.getException();
                    if (exception instanceof ApiException) {
                        int statusCode = ((ApiException) exception).getStatusCode();
                        PnLog.i(TAG, "onFailure: " + statusCode);
                    }
                }
            }
        });

    }


    /**
     * The host activity must forward its onActivityResult here. Results go to the listener of the
     * last sign-in call, which persists on the singleton.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PnLog.d(TAG, "onActivityResult()");
        // Results with any other request code are left for the host to handle.
        if (requestCode != REQUEST_CODE_SIGN_IN) {
            PnLog.d(TAG, "not huawei login,return");
            return;
        }

        // With no listener stored, the result is dropped without being parsed.
        if (loginListener == null) {
            PnLog.e(TAG, "loginListener is null, return!");
            return;
        }

        if (requestCode == REQUEST_CODE_SIGN_IN) {
            Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);
            if (authAccountTask.isSuccessful()) {
                AuthAccount authAccount = authAccountTask.getResult();

                String openid = authAccount.getOpenId();
                String idToken = authAccount.getIdToken();
                // An authorization-code sign-in hands back its code in the token's place.
                if (TextUtils.equals(signInModeType, "authorizationCode")) {
                    idToken = authAccount.getAuthorizationCode();
                }

                PnLog.i(TAG, "openid:" + openid);
                PnLog.i(TAG, "idToken:" + (TextUtils.isEmpty(idToken) ? "empty" : "***"));

                // Success needs a non-empty openid, while an empty token still counts as success.
                // For example, an empty openid gives false with a fixed failure message.
                if (!TextUtils.isEmpty(openid)) {
                    loginListener.onLoginResult(true, openid, idToken, "", "");
                } else {
                    loginListener.onLoginResult(false, "", "", "", "华为登录获取openid失败！");
                }
            } else {
                Exception exception = authAccountTask.getException();
                if (exception == null) {
                    PnLog.e(TAG, "sign in failed,exception is null.");
                    loginListener.onLoginResult(false, "", "", "", "华为登录发生未知异常.");
                    return;
                }

                if (exception instanceof ApiException) {
                    ApiException apiException = (ApiException) exception;

                    if (apiException != null) {
                        PnLog.e(TAG, "huawei sign in failed statusCode:" + apiException.getStatusCode() + "  " + "message：" + apiException.getMessage());
                        String message = apiException.getMessage();
                        // Status codes 13, 21, 1, 2, 3 and 8 each swap the message for translated
                        // text keyed "ERROR_HUAWEI_" plus the code. Every other code keeps the
                        // exception's own message.
                        if (apiException.getStatusCode() == 13) {
                            message = PnUtils.getTextTranslate("ERROR_HUAWEI_13");
                        }
                        if (apiException.getStatusCode() == 21) {
                            message = PnUtils.getTextTranslate("ERROR_HUAWEI_21");
                        }
                        if (apiException.getStatusCode() == 1) {
                            message = PnUtils.getTextTranslate("ERROR_HUAWEI_1");
                        }
                        if (apiException.getStatusCode() == 2) {
                            message = PnUtils.getTextTranslate("ERROR_HUAWEI_2");
                        }
                        if (apiException.getStatusCode() == 3) {
                            message = PnUtils.getTextTranslate("ERROR_HUAWEI_3");
                        }
                        if (apiException.getStatusCode() == 8) {
                            message = PnUtils.getTextTranslate("ERROR_HUAWEI_8");
                        }
                        loginListener.onLoginResult(false, "", "", "", message);
                    } else {
                        PnLog.e(TAG, "huawei sign in failed exception is null! ");
                        loginListener.onLoginResult(false, "", "", "", "华为登录发生未知异常.");
                    }
                } else {
                    // An exception that is not an ApiException is reported with its raw message.
                    loginListener.onLoginResult(false, "", "", "", exception.getMessage());
                    PnLog.e(TAG, "sign in failed , exception: " + exception.getMessage());
                    exception.printStackTrace();
                }
            }
        }

    }
}
