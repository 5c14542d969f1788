/*
 * Saves a config string to a document the user chooses. onCreate reads CONFIG_NAME and
 * CONFIG_CONTENT from the launching intent and, when both are present, opens the system
 * create-document picker with request code 1 and a suggested name of the config name plus ".vpn".
 * onActivityResult then writes the content to the returned URI. The activity finishes after a
 * save, after a write error, or after the picker is cancelled, showing a toast for the save and
 * for the error.
 */
package app.one.ncvpn.config;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.one.ncvpn.R;

import java.io.IOException;
import java.io.OutputStream;

public class ExportConfig extends AppCompatActivity {

    private String title = "Export Config";
    private String configName;
    private String configContent;


    /**
     * Export config logic zone
     */

    private void launchExportDialog(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // MIME type of the file to create.
        intent.setType("text/plain");
        // Optionally, specify a URI for the directory that should be opened in
        // the system file picker when your app creates the document.
        intent.putExtra(Intent.EXTRA_TITLE, configName + ".vpn");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        // Request code 1 is the value onActivityResult checks to recognise this picker's answer.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        if (requestCode == 1) {
            if (result == AppCompatActivity.RESULT_OK) {
                try {
                    Uri uri = data.getData();
                    OutputStream outputStream = getContentResolver().openOutputStream(uri);
                    // The whole content is written in one call, as bytes in the platform default
                    // charset.
                    outputStream.write(configContent.getBytes());
                    outputStream.close();
                    Toast.makeText(ExportConfig.this, getString(R.string.file_saved), Toast.LENGTH_SHORT).show();
                    finish();
                } catch (IOException e) {
                    Toast.makeText(ExportConfig.this, getString(R.string.error_wr_file), Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }
            } else {
                finish();
            }
        } else {
            // Any other request code is reported as a failed write.
            Toast.makeText(ExportConfig.this, getString(R.string.error_wr_file), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * End export config logic zone
     */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        // Both extras are required; if either is missing, the activity closes without showing the
        // picker.
        if (bundle != null && bundle.getString("CONFIG_NAME") != null && bundle.getString("CONFIG_CONTENT") != null) {

            configName = bundle.getString("CONFIG_NAME");
            configContent = bundle.getString("CONFIG_CONTENT");

            launchExportDialog(Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/Download"));
        } else {
            finish();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

    }


}
