/*
 * Wires the launcher screen to the static tunnel state. onCreate stores the application context in
 * the two static holders, which must happen before any connect click, and binds the three buttons.
 * onResume copies the imported config into the text box each time the screen returns, for example
 * after an import.
 */
package app.one.ncvpn;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.one.ncvpn.config.ExportConfig;
import app.one.ncvpn.config.ImportConfig;

/**
 * The launcher: hands the app context to ConfigProvider and ServiceManagerModule, shows the
 * imported config text, and connects or disconnects, imports and exports.
 */
public class MainActivity extends AppCompatActivity {

    private EditText config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The application context, not the activity, goes into the static fields, so they do not
        // hold this screen after it is destroyed.
        ConfigProvider.appContext = getApplicationContext();
        ServiceManagerModule.reactContext = getApplicationContext();
        config = findViewById(R.id.config);

        findViewById(R.id.connect).setOnClickListener(v -> {
            // One button toggles: the shared running flag decides between stop and start.
            if (ServiceManagerModule.IS_SERVICE_RUNNING) {
                ServiceManagerModule.stopService();
            } else {
                ServiceManagerModule.startService();
            }
        });
        findViewById(R.id.import_config).setOnClickListener(v -> startActivity(new Intent(this, ImportConfig.class)));
        findViewById(R.id.export_config).setOnClickListener(v -> {
            Intent export = new Intent(this, ExportConfig.class);
            export.putExtra("CONFIG_NAME", ConfigProvider.getNetworkName());
            // Exports what the box shows now, so edits made in it are saved, not only the imported
            // text.
            export.putExtra("CONFIG_CONTENT", config.getText().toString());
            startActivity(export);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        config.setText(ServiceManagerModule.getImportedConfigContent);
    }
}
