/*
 * Builds DetailActivity and ContactsDetailActivity with a "webUrl" extra and checks them through
 * the WebView's shadow. The checks cover the address each page loads or refuses, the client
 * callbacks, and the "android" bridge that page scripts call. fromScript makes a bridge call from
 * a thread of its own and then runs the main looper, so work the call posts back to the UI thread
 * has run before the asserts. Each bridge result case gets a fresh activity, because every call
 * checked here finishes the activity and sets its result code.
 */
package com.dorteren.cn31360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's pages: DetailActivity and ContactsDetailActivity, their address checks and bridge results. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends AppTestBase {

    /**
     * Both page activities read their address from the "webUrl" extra.
     */
    private static Intent page(Class<?> type, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("webUrl", url);
    }

    private static DetailActivity detail(String url) {
        return Robolectric.buildActivity(DetailActivity.class, page(DetailActivity.class, url)).setup().get();
    }

    private static ContactsDetailActivity contacts(String url) {
        return Robolectric.buildActivity(ContactsDetailActivity.class, page(ContactsDetailActivity.class, url))
                .setup().get();
    }

    /** Calls a bridge method as a page script does, on a thread of its own, then runs the main looper. */
    private static void fromScript(Runnable call) throws Exception {
        // Holds what the call throws, so that assertNull fails the test on the test thread instead
        // of the failure being lost on the worker thread.
        Throwable[] thrown = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        t.start();
        t.join();
        assertNull(thrown[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailPageLoadsWebAddressAndBridgeAnswers() throws Exception {
        String url = Global.webAddr + "CRM/Mobile/AppTaskDetail.aspx?id=3&uk=5001";
        DetailActivity a = detail(url);
        // The detail page appends "&app=1" to the given address; the address already carries a
        // query, hence "&" and not "?".
        assertEquals(url + "&app=1", shadowOf(a.mWebView).getLastLoadedUrl());
        assertFalse(a.isFinishing());
        DetailActivity.JavaScripdtObject bridge = (DetailActivity.JavaScripdtObject) shadowOf(a.mWebView).getJavascriptInterface("android");
        // The bridge answers by loading javascript:javacalljs() into the same WebView.
        fromScript(bridge::runAndroidMethod);
        assertEquals("javascript:javacalljs()", shadowOf(a.mWebView).getLastLoadedUrl());

        // back: the page's own script steps back, unless the page failed to load
        WebView view = a.mWebView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        String next = Global.webAddr + "CRM/Mobile/AppTaskEdit.aspx?id=3";
        // canGoBack stays true for both presses, so whether the load failed is the only thing that
        // differs between them.
        shadowOf(view).setCanGoBack(true);
        client.onPageStarted(view, next, null);
        client.onPageFinished(view, next);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // After a clean load, back runs the page's clnGoBack script and WebView.goBack is not
        // called.
        assertEquals("javascript:clnGoBack()", shadowOf(view).getLastLoadedUrl());
        client.onPageStarted(view, next, null);
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", next);
        client.onPageFinished(view, next);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // After onReceivedError, back falls through to WebView.goBack; the count of 1 also shows
        // that the first press did not call it.
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        // Each row gives the two bridge arguments and then the expected result code. For example,
        // "true" with "OrgCreate" gives 9001, while "1" with "OrgCreate" gives 1002, so among
        // these rows only "true" leads to 9001.
        String[][] calls = {{"true", "", "1002"}, {"false", "", "1001"}, {"0", "", "1001"}, {"1", "", "1002"},
                {"2", "", "1003"}, {"3", "", "1004"}, {"true", "OrgCreate", "9001"}, {"true", "UserActive", "9001"},
                {"true", "Reg", "9001"}, {"1", "OrgCreate", "1002"}};
        for (String[] c : calls) {
            DetailActivity d = detail(url);
            ((DetailActivity.JavaScripdtObject) shadowOf(d.mWebView).getJavascriptInterface("android"))
                    .clnGoClient(c[0], c[1]);
            assertEquals(c[0] + "," + c[1], Integer.parseInt(c[2]), shadowOf(d).getResultCode());
            assertTrue(d.isFinishing());
        }
    }

    @Test
    public void detailPageRefusesNonWebAddress() {
        // A file address and a javascript address both make the activity finish during setup.
        assertTrue(detail("file:///sdcard/cn31360/page.html?a=1").isFinishing());
        assertTrue(detail("javascript:alert(1)").isFinishing());
    }

    @Test
    public void contactsPageLoadsOnlyAppAddressesAndGotoListAnswers() throws Exception {
        String url = Global.webAddr + "CRM/Mobile/ContactDetail.aspx?id=7";
        ContactsDetailActivity a = contacts(url);
        // Unlike the detail page, the contacts page loads the address unchanged, with no "&app=1".
        assertEquals(url, shadowOf(a.mWebView).getLastLoadedUrl());
        fromScript(((ContactsDetailActivity.JavaScripdtObject) shadowOf(a.mWebView).getJavascriptInterface("android"))::runAndroidMethod);
        assertEquals("javascript:javacalljs()", shadowOf(a.mWebView).getLastLoadedUrl());
        // a link or redirect the page follows: only the app's own pages load
        WebViewClient client = shadowOf(a.mWebView).getWebViewClient();
        // The foreign link is consumed and nothing loads, so the last URL is still the script URL.
        assertTrue(client.shouldOverrideUrlLoading(a.mWebView, "http://example.org/x.aspx"));
        assertEquals("javascript:javacalljs()", shadowOf(a.mWebView).getLastLoadedUrl());
        // The app's own address is also consumed, but the page loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(a.mWebView, url + "&p=2"));
        assertEquals(url + "&p=2", shadowOf(a.mWebView).getLastLoadedUrl());

        // Each foreign address differs from webAddr in exactly one respect: port, host, scheme, or
        // a file address. None of them gets loaded at all.
        int port = android.net.Uri.parse(Global.webAddr).getPort();
        String[] foreign = {"http://127.0.0.1:" + (port + 1) + "/CRM/Mobile/ContactDetail.aspx?id=7",
                "http://example.org:" + port + "/x.aspx", "https://127.0.0.1:" + port + "/x.aspx",
                "file:///sdcard/x.html"};
        for (String u : foreign) {
            assertNull(u, shadowOf(contacts(u).mWebView).getLastLoadedUrl());
        }

        // gotoList gives 1002 only for "true"; "false" and "1" both give 1001.
        String[][] calls = {{"true", "1002"}, {"false", "1001"}, {"1", "1001"}};
        for (String[] c : calls) {
            ContactsDetailActivity d = contacts(url);
            ((ContactsDetailActivity.JavaScripdtObject) shadowOf(d.mWebView).getJavascriptInterface("android"))
                    .gotoList(c[0], "Contact");
            assertEquals(c[0], Integer.parseInt(c[1]), shadowOf(d).getResultCode());
            assertTrue(d.isFinishing());
        }
    }
}
