/*
 * Runs Google Sign-In through static state. signIn builds or reuses one GoogleSignInClient, stores
 * the listener and starts the sign-in activity with request code 9001. The host must forward
 * onActivityResult, which turns the returned account or error into a single call on the stored
 * listener. signOut reuses the same client, and each signIn replaces the listener, so only the
 * latest caller hears a result.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

public class GoogleHelper {

    private static final String TAG = "AlraLor GoogleHelper";
    /**
     * onActivityResult matches results against this code, so it must not clash with other request
     * codes the host activity uses.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Set by signIn and read by onActivityResult. It stays null until the first signIn, and
     * results arriving before then are dropped.
     */
    private static ILoginListener loginListener;
    /**
     * Kept across calls and rebuilt by signIn when the ID-token setting differs from the requested
     * loginType.
     */
    private static GoogleSignInClient mGoogleSignInClient;


    /**
     * Both branches start from the games sign-in defaults and request email and id. Only "idtoken"
     * adds requestIdToken with the configured server client id; any other value, including null,
     * takes the second branch.
     */
    private static void initGoogleSignInClient(Activity activity,String loginType){
        GoogleSignInOptions gso;
        if (TextUtils.equals(loginType,"idtoken")){
           String google_service_client_id = PnConfigParameterUtil.getConfig("google_service_client_id");
           gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                   .requestIdToken(google_service_client_id)
                   .requestEmail()
                   .requestId()
                   .build();
       }else{
           gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                   .requestEmail()
                   .requestId()
                   .build();
       }

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(activity.getApplicationContext(), gso);

    }



    public static void signIn(Activity activity, String loginType, ILoginListener listener) {

        PnLog.d(TAG, "GooglHelper-->login");
        // The client is built again when it was built for the other loginType, so a sign-in for
        // an ID token always asks for one.
        if (mGoogleSignInClient == null || TextUtils.equals(loginType,"idtoken") != mGoogleSignInClient.getApiOptions().isIdTokenRequested()) {
            initGoogleSignInClient(activity,loginType);
        }

        // Stored before the intent launches so the result can find it. A previous caller's
        // listener is overwritten here.
        GoogleHelper.loginListener = listener;
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public static void signOut(Activity activity) {
        if (mGoogleSignInClient == null) {
            // Building with an empty type here is enough to sign out; a later sign-in for an ID
            // token builds its client again.
            initGoogleSignInClient(activity,"");
        }
        // The outcome is only logged. No listener is told whether the sign-out worked.
        mGoogleSignInClient.signOut().addOnCompleteListener(activity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        PnLog.d(TAG, "Google signOut+++++" + task.isSuccessful());
                    }
                });
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        PnLog.d(TAG, "requestCode:" + requestCode);
        // Other request codes, such as Facebook's login and share codes, are left for other
        // handlers.
        if (requestCode != RC_SIGN_IN) {
            PnLog.d(TAG, "not google login return");
            return;
        }
        if (loginListener == null) {
            PnLog.e(TAG, "loginListener is null, return!");
            return;
        }
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {

                // When the task succeeded, getResult returns the account without throwing.
                if (task.isSuccessful()) {
                    Log.d(TAG, "Google Sign In was successful ");
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    String personId = account.getId();
                    String email = account.getEmail();
                    String idToken = account.getIdToken();
                    // An empty id counts as a failure even after a successful sign-in. idToken is
                    // null unless the client was built for "idtoken".
                    if (!TextUtils.isEmpty(personId)){
                        loginListener.onLoginResult(true,personId,idToken,email,"");
                    }else{
                        loginListener.onLoginResult(false,"","","","Google登录获取openid失败！");
                    }

                    PnLog.d(TAG, "GoogleHelper，personId:" + personId + ", email:" + email);
                } else {
                    Exception exception = task.getException();
                    if ( exception!= null) {
                        PnLog.e(TAG, "task is failed! Google sign in failed toString: " + exception.toString() );
                        String errorStr = exception.getMessage();
                        // A message exactly equal to "4: " or "4:" is passed on with fixed text
                        // appended.
                        if (!TextUtils.isEmpty(errorStr) && (errorStr.equals("4: ") || errorStr.equals("4:"))){
                            PnLog.d(TAG,"exception.getMessage() is  4: ");
                            loginListener.onLoginResult(false,"","","",exception.getMessage() + "Play Game Service unavailable");
                        }else{
                            PnLog.d(TAG,"exception.getMessage() is " + exception.getMessage());

                            // The three checks run in order on the possibly replaced string. For
                            // example, a message containing 12501 becomes the ERROR_GOOGLE_12501
                            // translation, and the later checks then test that translated text.
                            if (!TextUtils.isEmpty(errorStr) && errorStr.contains("12501")){
                                errorStr = PnUtils.getTextTranslate("ERROR_GOOGLE_12501");
                            }
                            if (!TextUtils.isEmpty(errorStr) && errorStr.contains("12502")){
                                errorStr = PnUtils.getTextTranslate("ERROR_GOOGLE_12502");
                            }
                            if (!TextUtils.isEmpty(errorStr) && errorStr.contains("12500")){
                                errorStr = PnUtils.getTextTranslate("ERROR_GOOGLE_12500");
                            }

                            loginListener.onLoginResult(false,"","","",errorStr);
                        }
                    }else{
                        PnLog.e(TAG, "task is failed! Google sign in failed exception is null! " );
                        loginListener.onLoginResult(false,"","","","Google登录发生未知异常.");
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, "Google sign in failed");
                if (e != null){
                    // Failures from getResult arrive here as ApiException and are reported with
                    // their message.
                    loginListener.onLoginResult(false,"","","",e.getMessage());
                }else{
                    loginListener.onLoginResult(false,"","","","Google登录发生未知异常！");
                }

            }

        }
    }

}
