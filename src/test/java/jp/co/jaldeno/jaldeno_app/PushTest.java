/*
 * Drives the messaging service directly with hand-built RemoteMessage bundles and reads what was
 * posted through the shadow of the app's NotificationManager. A notification is expected only when
 * the bundle is a notification message that has a body, and its tap intent must open MainActivity.
 * The token and channel tests also start MainActivity and query it through bridge. Main.reset()
 * runs after every test so each one starts from the same state.
 */
package jp.co.jaldeno.jaldeno_app;

import static jp.co.jaldeno.jaldeno_app.Main.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * JUnit makes a new PushTest for each test method, so each test gets its own service; create()
     * runs the service's onCreate before any message arrives.
     */
    private final CBCFirebaseMessagingService service = Robolectric.buildService(CBCFirebaseMessagingService.class).create().get();
    /**
     * Taken from the Robolectric application, so its shadow lists the notifications the assertions
     * read in posted().
     */
    private final NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @After
    public void tearDown() { reset(); }

    /** What the push service hands over: a notification message (gcm.n.*) or a data message. */
    private void receive(String... keyValues) {
        Bundle b = new Bundle();
        // Arguments are read as key/value pairs; for example ("a","1","b","2") puts a=1 and b=2.
        // An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        // Calls onMessageReceived directly, skipping Firebase's own delivery, so the bundle keys
        // alone decide the message type.
        service.onMessageReceived(new RemoteMessage(b));
        // Lets work the service queued run before the test reads the notifications.
        idleFor(0);
    }

    private List<Notification> posted() { return shadowOf(manager).getAllNotifications(); }

    @Test
    public void notificationMessagePostsNotificationOpeningMain() {
        // The gcm.n.e=1 flag with gcm.n.* keys makes this a notification message, and the title
        // and body are read from those keys.
        receive("gcm.n.e", "1", "gcm.n.title", "Sale", "gcm.n.body", "Today only");
        Notification n = posted().get(0);
        assertEquals("jaldeno_default", n.getChannelId());
        assertEquals("Sale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Today only", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent must target MainActivity, so tapping the notification opens it.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notificationWithoutTitleUsesAppNameAndWithoutBodyNone() {
        // Expects a title alone to post nothing; the data message on the next line carries no
        // gcm.n keys, so it posts nothing either, and the count stays 0.
        receive("gcm.n.e", "1", "gcm.n.title", "Sale");
        receive("subject", "s", "text", "data message");
        assertEquals(0, posted().size());
        receive("gcm.n.e", "1", "gcm.n.body", "Today only");
        // With a body but no title, the app name becomes the title.
        assertEquals("Jaldeno", posted().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void newTokenStoredAndReturnedByPushToken() {
        MainActivity a = start();
        service.onNewToken("token-1");
        // The empty token given later must not replace the first, since PushToken still answers
        // "token-1".
        service.onNewToken("");
        assertEquals("token-1", bridge(a, "native://PushToken"));
    }

    @Test
    public void channelCreatedByMainAndDeleted() {
        MainActivity a = start();
        NotificationChannel c = manager.getNotificationChannel("jaldeno_default");
        assertEquals("お知らせ", c.getName().toString());
        // The channel is expected at default importance, under the name shown.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, c.getImportance());
        NotificationChannelManager.deleteChannel(a);
        assertNull(manager.getNotificationChannel("jaldeno_default"));
    }
}
