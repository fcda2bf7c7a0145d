/*
 * Tests which URL lists MainActivity uses to send links out of the web view or to raise
 * brightness: a list stored in preferences replaces the defaults, and a downloaded list replaces
 * the stored one only when its link_id differs. A fake https handler, installed once for the JVM,
 * answers one host with the body a test sets (404 when none is set) and fails other hosts as with
 * no network. It also counts closed connections, so launch can wait for the download.
 */
package jp.co.jaldeno.jaldeno_app;

import static jp.co.jaldeno.jaldeno_app.Main.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * KMDocument's external link list, downloaded from Const.tcardDomain: https URLs of that host are
 * answered here (a URL handler installed once per JVM) with the list the test sets; other https
 * hosts are unreachable, as with no network.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalLinksTest {
    /**
     * System properties are JVM-wide, so they carry state between the tests and the handler
     * installed once: BODY is the list to serve (absent means 404), and SERVED counts disconnects
     * and also marks the factory as installed.
     */
    private static final String BODY = "linklist.body", SERVED = "linklist.served";
    private SharedPreferences settings;

    static synchronized void installLinkListServer() {
        // URL.setURLStreamHandlerFactory throws if called a second time in a JVM, so later calls
        // return here.
        if (System.getProperty(SERVED) != null) return;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!"mobile.shop-app.example".equals(u.getHost())) throw new IOException("no network: " + u);
                return new HttpsURLConnection(u) {
                    public void connect() {}
                    public boolean usingProxy() { return false; }
                    public String getCipherSuite() { return "TLS_AES_128_GCM_SHA256"; }
                    public Certificate[] getLocalCertificates() { return null; }
                    public Certificate[] getServerCertificates() { return new Certificate[0]; }
                    public int getResponseCode() { return System.getProperty(BODY) == null ? 404 : 200; }
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(System.getProperty(BODY).getBytes(StandardCharsets.UTF_8));
                    }
                    // Each disconnect raises the count that launch waits on, so a download only
                    // counts as done once its connection is closed.
                    public void disconnect() { System.setProperty(SERVED, String.valueOf(Integer.getInteger(SERVED) + 1)); }
                };
            }
        });
        System.setProperty(SERVED, "0");
    }

    private static String list(int id, String external, String bright) {
        return "{\"link_id\":" + id + ",\"external_urls\":[\"" + external + "\"],\"brightness_max_urls\":[\"" + bright + "\"]}";
    }

    private MainActivity launch(String stored, String served) throws Exception {
        settings.edit().putString("external_link", stored).commit();
        if (served == null) System.clearProperty(BODY); else System.setProperty(BODY, served);
        int before = Integer.getInteger(SERVED);
        MainActivity a = (MainActivity) Phone.launch(Phone.startIntent(null));
        // Takes the activity started during launch, so a later started() in the test sees only
        // what navigation starts.
        started();
        // Waits up to 5 s for the count to pass its value from before launch, whether the body was
        // set or left to 404.
        await(() -> Integer.getInteger(SERVED) > before);
        return a;
    }

    @Before
    public void setUp() {
        installLinkListServer();
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("APP_SETTING", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        System.clearProperty(BODY);
        reset();
    }

    @Test
    public void storedListReplacesDefaults() throws Exception {
        MainActivity a = launch(list(1, "https://old.example/", "https://bright.example/"), null);
        assertTrue(navigate(a, "https://old.example/page"));
        assertEquals("android.intent.action.VIEW", started().getAction());
        // With a list stored, this host stays in the web view, while MainActivityTest, with
        // nothing stored, sees it opened outside.
        assertFalse(navigate(a, "https://info.tsite.jp/"));
        assertFalse(navigate(a, "https://bright.example/card"));
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void downloadedListWithNewLinkIdStoredAndUsed() throws Exception {
        String served = list(2, "https://new.example/", "https://bright.example/");
        MainActivity a = launch(list(1, "https://old.example/", "https://bright.example/"), served);
        // Waits for the downloaded list to be written over the stored one, since its link_id 2
        // differs from 1.
        await(() -> served.equals(settings.getString("external_link", "")));
        assertTrue(navigate(a, "https://new.example/page"));
        assertFalse(navigate(a, "https://old.example/page"));
    }

    @Test
    public void downloadedListWithSameLinkIdNotStoredAgain() throws Exception {
        String stored = list(1, "https://old.example/", "https://bright.example/");
        MainActivity a = launch(stored, list(1, "https://new.example/", "https://bright.example/"));
        // Nothing changes here to wait on, so a fixed pause gives the app time after the download
        // before the check that the equal link_id left the stored list untouched.
        Thread.sleep(300);
        assertEquals(stored, settings.getString("external_link", ""));
        assertTrue(navigate(a, "https://old.example/page"));
        assertFalse(navigate(a, "https://new.example/page"));
    }
}
