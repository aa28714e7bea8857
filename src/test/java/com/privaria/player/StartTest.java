/*
 * Tests Start's gate on the permission to read external storage in three cases: already granted,
 * allowed on request and denied on request. Each case builds Start, moves the main looper's clock
 * with idleFor, and checks whether Start launched MainActivity and finished. The granted case
 * shows that the launch comes after 1400 ms and by 1500 ms. answerRequest is shared with RunApp.
 */
package com.privaria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alreadyGranted_opensSongListAfterDelay() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Start start = Robolectric.buildActivity(Start.class).setup().get();

        // 1400 ms is just short of the delay, so nothing may have started yet; the further 100 ms
        // in assertOpensSongList must then bring the launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(start).getNextStartedActivity());
        assertOpensSongList(start);
    }

    @Test
    public void allowedOnRequest_opensSongList() {
        assertOpensSongList(answerRequest(true));
    }

    @Test
    public void deniedOnRequest_showsToastAndStays() {
        Start start = answerRequest(false);

        assertEquals(app.getString(R.string.allow_all_permissions_string), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(start.isFinishing());
    }

    /** Starts without the permission and answers the request as a user who taps Allow or Deny. */
    static Start answerRequest(boolean allow) {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity. Taking it off the
        // queue here means later getNextStartedActivity calls see only Start's own launch, or
        // null.
        shadowOf(start).getNextStartedActivity(); // the system's permission dialog
        if (allow) {
            // Granting on the application as well means a permission check agrees with the result
            // passed below.
            shadowOf(start.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return start;
    }

    private void assertOpensSongList(Start start) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // isFinishing must be true, so Start closes itself after the launch and back does not
        // return to it.
        assertTrue(start.isFinishing());
    }
}
