/*
 * Loads a config file's text and stores it in ServiceManagerModule.getImportedConfigContent.
 * onCreate refuses while the service-running flag is set. Otherwise, a launch carrying a file or
 * content URI is read at once and leads back to MainActivity, while any other launch opens a file
 * picker with request code 2, whose result onActivityResult reads. readConfigFile collects the
 * lines, each followed by a newline; deliverConfig then stores the text, optionally starts
 * MainActivity and finishes.
 */
package app.one.ncvpn.config;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.one.ncvpn.MainActivity;
import app.one.ncvpn.R;
import app.one.ncvpn.ServiceManagerModule;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ImportConfig extends AppCompatActivity {

    /**
     * Set in onCreate and true only for launches that carried a file or content URI; it tells
     * deliverConfig to open MainActivity afterwards.
     */
    private boolean returnToMain = false;


    /**
     * Import config logic zone
     */


    private void openFilePicker(Uri pickerInitialUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is accepted; the content is not checked here.
            intent.setType("*/*");
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            // A failure to launch the picker shows config_not_com and closes the activity.
            Toast.makeText(ImportConfig.this, getString(R.string.config_not_com), Toast.LENGTH_SHORT).show();
            finish();
            e.printStackTrace();

        }

    }

    public void readConfigFile(Uri uri) {

        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            // A copy is also written to the private file "newFileName". MODE_PRIVATE replaces it
            // on each import, and each line is written with a line break.
            FileOutputStream copy = openFileOutput("newFileName", MODE_PRIVATE);
            StringBuilder content = new StringBuilder();
            String line = "";
            // Lines are read in the platform default charset; CRLF endings become a single
            // newline, so "a\r\nb" yields "a\nb\n".
            while ((line = reader.readLine()) != null) {
                copy.write((line + "\n").getBytes());
                content.append(line).append("\n");
            }
            // The text is delivered before the streams are closed; finish only schedules the
            // activity's end, so the closes below still run.
            deliverConfig(content.toString());
            reader.close();
            copy.close();
        } catch (IOException e) {
            // Only IOException is handled here; it shows erro_read_conf and closes the activity.
            Toast.makeText(ImportConfig.this, getString(R.string.erro_read_conf), Toast.LENGTH_SHORT).show();
            finish();
            e.printStackTrace();
        }
    }

    /**
     * End import config logic zone
     */


    /**
     * Receive config content then finish this
     *
     * @param configContent String
     */
    private void deliverConfig(String configContent) {
        // Kept in a static field, so the text stays reachable after this activity is gone.
        ServiceManagerModule.getImportedConfigContent = configContent;
        if (returnToMain) {
            Intent mainAct = new Intent(this, MainActivity.class);
            mainAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainAct);
        }
        finish();
    }

    /**
     * this zone for starting import config process
     */


    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        // Only request code 2, the picker, is handled; if data is null, as can happen when the
        // picker is cancelled, getData throws and the catch just finishes.
        if (requestCode == 2) {
            try {
                Uri uri = data.getData();
                readConfigFile(uri);
            } catch (Exception e) {
                finish();
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();


        String scheme = intent.getScheme();

        // Importing is refused while IS_SERVICE_RUNNING is true; the discon_import toast is shown
        // and the activity closes.
        if (!ServiceManagerModule.IS_SERVICE_RUNNING) {

            // A null scheme, or any scheme other than file or content, means no file came with the
            // intent, so the user picks one.
            if (scheme == null || ( !scheme.equals("file") && !scheme.equals("content"))) {
                returnToMain = false;
                openFilePicker(Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/Download"));
                // stay open until the picker returns its result
                return;
            } else {
                returnToMain = true;
                Uri configUri = intent.getData();
                try {
                    readConfigFile(configUri);
                } catch (Exception e) {
                    Toast.makeText(ImportConfig.this, getString(R.string.config_not_com), Toast.LENGTH_SHORT).show();
                    finish();

                }
            }


        } else {
            Toast.makeText(ImportConfig.this, getString(R.string.discon_import), Toast.LENGTH_SHORT).show();
        }
        // Reached after a direct read or a refused import; the picker path has already returned
        // above.
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }


}
