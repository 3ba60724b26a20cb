/*
 * Makes JsApi calls the way a page would, on the sign-in page, and checks their results. save and
 * get use PnApplication.tempCache when persistence is false and PnSP when it is true. The other
 * calls covered are params, translate with its broadcast, toast with and without translation, and
 * clipboard writes and reads. Each answer is read back from the WebView, and the answer carries
 * the promiseId of the call.
 */
package com.pn.sdk.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;

import com.pn.sdk.AlraLor;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.support.SdkTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** What every page asks of the SDK: its context, storage, translations, toasts and the clipboard. */
public class PageBridgeTest extends SdkTest {

    /**
     * Any SDK page carries the bridge. The sign-in page is used because AlraLor.signIn opens one
     * with no other setup.
     */
    private WebView signInPage() {
        Activity game = game();
        AlraLor.signIn(game);
        return webView(launchNext(game));
    }

    @Test
    public void pagesReadTheirContextAndStoreValues() throws Exception {
        WebView wv = signInPage();
        JsApi js = js(wv);

        // persistence false keeps the value only in memory, in tempCache.
        page(js, call("save", "key", "k", "value", "v", "persistence", false));
        assertEquals("v", PnApplication.tempCache.get("k"));
        page(js, call("get", "key", "k", "promiseId", "g1"));
        assertEquals("v", answer(wv).getString("result"));

        page(js, call("params", "promiseId", "p"));
        // params merges tempCache entries with the SDK's own context, so the k saved above appears
        // next to core and bundleid.
        JSONObject params = answer(wv).getJSONObject("result");
        assertEquals("1", params.getString("core"));
        assertEquals("v", params.getString("k"));
        assertEquals(app.getPackageName(), params.getString("bundleid"));

        page(js, call("save", "key", "n", "value", 5, "persistence", true));
        // PnSP keeps the int 5, but get answers the page with the string "5".
        assertEquals(5, PnSP.get("n", 0));
        page(js, call("get", "key", "n", "defaultvalue", 0, "persistence", true, "promiseId", "g2"));
        assertEquals("5", answer(wv).getString("result"));

        page(js, call("translate", "json", "{\"HELLO\":\"Hi\"}"));
        assertEquals("{\"HELLO\":\"Hi\"}", PnSP.get("translateContent", ""));
        // Saving translations also broadcasts permissionMsgUpdate exactly once.
        assertEquals(1, broadcasts("permissionMsgUpdate").size());
    }

    @Test
    public void removedAndMissingValuesAnswerNothingOrTheDefault() throws Exception {
        WebView wv = signInPage();
        JsApi js = js(wv);
        page(js, call("save", "key", "k", "value", "v", "persistence", false));
        page(js, call("save", "key", "k", "value", JSONObject.NULL, "persistence", false));
        // Saving JSON null removes the key instead of storing null. get then answers with no
        // result field at all.
        assertFalse(PnApplication.tempCache.containsKey("k"));
        page(js, call("get", "key", "k", "promiseId", "g1"));
        assertFalse(answer(wv).has("result"));

        page(js, call("save", "key", "n", "value", "x", "persistence", true));
        page(js, call("save", "key", "n", "value", JSONObject.NULL, "persistence", true));
        page(js, call("get", "key", "n", "defaultvalue", "d", "persistence", true, "promiseId", "g2"));
        // The same holds for persisted values: after removal, get answers its defaultvalue, here
        // "d".
        assertEquals("d", answer(wv).getString("result"));
    }

    @Test
    public void pagesToastAndUseTheClipboard() throws Exception {
        WebView wv = signInPage();
        JsApi js = js(wv);
        page(js, call("toast", "msg", "HELLO"));
        assertEquals("HELLO", ShadowToast.getTextOfLatestToast());
        page(js, call("translate", "json", "{\"HELLO\":\"Hi\"}"));
        page(js, call("toast", "msg", "HELLO"));
        // toast looks msg up in the saved translations, so HELLO shows as "Hi". androidToast below
        // shows the text as given.
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());
        page(js, call("androidToast", "msg", "HELLO"));
        assertEquals("HELLO", ShadowToast.getTextOfLatestToast());

        page(js, call("clipboard", "data", "code-1", "promiseId", "c1"));
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-1", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // With data, clipboard writes the primary clip and answers without a result.
        assertFalse(answer(wv).has("result"));
        page(js, call("clipboard", "promiseId", "c2"));
        // Without data, clipboard reads the clip back and answers under the new promiseId c2.
        assertEquals("code-1", answer(wv).getString("result"));
        assertEquals("c2", answer(wv).getString("promiseId"));
    }
}
