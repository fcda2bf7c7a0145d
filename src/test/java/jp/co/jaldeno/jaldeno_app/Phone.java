package jp.co.jaldeno.jaldeno_app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/** Plays the phone under Robolectric: starts the app as the home screen or a link does. */
public final class Phone {
    private Phone() {}

    /** The launcher's intent, or a VIEW intent of the given jp.co.jaldeno:// link when not null. */
    public static Intent startIntent(String link) {
        Context ctx = ApplicationProvider.getApplicationContext();
        Intent i = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        return i.setClassName(ctx, StartupActivity.class.getName());
    }

    /**
     * Creates the Firebase init provider, starts StartupActivity with the intent, answers the
     * notification permission request (granted) and follows every activity started with a
     * component, running the main looper, until none is left. Returns the activity shown last.
     */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Activity a = Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (req != null) {
            shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
            int[] granted = new int[req.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
        }
        shadowOf(getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(a.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) continue; // e.g. a permission request: not followed
            Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            a = Robolectric.buildActivity(c, next).setup().get();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        return a;
    }
}
