/*
 * Drives the SDK through one whole session inside a Robolectric test, in the order a game makes
 * the calls: start, sign in, pay, schedule a notification and sign out. Whenever a call opens an
 * SDK page, next() builds the PnMainActivity from the intent the SDK started. page() then feeds
 * that page's bridge the JSON messages its script would send, idling the main looper after each
 * one so that posted work runs. Results are read back from PnSP, the page WebView's shadow, a
 * static field of Api, WorkManager and a receiver for the SDK's broadcasts. Each result is printed
 * with a "[game]" prefix.
 */
package com.pn.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pn.sdk.AlraLor;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnProvider;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wrappWebview.JsApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The SDK's start as a game's users run it, under Robolectric. The example does the host's part
 * (Android creating the providers, starting the activities that the SDK asks for) and plays what
 * a user does on the SDK's pages, whose JavaScript does not run here; then it prints what the SDK
 * did. Run: mvn -B -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /** The game's launcher activity. */
    public static class Game extends Activity {
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName game = new ComponentName(app, Game.class);
        // The shadow package manager has no activities until some are added. Giving Game a
        // MAIN/LAUNCHER filter makes it resolve as this app's launcher activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);

        // Android creates the manifest's providers at process start.
        app.getApplicationInfo().processName = app.getPackageName();
        // PnProvider is created first and then the androidx-startup provider. The startup provider
        // uses the authority its manifest entry declares: the package name plus
        // ".androidx-startup".
        Robolectric.setupContentProvider(PnProvider.class);
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // The "" default is what prints when no launcher name was stored.
        print("started, config read: launcher " + PnSP.get("mainClassName", ""));

        // setup() takes the activity through create, start and resume, so the SDK calls below get
        // a resumed host.
        Activity activity = Robolectric.buildActivity(Game.class).setup().get();
        IntentFilter notifications = new IntentFilter();
        notifications.addAction(AlraLor.ACTION_SDK_PASSPORT);
        notifications.addAction(AlraLor.ACTION_PAYMENT);
        notifications.addAction(AlraLor.ACTION_REQUEST_PAYMENT);
        // The receiver is not exported, so only this app's broadcasts of the three AlraLor actions
        // reach it. It prints each action with its extras bundle.
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print("game received " + intent.getAction() + " " + intent.getExtras());
            }
        }, notifications, ContextCompat.RECEIVER_NOT_EXPORTED);

        AlraLor.startWithAppID(activity, "demo-app", "demo-key", "gp", "en");
        // The page this start opened is the terms page. It is answered with agree true and then
        // closed.
        PnMainActivity terms = next(activity);
        page(terms, "{\"method\":\"notify\",\"notice\":\"AlraLorTermNotification\",\"data\":{\"agree\":true}}");
        page(terms, "{\"method\":\"close\"}");
        print("terms agreed: " + PnSP.get("termsAgree", false) + ", stored appid " + PnSP.get("appid", "")
                + ", channel " + PnSP.get("channel", "") + ", language " + PnSP.get("langid", ""));
        // Api keeps its background WebView in a private static field, which is why it is read
        // reflectively with get(null). The shadow then gives the last URL loaded into it.
        java.lang.reflect.Field pnWebViewField = com.pn.sdk.api.Api.class.getDeclaredField("pnWebView");
        pnWebViewField.setAccessible(true);
        print("SDK page loaded in the background: " + shadowOf((WebView) pnWebViewField.get(null)).getLastLoadedUrl());

        AlraLor.signIn(activity);
        PnMainActivity signIn = next(activity);
        // These are the saves the sign-in page would make: the jwt with persistence true and
        // privateSigned with persistence false. The passport notice and close follow them.
        page(signIn, "{\"method\":\"save\",\"key\":\"jwt\",\"value\":\"" + jwt() + "\",\"persistence\":true}");
        page(signIn, "{\"method\":\"save\",\"key\":\"privateSigned\",\"value\":\"true\",\"persistence\":false}");
        page(signIn, "{\"method\":\"notify\",\"notice\":\"AlraLorPassportNotification\"}");
        page(signIn, "{\"method\":\"close\"}");
        print("account: " + AlraLor.getAccountInfo());

        AlraLor.payWithProductID(activity, "gem_100", "s1", "nonce-1", null);
        PnMainActivity delivery = next(activity);
        // pageData and pay each carry a promiseId (1 and 2). The pay order is itself a JSON string
        // nested in the message, which is why its quotes are escaped twice.
        page(delivery, "{\"method\":\"pageData\",\"promiseId\":\"1\"}");
        page(delivery, "{\"method\":\"pay\",\"promiseId\":\"2\",\"productid\":\"gem_100\",\"data\":\"{\\\"provider\\\":\\\"google\\\",\\\"orderid\\\":\\\"o-1\\\"}\"}");
        // The answer to a promise comes back as JavaScript evaluated in the page's WebView, so the
        // shadow's last evaluated script shows it.
        print("store answered the page: " + shadowOf(webView(delivery)).getLastEvaluatedJavascript());
        page(delivery, "{\"method\":\"notify\",\"notice\":\"AlraLorPaymentNotification\",\"data\":\"\"}");
        page(delivery, "{\"method\":\"close\"}");

        // The first argument is the unique work name that is looked up next. An empty list prints
        // "none"; otherwise the first entry's state is printed.
        AlraLor.setNotification("daily", 60, "Come back", "Your reward is waiting", null);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily").get();
        print("local notification scheduled: " + (work.isEmpty() ? "none" : work.get(0).getState()));

        AlraLor.signOut(activity);
        // Idling lets any work the sign-out posted run before the account is read again.
        idle();
        print("signed out, account: " + AlraLor.getAccountInfo());
    }

    /**
     * getNextStartedActivity returns the intent the SDK last started from this activity and
     * removes it. The looper is idled so the page's load has run before its URL is read.
     */
    private static PnMainActivity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        PnMainActivity shown = Robolectric.buildActivity(PnMainActivity.class, intent).setup().get();
        idle();
        print("page shown: " + shadowOf(webView(shown)).getLastLoadedUrl());
        return shown;
    }

    /** What the page's script would call: AlraLorNative.Method(json). */
    private static void page(PnMainActivity activity, String json) {
        ((JsApi) shadowOf(webView(activity)).getJavascriptInterface("AlraLorNative")).Method(json);
        // Idling after every message lets work the bridge posted run before the next message or
        // check; otherwise a check could see the state from before the message.
        idle();
    }

    private static WebView webView(PnMainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The page in front is taken as the last fragment in the manager's list. An activity with
        // no fragments makes get(-1) throw.
        return ((BaseFragment) fragments.get(fragments.size() - 1)).getPnWebview();
    }

    /** A session token as the SDK's account server would give it: header.payload.signature. */
    private static String jwt() {
        // Only the payload is built here; the header and signature are fixed text. The claims are
        // uid 10001, age 20, guest 0 and provider google, the values PnAccountInfo reads back.
        String payload = "{\"uid\":\"10001\",\"age\":\"20\",\"guest\":\"0\",\"provider\":\"google\"}";
        // The payload is encoded URL-safe, with no line wraps and no '=' padding, which is the
        // form a token segment takes.
        return "e30." + android.util.Base64.encodeToString(payload.getBytes(),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING) + ".sig";
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String line) {
        System.out.println("[game] " + line);
    }
}
