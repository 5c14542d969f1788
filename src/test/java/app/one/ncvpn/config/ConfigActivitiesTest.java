/*
 * Checks the import and export screens through Robolectric shadows, which let the test act as the
 * document picker, content resolver and toasts. Export asks the system to create a document titled
 * with the network name and writes the content into the document it gets back. Import reads a file
 * from the launching intent or one picked later, stores it in the shared imported text, and is
 * refused while the tunnel runs. Each import test sets the static running flag first, because the
 * tests share it.
 */
package app.one.ncvpn.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.one.ncvpn.MainActivity;
import app.one.ncvpn.ServiceManagerModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivitiesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportWritesTheContentToThePickedDocument() {
        Intent intent = new Intent().putExtra("CONFIG_NAME", "Net").putExtra("CONFIG_CONTENT", "config-text");
        ExportConfig activity = Robolectric.buildActivity(ExportConfig.class, intent).setup().get();
        // The document request is sent during setup, with request code 1 and a title made of the
        // name plus ".vpn".
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals(1, request.requestCode);
        assertEquals("Net.vpn", request.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri uri = Uri.parse("content://documents/Net.vpn");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // Registering the stream lets the test capture what the activity writes to the chosen uri.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, document);
        // Delivering RESULT_OK with the uri triggers the write, a "File saved" toast and finish.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("config-text", document.toString());
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exportWithoutExtrasFinishesAtOnce() {
        // With neither extra, the activity finishes in onCreate and never opens the picker.
        ExportConfig activity = Robolectric.buildActivity(ExportConfig.class).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void importReadsTheOpenedFileAndReturnsToMain() throws Exception {
        ServiceManagerModule.IS_SERVICE_RUNNING = false;
        File file = folder.newFile("net.vpn");
        Files.write(file.toPath(), "client\nremote server.test\n".getBytes());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        ImportConfig activity = Robolectric.buildActivity(ImportConfig.class, intent).setup().get();

        assertEquals("client\nremote server.test\n", ServiceManagerModule.getImportedConfigContent);
        // Besides the shared text, the content is also written to the app file named newFileName.
        assertEquals("client\nremote server.test\n", new String(Files.readAllBytes(activity.getFileStreamPath("newFileName").toPath())));
        // Exactly one activity is started, MainActivity, whose onResume then shows the new text;
        // the following null shows there is no second start.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importIsRefusedWhileTheServiceRuns() throws Exception {
        ServiceManagerModule.IS_SERVICE_RUNNING = true;
        ServiceManagerModule.getImportedConfigContent = "";
        File file = folder.newFile("net.vpn");
        Files.write(file.toPath(), "imported-config".getBytes());
        ImportConfig activity = Robolectric.buildActivity(ImportConfig.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();

        // The shared text stays empty, and a toast tells the user to disconnect first.
        assertEquals("", ServiceManagerModule.getImportedConfigContent);
        assertEquals("Disconnect before importing a config", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importOpenedBareUsesThePickerAndStaysOnIt() throws Exception {
        ServiceManagerModule.IS_SERVICE_RUNNING = false;
        ImportConfig activity = Robolectric.buildActivity(ImportConfig.class).setup().get();
        // Without data in the intent, the picker opens with request code 2, and the activity stays
        // open to receive the result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(2, request.requestCode);
        assertFalse(activity.isFinishing());
        // Drains any plain activity start from setup, so the later null check sees only what the
        // result caused.
        shadowOf(activity).getNextStartedActivity();

        File file = folder.newFile("picked.vpn");
        Files.write(file.toPath(), "picked-config\n".getBytes());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("picked-config\n", ServiceManagerModule.getImportedConfigContent);
        // After a picked file the activity finishes without starting MainActivity, unlike the
        // ACTION_VIEW path.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
