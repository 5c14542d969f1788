/*
 * Keeps the app's shared state in public static fields: the context used to start services, the
 * profile source the OpenVPN side reads, the running flag, the imported text and the connection
 * settings. startService and stopService both go through one method, which sends an action intent
 * to the service class that the current mode picks. The mode therefore has to stay the same from a
 * start until its matching stop, or the stop reaches the other service.
 */
package app.one.ncvpn;

import android.content.Context;
import android.content.Intent;

import app.one.ncvpn.connectionservices.DNSTTServiceManager;
import app.one.ncvpn.connectionservices.OpenVPNManager;

import vpn.ConfigSource;

/**
 * The bridge between the app's screen and the tunnel services: it holds the settings that
 * ConfigProvider reads, the imported config text and the running flag, and starts or stops the
 * service of the connection mode ("DNSTT", else OpenVPN).
 */
public class ServiceManagerModule {

    /**
     * Must be set, as MainActivity.onCreate does, before any start or stop; with null, building
     * the intent fails.
     */
    public static Context reactContext;
    public static ConfigSource OvpnConfigs = new ConfigProvider();
    public static boolean IS_SERVICE_RUNNING = false;
    public static String getImportedConfigContent = "";

    public static String getConnectionMode = "OVPN";
    public static String getOVPNCert = "";
    public static String getNetworkName = "";
    public static String getUsuarioSSH = "";
    public static String getSenhaSSH = "";
    /**
     * A boxed Boolean, so it can be null; ConfigProviderTest shows that buildConfig then returns
     * null.
     */
    public static Boolean getIsCustomDNS = false;
    public static String getDNS1 = "";
    public static String getDNS2 = "";
    public static String getDNSTTDNS = "";
    public static String getDNSTTKEY = "";
    public static String getDNSTTNS = "";
    public static String getProxyIP = "";
    public static String getProxyPort = "";
    public static String getProxyUs = "";
    public static String getProxyPw = "";
    public static String getPayloadKey = "";
    public static String getSNI = "";
    public static String getServidorDomain = "";
    public static String getTLSVersion = "";
    public static String getProtocol = "";
    public static String getUDPAddr = "";
    public static String getUDPPort = "";
    public static boolean getIsConfigLock = false;
    public static boolean getisEnableSSHCompress = false;
    public static boolean getisEnableUDP = false;
    public static boolean getisEnableWakelock = false;
    public static boolean getisEnableTCPDelay = false;
    public static boolean getisEnableNotification = false;

    public static void startService() {
        sendToService("START_SERVER");
    }

    public static void stopService() {
        sendToService("STOP_SERVER");
    }

    private static void sendToService(String action) {
        // Any mode other than exactly "DNSTT", including null, goes to OpenVPN; for example
        // "dnstt" in lower case starts OpenVPNManager.
        Class<?> service = "DNSTT".equals(getConnectionMode) ? DNSTTServiceManager.class : OpenVPNManager.class;
        Intent intent = new Intent(reactContext, service);
        intent.setAction(action);
        reactContext.startService(intent);
    }
}
