/*
 * Test helper that starts the launcher activity under Robolectric and drives its dialogs. start
 * finds the activity through the package's launch intent, and dialog returns the newest dialog.
 * choose and click tap that dialog and then run the main looper, so posted work finishes before
 * the caller checks results. idleUntil does the same repeatedly to wait for work posted from other
 * threads.
 */
package org.libsdl.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as Android's launcher does and waits for what its threads post back. */
final class Launch {
    private Launch() {}

    /** Starts the activity that the manifest names as MAIN/LAUNCHER. */
    static Activity start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Because the class is resolved from the manifest, the tests follow whichever activity is
        // declared as the launcher.
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so the menu dialog is already
        // showing when this returns.
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    static AlertDialog dialog() {
        // ProgressDialog extends AlertDialog, so the cast also covers the download progress
        // dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void choose(int item) {
        shadowOf(dialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most 20 seconds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
