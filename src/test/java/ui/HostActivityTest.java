/*
 * Drives the folder handshake between HostActivity and AppStorage. A cancelled pick leaves no
 * root, and both the thread started by onCreate and a second caller wait until a later pick
 * succeeds. The picked tree then names the external folder and its Access subfolder. reset runs
 * before and after the test, so cached statics from other tests cannot end the wait early.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.export.AppStorage;
import app.export.AppStorageTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {

    @Before
    @After
    public void reset() {
        AppStorageTest.reset();
    }

    @Test
    public void pickedTreeNamesStorageFolder() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The picker opens at primaryDocumentUri.
        assertEquals(AppStorage.primaryDocumentUri, pick.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));

        // A cancelled result is ignored, so rootUri stays null and nothing is woken.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(AppStorage.rootUri);

        // Waits up to a second, ending early only if externalDir gets set.
        for (int i = 0; i < 100 && AppStorage.externalDir == null; i++) {
            Thread.sleep(10);
        }
        // Another part of the app asks for a folder while the activity's thread waits for the pick
        File[] access = new File[1];
        Thread caller = new Thread(() -> access[0] = AppStorage.getAccessDir());
        caller.start();
        // Waits up to a second for the caller to leave RUNNABLE, so it is parked inside AppStorage
        // before the pick arrives.
        for (int i = 0; i < 100 && caller.getState() == Thread.State.RUNNABLE; i++) {
            Thread.sleep(10);
        }

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ASurvey");
        // RESULT_OK sets rootUri and notifyAll wakes both waiting threads.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        File expected = activity.getExternalFilesDir("Survey");
        // The activity's thread resolves the folder once it is woken
        for (int i = 0; i < 100 && !expected.equals(AppStorage.externalDir); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, AppStorage.externalDir);
        // The 5 s bound makes a caller that never wakes fail the assertion below instead of
        // hanging the test.
        caller.join(5000);
        assertEquals(new File(expected, "Access"), access[0]);
    }
}
