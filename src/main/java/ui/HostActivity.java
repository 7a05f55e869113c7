package ui;

import app.export.AppStorage;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;

/**
 * Starts the app: asks the user for the storage folder and hands it on to AppStorage.
 */
public class HostActivity extends Activity {

    /**
     * Request code of the folder picker.
     */
    public static final int PICK_FOLDER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Version 11+ needs the user to pick the folder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppStorage.rootUri == null) {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The picker opens at primary storage as its starting point.
            pick.putExtra(DocumentsContract.EXTRA_INITIAL_URI, AppStorage.primaryDocumentUri);
            // The answer arrives in onActivityResult; until then the thread started below stays
            // blocked.
            startActivityForResult(pick, PICK_FOLDER);
        }

        // Resolve the storage folder; this waits for the pick
        new Thread(() -> AppStorage.getExternalDir(this)).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves rootUri null, so the waiting thread keeps waiting for a later
        // pick.
        if (requestCode == PICK_FOLDER && resultCode == RESULT_OK && data != null) {

            // Hand the picked tree on and wake the waiting thread
            synchronized (AppStorage.class) {
                // Setting and notifying under the AppStorage class lock lets the woken thread see
                // the new rootUri.
                AppStorage.rootUri = data.getData();
                AppStorage.class.notifyAll();
            }
        }
    }
}
