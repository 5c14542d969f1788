/*
 * Checks OpenVPNManager with the OpenVPN engine service created in Robolectric and bound through
 * the shadow application, so starting a profile and the state changes pushed through VpnStatus all
 * run in one process. setUp supplies a minimal profile text with a CA and custom DNS turned off.
 * start() sends START_SERVER and idles the main looper so that posted work runs. The tests cover
 * the services started, the logged states, the stop on auth failure, reconnect handling and the
 * injector's relay.
 */
package app.one.ncvpn.connectionservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.one.ncvpn.ConfigProvider;
import app.one.ncvpn.ServiceManagerModule;
import app.one.ncvpn.injector.InjectionService;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OpenVPNManagerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConfigProvider.appContext = app;
        ServiceManagerModule.reactContext = app;
        ServiceManagerModule.getOVPNCert = "client\n<ca>\nCERT\n</ca>\n";
        ServiceManagerModule.getIsCustomDNS = false;
        OpenVPNService engine = Robolectric.buildService(OpenVPNService.class).create().get();
        // Makes a bind to OpenVPNService receive this engine's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), engine.onBind(null));
    }

    private ServiceController<OpenVPNManager> start() {
        ServiceController<OpenVPNManager> controller = Robolectric.buildService(OpenVPNManager.class, new Intent("START_SERVER")).create().startCommand(0, 1);
        // Runs what the start posted to the main thread before the test reads logs and intents.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static boolean logged(String line) {
        return ShadowLog.getLogsForTag("NCVPN").stream().anyMatch(item -> item.msg.contains(line));
    }

    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Gives "short class name, space, action" for the next started service, or null when none
        // is queued; the short name is relative to the app package, hence
        // ".injector.InjectionService".
        return intent == null ? null : intent.getComponent().getShortClassName() + " " + intent.getAction();
    }

    @Test
    public void startLaunchesTheProfileAndAuthFailedStopsTheService() {
        ServiceController<OpenVPNManager> controller = start();
        assertTrue(ServiceManagerModule.IS_SERVICE_RUNNING);
        // Start order: first the injector with no action, then the engine with its START_SERVICE
        // action.
        assertEquals(".injector.InjectionService null", nextStarted());
        assertEquals(OpenVPNService.class.getName() + " " + OpenVPNService.START_SERVICE, nextStarted());
        assertTrue(logged("Waiting for the server"));

        VpnStatus.updateState("AUTH", "", ConnectionStatus.LEVEL_START);
        shadowOf(Looper.getMainLooper()).idle();
        // State lines are logged as HTML in an orange colour, so the check matches that markup
        // exactly.
        assertTrue(logged("<strong><font color=\"#ff8c00\">Authenticating</strong>"));

        VpnStatus.updateState("AUTH_FAILED", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        // AUTH_FAILED makes the manager send STOP_SERVER to itself; the shadow only records the
        // intent, so the test delivers it by hand.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNManager.class.getName() + " STOP_SERVER", stop.getComponent().getClassName() + " " + stop.getAction());
        controller.withIntent(stop).startCommand(0, 2);
        assertFalse(ServiceManagerModule.IS_SERVICE_RUNNING);
        assertTrue(logged("OpenVPN authentication failed"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The stop also stops the injector.
        assertEquals(InjectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void reconnectingRestartsInjectionOnlyWithANetwork() {
        ServiceController<OpenVPNManager> controller = start();
        // Discards the two services that start() started, so later checks see only what
        // reconnecting starts.
        nextStarted();
        nextStarted();
        VpnStatus.updateState("RECONNECTING", "", ConnectionStatus.LEVEL_START);
        // Each RECONNECTING state with a connected network starts the injector again, with no
        // action.
        assertEquals(".injector.InjectionService null", nextStarted());

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the reconnect starts nothing but is still logged.
        shadowOf(manager).setActiveNetworkInfo(null);
        VpnStatus.updateState("RECONNECTING", "", ConnectionStatus.LEVEL_START);
        assertNull(nextStarted());
        assertTrue(logged("Reconnecting OpenVPN"));
        controller.withIntent(new Intent("STOP_SERVER")).startCommand(0, 2);
    }

    @Test
    public void injectionSendsThePayloadToTheProxyAndRelaysTheAnswer() throws Exception {
        String payload = "GET / HTTP/1.1\r\nHost: server.test\r\n\r\n";
        // Port 0 lets the system pick a free port for the fake upstream proxy.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ServiceManagerModule.getProxyIP = "127.0.0.1";
            ServiceManagerModule.getProxyPort = String.valueOf(proxy.getLocalPort());
            ServiceManagerModule.getPayloadKey = payload;
            ServiceController<InjectionService> injection = Robolectric.buildService(InjectionService.class).create().startCommand(0, 1);
            try (Socket client = new Socket("127.0.0.1", 8084)) {
                client.setSoTimeout(10000);
                // The CONNECT header is read and dropped, so the proxy must receive only the
                // payload.
                client.getOutputStream().write("CONNECT server.test:1194 HTTP/1.0\r\n\r\n".getBytes());
                try (Socket upstream = proxy.accept()) {
                    upstream.setSoTimeout(10000);
                    assertEquals(payload, read(upstream.getInputStream(), payload.length()));
                    upstream.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                    // 19 is the byte length of the proxy's answer, which must reach the client
                    // unchanged.
                    assertEquals("HTTP/1.1 200 OK\r\n\r\n", read(client.getInputStream(), 19));
                }
            } finally {
                // Destroying the service closes port 8084, so a later run can bind it again.
                injection.destroy();
            }
        }
    }

    private static String read(InputStream in, int length) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < length) {
            // Reads one byte per call until length bytes have arrived; the 10 second socket
            // timeout ends a stall.
            out.write(in.read());
        }
        return out.toString();
    }
}
