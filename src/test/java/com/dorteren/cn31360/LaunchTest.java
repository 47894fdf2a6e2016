/*
 * Launches InitActivity under Robolectric against the AppTestBase test server and checks where
 * start-up leads. A stored auto sign-in user goes straight to IndexActivity, and a first run goes
 * to the intro and then sign-in. A closed default address brings up an offline dialog, and an
 * update offer or a forced update downloads an APK for the installer. Each test builds a fresh
 * InitActivity with launch and waits through awaitStarted or awaitDialog, because the outcome is
 * not ready when setup returns. Tests that expect a later dialog reset ShadowAlertDialog first so
 * awaitDialog cannot return an earlier one.
 */
package com.dorteren.cn31360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dorteren.cn31360.sql.MySqliteHelper;
import com.dorteren.cn31360.sql.SystemDAO;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** InitActivity: time sync, session, stored auto sign-in, first run, unreachable server, update offer. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    /** A user stored with auto sign-in, as a former sign-in left it; the in-memory state is then cleared. */
    private static void storeAutoUser() {
        // Opens the app database crm.db at version 1 so SystemDAO.bindingUser has somewhere to
        // write the user.
        Global.myDBHelper = new MySqliteHelper(RuntimeEnvironment.getApplication(), "crm.db", null, 1);
        Global.userLoginInfo.setUserId("1");
        Global.userLoginInfo.setiOrgID(1);
        Global.userLoginInfo.setUserLoginName("zhangsan");
        Global.userLoginInfo.setPassword("123456");
        Global.userLoginInfo.setAuto(1);
        SystemDAO.bindingUser(RuntimeEnvironment.getApplication());
        // Replacing the in-memory login and zeroing the ids means launch can reach IndexActivity
        // only by reading the stored user back.
        Global.userLoginInfo = new Global.UserLoginInfo();
        Global.iUserID = 0;
        Global.iOrgID = 0;
    }

    private static InitActivity launch() {
        return Robolectric.buildActivity(InitActivity.class).setup().get();
    }

    @Test
    public void storedAutoUserGoesStraightToIndex() {
        storeAutoUser();
        // An hour's offset, so the check below that it ends under a minute shows start-up
        // resynchronised the clock with the server.
        Global.timeDiff = 3600000;
        Intent next = awaitStarted(launch());
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("synchronised clock", Math.abs(Global.timeDiff) < 60000);
        assertTrue(Integer.parseInt(Global.sessionId) > 0);
        assertEquals(1, Global.userLogin);
        assertEquals(1, Global.iUserID);
        assertEquals(Global.ClientStatus.csOnline, Global.status);
    }

    @Test
    public void firstRunShowsIntroWhoseButtonOpensSignIn() {
        // With no stored user, start-up leads to the intro screen, and its button1 opens sign-in.
        Intent next = awaitStarted(launch());
        assertEquals(InitPhotoActivity.class.getName(), next.getComponent().getClassName());
        InitPhotoActivity intro = Robolectric.buildActivity(InitPhotoActivity.class, next).setup().get();
        intro.findViewById(R.id.button1).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
    }

    @Test
    public void unreachableServerOffersRetryOrSignIn() throws Exception {
        String real = Global.serverAddrdf;
        // Only the default address is closed; the dialog titled 网络不给力 then offers two ways on, and
        // its positive button goes to sign-in.
        Global.serverAddrdf = closedAddr();
        InitActivity first = launch();
        AlertDialog dlg = awaitDialog("网络不给力");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), awaitStarted(first).getComponent().getClassName());

        ShadowAlertDialog.reset();
        InitActivity second = launch();
        dlg = awaitDialog("网络不给力");
        // The real address is restored before the negative button retries, so the retry succeeds
        // and this first run reaches the intro.
        Global.serverAddrdf = real;
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(InitPhotoActivity.class.getName(), awaitStarted(second).getComponent().getClassName());

        // the server refuses the device: no session is kept, the sign-in screen opens
        ServerSocket fake = answering(REFUSED);
        // The fake server replies with REFUSED; the session id is cleared first so the check
        // afterwards shows that none was kept.
        Global.serverAddr = addr(fake) + "api?";
        Global.sessionId = "";
        assertEquals(LoginActivity.class.getName(), awaitStarted(launch()).getComponent().getClassName());
        assertEquals("", Global.sessionId);
        fake.close();
    }

    @Test
    public void updateOfferShowsNotesAndDownloadsToInstaller() throws Exception {
        // A ClientVer of 2 in the stub server's client record makes start-up offer an update; the
        // prompt has no fixed title, so awaitDialog is given null.
        server.client().addProperty("ClientVer", 2);
        InitActivity declined = launch();
        AlertDialog prompt = awaitDialog(null);
        assertTrue(shadowOf(prompt).getMessage().toString()
                .contains("有新版本，是否现在升级？\n1. 修正了若干问题\n2. Faster customer lists"));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(InitPhotoActivity.class.getName(), awaitStarted(declined).getComponent().getClassName());

        // the download is cut off: its dialog closes and the start goes on
        ShadowAlertDialog.reset();
        InitActivity cut = launch();
        prompt = awaitDialog(null);
        // The reply declares chunked encoding and sends one two-byte chunk with no closing
        // zero-size chunk, so the download cannot complete normally.
        ServerSocket fake = answering("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2\r\nPK\r\n");
        Global.clientUrl = addr(fake) + "new.apk";
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(InitPhotoActivity.class.getName(), awaitStarted(cut).getComponent().getClassName());
        fake.close();
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog shown, which must have been closed after the failed
        // download.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            progress = d instanceof ProgressDialog ? (ProgressDialog) d : progress;
        }
        assertFalse("progress dialog shown and closed", progress.isShowing());

        ShadowAlertDialog.reset();
        InitActivity activity = launch();
        // Accepting against the real stub server downloads the full APK.
        awaitDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertInstallerGetsApk(activity);
    }

    @Test
    public void forcedUpdateSkipsThePrompt() throws Exception {
        server.client().addProperty("ClientVer", 2);
        // ForceUpdate 1 skips the prompt, so every dialog shown must be a progress dialog.
        server.client().addProperty("ForceUpdate", 1);
        InitActivity activity = launch();
        assertInstallerGetsApk(activity);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue("no prompt", d instanceof ProgressDialog);
        }
    }

    private static void assertInstallerGetsApk(InitActivity activity) throws Exception {
        Intent install = awaitStarted(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file named by the install intent must match stubs/server/client.apk byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/client.apk")),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        ProgressDialog progress = null;
        // The last ProgressDialog is taken because earlier launches in the same test may have
        // shown others.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) {
                progress = (ProgressDialog) d;
            }
        }
        assertTrue("progress dialog shown", progress != null);
        assertFalse("progress dialog closed", progress.isShowing());
    }

    /** The latest alert dialog once shown, with the given title if one is given. */
    private static AlertDialog awaitDialog(String title) {
        waitFor("a dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Progress dialogs are skipped, and the title goes through String.valueOf so a missing
            // title compares as "null" instead of throwing.
            return d != null && d.isShowing() && !(d instanceof ProgressDialog)
                    && (title == null || title.equals(String.valueOf(shadowOf(d).getTitle())));
        });
        // Read again after the wait, because waitFor only reports that the condition held.
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
