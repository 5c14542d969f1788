/*
 * Runs DNSTTServiceManager against a shell script named libdnstt.so, placed in a temporary folder
 * set as the native library folder. This checks the real launch path, argument building, process
 * lookup and kill. setUp points nativeLibraryDir at the folder and sets the DNSTT settings. The
 * second test leaves the folder empty to reach the missing-binary error.
 */
package app.one.ncvpn.connectionservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import app.one.ncvpn.ServiceManagerModule;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DNSTTServiceManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File libDir;

    @Before
    public void setUp() throws Exception {
        libDir = folder.newFolder("lib");
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        ServiceManagerModule.getDNSTTDNS = "127.0.0.1";
        ServiceManagerModule.getDNSTTKEY = "pubkey";
        ServiceManagerModule.getDNSTTNS = "t.ns.test";
    }

    @Test
    public void startRunsDnsttWithTheSettingsAndStopKillsIt() throws Exception {
        File args = new File(libDir, "args");
        Files.write(new File(libDir, "libdnstt.so").toPath(),
                ("#!/bin/sh\ntrap '' TERM\nhead -c 100000 /dev/zero\nhead -c 100000 /dev/zero >&2\necho \"$@\" > " + args + "\nwhile true; do sleep 1; done\n").getBytes());
        ServiceManagerModule.getisEnableWakelock = true;

        ServiceController<DNSTTServiceManager> controller = Robolectric.buildService(DNSTTServiceManager.class, new Intent("START_SERVER")).create().startCommand(0, 1);
        assertTrue(ServiceManagerModule.IS_SERVICE_RUNNING);
        assertFalse(SSHManager.stopRequested);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        for (int i = 0; i < 50 && !args.exists(); i++) {
            Thread.sleep(100);
        }
        assertEquals("-udp 127.0.0.1:53 -pubkey pubkey t.ns.test 127.0.0.1:9399\n", new String(Files.readAllBytes(args.toPath())));
        assertTrue(DNSTTServiceManager.findPid("libdnstt") > 0);

        long stopStart = System.currentTimeMillis();
        controller.withIntent(new Intent("STOP_SERVER")).startCommand(0, 2);
        // The stop command must return within a second even though the process ignores TERM.
        assertTrue(System.currentTimeMillis() - stopStart < 1000);
        for (int i = 0; i < 50 && dnsttRuns(); i++) {
            Thread.sleep(100);
        }
        assertFalse(dnsttRuns());
        assertFalse(ServiceManagerModule.IS_SERVICE_RUNNING);
        // Stopping also sets SSHManager's stop flag, releases the wake lock taken on start and
        // stops the service itself.
        assertTrue(SSHManager.stopRequested);
        assertFalse(wakeLock.isHeld());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    private static boolean dnsttRuns() {
        // Matches the full command line from the JVM's process list, independently of the
        // service's own findPid.
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains("libdnstt"));
    }

    @Test
    public void startWithoutTheBinaryLogsTheError() {
        ServiceManagerModule.getisEnableWakelock = false;
        Robolectric.buildService(DNSTTServiceManager.class, new Intent("START_SERVER")).create().startCommand(0, 1);
        // The exact debug line under the NCVPN tag that the service logs when the binary is
        // missing.
        assertTrue(ShadowLog.getLogsForTag("NCVPN").stream().anyMatch(item -> item.type == Log.DEBUG
                && item.msg.equals("DNSTT service error: java.io.IOException: DNSTT lib no found!")));
    }
}
