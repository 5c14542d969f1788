package profile;

import android.content.Context;

import app.one.ncvpn.R;

/**
 * An OpenVPN profile: the server and CA read from the .ovpn text, with the app's settings laid
 * over them by ConfigProvider.buildConfig.
 */
public class VpnConfig {

    public String name;
    public String creatorPackage;
    public String serverName;
    public String serverPort;
    public String caCert;
    public String username;
    public String password;
    public boolean overrideDns;
    public String searchDomain;
    public String dns1;
    public String dns2;
    public boolean useDefaultRoute;
    public String customRoutes;
    public String proxyAddress;
    public boolean useCustomConfig;
    public String customConfigOptions = "";

    /**
     * Returns R.string.no_error_found for a profile that can be started, else the string id of
     * what is missing.
     */
    public int checkProfile(Context context) {
        if (serverName == null) {
            return R.string.no_remote_defined;
        }
        if (caCert == null) {
            return R.string.no_ca_found;
        }
        return R.string.no_error_found;
    }
}
