/*
 * Starts SplashActivity with a URL extra and checks its timing against the uptime clock. The
 * focused splash shows its image, starts nothing until one second after creation, and then starts
 * MainActivity with the same URL and finishes. A back press must finish it and stop that delayed
 * start.
 */
package jp.co.jaldeno.jaldeno_app;

import static jp.co.jaldeno.jaldeno_app.Main.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final String url = "https://app.shop.example/app/info/index";
    private SplashActivity splash;
    /**
     * Uptime read just before setup, so the one-second wait is measured from the activity's
     * creation.
     */
    private long created;

    @Before
    public void setUp() {
        created = SystemClock.uptimeMillis();
        splash = Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra(Const.EXTRA_URL, url)).setup().get();
    }

    @After
    public void tearDown() { reset(); }

    @Test
    public void showsImageThenMainAfterOneSecondWithExtras() {
        splash.onWindowFocusChanged(true);
        assertNotNull(((ImageView) splash.findViewById(R.id.splashImage)).getDrawable());
        // Idles to 999 ms after creation, one ms short of the delay; for example created=100 and
        // now=150 idles 949 ms.
        idleFor(created + 999 - SystemClock.uptimeMillis());
        assertNull(started());
        // One more millisecond reaches 1000 ms, when MainActivity must start.
        idleFor(1);
        Intent next = started();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra(Const.EXTRA_URL));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backClosesIt() {
        // onKeyDown must report the back key as handled and finish the splash.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(splash.isFinishing());
        idleFor(1000);
        // Idling a full second afterwards checks that the timer does not open MainActivity once
        // back has closed the splash.
        assertNull("MainActivity opened after back closed the splash", started());
    }
}
