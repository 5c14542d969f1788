/*
 * Supplies connection settings to the VPN code by reading static fields of ServiceManagerModule,
 * and turns OpenVPN text into a ready profile through the ConfigSource methods. getConfigText
 * takes the stored OpenVPN certificate text and adds remote and http-proxy lines for port 8084 on
 * the loopback address. buildConfig parses that text, then overlays credentials, DNS, routing and
 * proxy settings taken from the same getters, and registers the result with ProfileManager. The
 * static appContext must be assigned before buildConfig runs, because the profile check, the error
 * text, the package name and the registration all use it.
 */
package app.one.ncvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.StringReader;

import logging.Logger;
import profile.VpnConfig;
import vpn.ConfigSource;

public class ConfigProvider implements ConfigSource {

    public static Context appContext;
    public static SharedPreferences prefs;


    /**
     * Each getter returns the value the ServiceManagerModule field holds at the moment of the
     * call; nothing is cached here, so a value stored there is seen by the next call.
     */
    public static boolean isSshCompressEnabled() {
        return ServiceManagerModule.getisEnableSSHCompress;
    }
    
    public static boolean isUdpEnabled() {
        return ServiceManagerModule.getisEnableUDP;
    }
    
        public static boolean isWakelockEnabled() {
        return ServiceManagerModule.getisEnableWakelock;
    }

    public static String getOvpnCert() {
        return ServiceManagerModule.getOVPNCert;
    }
    
    public static String getConnectionMode() {
        return ServiceManagerModule.getConnectionMode;
    }

    public static String  getDns1() {
        return ServiceManagerModule.getDNS1;
    }

    public static String getDns2() {
        return ServiceManagerModule.getDNS2;
    }

    public static String getDnsttDns() {
        return ServiceManagerModule.getDNSTTDNS;
    }

    public static String getDnsttKey() {
        return ServiceManagerModule.getDNSTTKEY;
    }

    public static String getDnsttNs() {
        return ServiceManagerModule.getDNSTTNS;
    }

    public static boolean isConfigLocked() {
        return ServiceManagerModule.getIsConfigLock;
    }

    public static String getNetworkName() {
        return ServiceManagerModule.getNetworkName;
    }

    public static String getPayloadKey() {
        return ServiceManagerModule.getPayloadKey;
    }


    public static String getProtocol() {
        return ServiceManagerModule.getProtocol;
    }

    public static String getProxyIp() {
        // Every space is removed, not only the leading and trailing ones, so "a b" becomes "ab";
        // the SNI and server domain getters do the same.
        return ServiceManagerModule.getProxyIP.replace(" ", "");
    }

    public static String getProxyPassword() {
        return ServiceManagerModule.getProxyPw;
    }

    public static String getProxyPort() {
        return ServiceManagerModule.getProxyPort;
    }

    public static String getProxyUser() {
        return ServiceManagerModule.getProxyUs;
    }

    public static String getSni() {
        return ServiceManagerModule.getSNI.replace(" ", "");
    }

    public static String getSshPassword() {
        return ServiceManagerModule.getSenhaSSH;
    }

    public static String getServerDomain() {
        return ServiceManagerModule.getServidorDomain.replace(" ", "");
    }

    public static String getTlsVersion() {
        return ServiceManagerModule.getTLSVersion;
    }

    public static String getUdpAddress() {
        // Joins host and port with a colon, so host "h" and port "7300" give "h:7300"; neither
        // part is trimmed.
        return ServiceManagerModule.getUDPAddr + ":" + ServiceManagerModule.getUDPPort;
    }

    public static String getSshUser() {
        return ServiceManagerModule.getUsuarioSSH;
    }

    /**
     * Returns the boxed field as it is; buildConfig unboxes it in an if, so the stored value must
     * be non-null by then.
     */
    public static Boolean getCustomDns() {
        return ServiceManagerModule.getIsCustomDNS;
    }
    
    public static boolean isTcpDelayEnabled() {
        return ServiceManagerModule.getisEnableTCPDelay;
    }
    
        public static boolean isNotificationEnabled() {
        return ServiceManagerModule.getisEnableNotification;
    }

    /**
     * Parses the OpenVPN text, overlays the app settings and registers the result as the temporary
     * profile. Every exception, including a failed profile check, is logged, and null is
     * returned.
     */
    @Override
    public VpnConfig buildConfig(String content) {
        try {
            ConfigParser parser = new ConfigParser();
            // Parse errors surface as exceptions, which the catch below turns into a log line and
            // a null result.
            parser.parseConfig(new StringReader(content));
            VpnConfig profile = parser.convertProfile();
            profile.name = getNetworkName();

            // checkProfile returns a string resource id; any id other than no_error_found becomes
            // an exception carrying that resource's text, so the text reaches the log and no
            // settings are overlaid.
            if (profile.checkProfile(appContext) != R.string.no_error_found) {
                throw new RemoteException(appContext.getString(profile.checkProfile(appContext)));
            }
            profile.creatorPackage = appContext.getPackageName();
            // The SSH username and password are reused as the OpenVPN credentials.
            profile.username = getSshUser();
            profile.password = getSshPassword();

            // DNS is overridden in both branches with an empty search domain; only the server pair
            // differs, the user's DNS1 and DNS2 when custom DNS is on, and a fixed pair otherwise.
            if (getCustomDns()) {
                profile.overrideDns = true;
                profile.searchDomain = "";
                profile.dns1 = getDns1();
                profile.dns2 = getDns2();
            } else {
                profile.overrideDns = true;
                profile.searchDomain = "";
                profile.dns1 = "8.8.8.8";
                profile.dns2 = "8.8.4.4";
            }

            profile.useDefaultRoute = false;
            profile.customRoutes = "0.0.0.0/0";
            profile.proxyAddress = getProxyIp();
            profile.useCustomConfig = true;
            // The http-proxy option is appended straight after the existing custom options text
            // and points at the same loopback endpoint, port 8084, that getConfigText writes.
            profile.customConfigOptions = profile.customConfigOptions + "http-proxy " + "127.0.0.1" + " 8084";

            // Registration happens only after every overlay step has succeeded.
            ProfileManager.setTemporaryProfile(appContext, profile);
            return profile;
        } catch (Exception e) {
            Logger.d(e.getMessage());
        }
        return null;
    }

    @Override
    public String getConfigText() {
        // The stored certificate text forms the start of the config and is concatenated as it is,
        // so a null value would appear as the text "null".
        String conf = getOvpnCert();
        String configText = "";
        try {
            configText += conf;
            // The leading newline keeps the remote line separate even when the certificate text
            // has no trailing line break; both the remote and the http-proxy lines point at port
            // 8084 on 127.0.0.1.
            configText += "\nremote " + "127.0.0.1" + " 8084\n";
            configText += "\nhttp-proxy " + "127.0.0.1" + " 8084\n";
        } catch (Exception e) {
            Log.d("", e.getMessage());
        }
        return configText;
    }

}
