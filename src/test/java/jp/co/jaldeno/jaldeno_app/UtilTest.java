/*
 * Checks the Util helpers: a confirm dialog whose listener receives the pressed button, a toast,
 * and the date, script-argument and JSON array helpers. Only the dialog test starts MainActivity;
 * the date checks run in the device's default time zone, since the expected midnight comes from
 * Calendar.getInstance().
 */
package jp.co.jaldeno.jaldeno_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Calendar;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @After
    public void tearDown() { Main.reset(); }

    @Test
    public void confirmAnswersAndToastShowsOnCurrentActivity() {
        MainActivity a = Main.start();
        // A one-element array, because the lambda cannot assign a local variable; it keeps the
        // button code the listener received.
        int[] answered = {0};
        Util.confirm(a, "", "delete?", (d, which) -> answered[0] = which, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("delete?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work run before the recorded answer is checked.
        Main.idleFor(0);
        assertEquals(DialogInterface.BUTTON_POSITIVE, answered[0]);
        Util.toast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void datesScriptArgumentsAndJsonArrayRemove() throws Exception {
        Calendar midnight = Calendar.getInstance();
        // Sets today's local date to 00:00:00.000; getNowDateToLong must return exactly that
        // instant.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis(), Util.getNowDateToLong());
        // A round trip: the 14-digit string is parsed to a time, then formatted with slashes and
        // colons.
        assertEquals("2026/01/02 03:04:05", Util.getFormatDate("yyyy/MM/dd HH:mm:ss", Util.getFormatStringToTime("yyyyMMddHHmmss", "20260102030405")));
        // Text the pattern cannot parse gives 0 instead of throwing.
        assertEquals(0, Util.getFormatStringToTime("yyyyMMdd", "not a date"));
        // The call text is split into the function name followed by each quoted argument without
        // its quotes.
        assertArrayEquals(new String[] {"f", "a", "b"}, Util.parseJavaSript("f('a', 'b')"));
        JSONArray list = new JSONArray("[1,2,3]");
        // Removing index 1 of [1,2,3] leaves [1,3].
        assertEquals("[1,3]", Util.RemoveJSONArray(list, 1).toString());
        // The same list still has three items, so the previous call returned a new array and left
        // list unchanged; index 3 is past the end, so nothing is removed.
        assertEquals("[1,2,3]", Util.RemoveJSONArray(list, 3).toString());
    }
}
