/*
 * Starts the CRM server from the seed file on port 28360, then opens InitActivity and follows each
 * activity it starts within the app's package. Every new screen resets a three-second quiet
 * window, and the run settles once a full window passes with no new start. It then prints the last
 * screen's class, its texts and any dialog still showing. The finally block stops the server
 * whatever happens.
 */
package com.dorteren.cn31360;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import crmstub.CrmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start (README): the CRM stand-in on this machine's port 28360, then the launcher activity,
 *  following each screen the app opens until it settles; prints the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CrmServer server = CrmServer.start("stubs/server/seed.json", 28360);
        try {
            Activity current = Robolectric.buildActivity(InitActivity.class).setup().get();
            long settled = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < settled) {
                // Running the main looper lets posted work run, including the callbacks that start
                // the next activity.
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(current).getNextStartedActivity();
                // Only activities in the app's own package are built; intents with no component or
                // with another package are passed over.
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(current.getPackageName())) {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    current = Robolectric.buildActivity(type, next).setup().get();
                    settled = System.currentTimeMillis() + 3000;
                }
                // The short sleep between passes gives background threads, such as server replies,
                // time to post their results.
                Thread.sleep(50);
            }
            System.out.println("Screen: " + current.getClass().getName());
            System.out.print(AppTestBase.texts(current.getWindow().getDecorView()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                System.out.print(AppTestBase.texts(dialog.getWindow().getDecorView()));
            }
        } finally {
            server.stop();
        }
    }
}
