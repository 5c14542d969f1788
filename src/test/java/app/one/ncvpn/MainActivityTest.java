/*
 * Drives MainActivity through Robolectric and reads back the intents it sends. It checks the
 * context hand-off and the text box after setup, then the connect button in both modes and both
 * states, then export. Because the test sets the static flag and mode by hand, it checks the
 * choice of service and action, not the services themselves.
 */
package app.one.ncvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import app.one.ncvpn.config.ExportConfig;
import app.one.ncvpn.connectionservices.DNSTTServiceManager;
import app.one.ncvpn.connectionservices.OpenVPNManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startJoinsTheAppAndConnectsByMode() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before setup, so the onResume that setup runs copies it into the box.
        ServiceManagerModule.getImportedConfigContent = "imported";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(app, ConfigProvider.appContext);
        assertSame(app, ServiceManagerModule.reactContext);
        assertEquals("imported", ((EditText) activity.findViewById(R.id.config)).getText().toString());

        ServiceManagerModule.IS_SERVICE_RUNNING = false;
        ServiceManagerModule.getConnectionMode = "DNSTT";
        activity.findViewById(R.id.connect).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DNSTTServiceManager.class.getName(), started.getComponent().getClassName());
        assertEquals("START_SERVER", started.getAction());

        // The flag is set to true with no service running, so the click sends STOP_SERVER, and
        // OpenVPN mode routes it to OpenVPNManager.
        ServiceManagerModule.IS_SERVICE_RUNNING = true;
        ServiceManagerModule.getConnectionMode = "OVPN";
        activity.findViewById(R.id.connect).performClick();
        started = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNManager.class.getName(), started.getComponent().getClassName());
        assertEquals("STOP_SERVER", started.getAction());

        activity.findViewById(R.id.export_config).performClick();
        Intent export = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExportConfig.class.getName(), export.getComponent().getClassName());
        // The exported content is the box text, which here is still the imported value.
        assertEquals("imported", export.getStringExtra("CONFIG_CONTENT"));
    }
}
