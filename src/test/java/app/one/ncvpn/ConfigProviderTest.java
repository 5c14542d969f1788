/*
 * Checks ConfigProvider under Robolectric against the static settings in ServiceManagerModule.
 * setUp writes the shared settings before each test. Because the fields are static, values set
 * inside one test, such as the SNI or the cert, stay for later tests. The tests pin down how the
 * getters trim settings, how the profile text gains the local proxy lines, and how buildConfig
 * fills and registers a profile.
 */
package app.one.ncvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import profile.VpnConfig;

@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {

    static final String OVPN = "client\nremote vpn.server.test 443 tcp\n<ca>\nCERT\n</ca>\n";

    @Before
    public void setUp() {
        ConfigProvider.appContext = RuntimeEnvironment.getApplication();
        ServiceManagerModule.getNetworkName = "Net";
        ServiceManagerModule.getUsuarioSSH = "user";
        ServiceManagerModule.getSenhaSSH = "secret";
        // The spaces around the address check that getProxyIp trims them, while getDnsttKey
        // returns " key " unchanged.
        ServiceManagerModule.getProxyIP = " 127.0.0.1 ";
        ServiceManagerModule.getIsCustomDNS = true;
        ServiceManagerModule.getDNS1 = "1.1.1.1";
        ServiceManagerModule.getDNS2 = "1.0.0.1";
    }

    @Test
    public void gettersReadTheModuleSettings() {
        // Inner spaces are removed too: "sni .test" becomes "sni.test".
        ServiceManagerModule.getSNI = "sni .test";
        ServiceManagerModule.getServidorDomain = " server.test";
        ServiceManagerModule.getDNSTTKEY = " key ";
        ServiceManagerModule.getUDPAddr = "127.0.0.1";
        ServiceManagerModule.getUDPPort = "7300";

        assertEquals("127.0.0.1", ConfigProvider.getProxyIp());
        assertEquals("sni.test", ConfigProvider.getSni());
        assertEquals("server.test", ConfigProvider.getServerDomain());
        assertEquals(" key ", ConfigProvider.getDnsttKey());
        assertEquals("127.0.0.1:7300", ConfigProvider.getUdpAddress());
        assertEquals(Boolean.TRUE, ConfigProvider.getCustomDns());
    }

    @Test
    public void buildConfigLaysTheSettingsOverTheStoredProfile() {
        ServiceManagerModule.getOVPNCert = OVPN;
        ConfigProvider provider = (ConfigProvider) ServiceManagerModule.OvpnConfigs;
        String text = provider.getConfigText();
        assertEquals(OVPN + "\nremote 127.0.0.1 8084\n\nhttp-proxy 127.0.0.1 8084\n", text);

        VpnConfig profile = provider.buildConfig(text);
        assertEquals("Net", profile.name);
        assertEquals("vpn.server.test", profile.serverName);
        assertEquals("app.one.ncvpn", profile.creatorPackage);
        assertEquals("user", profile.username);
        assertEquals("secret", profile.password);
        assertEquals("1.1.1.1", profile.dns1);
        assertEquals("1.0.0.1", profile.dns2);
        assertEquals("0.0.0.0/0", profile.customRoutes);
        assertEquals("127.0.0.1", profile.proxyAddress);
        assertEquals("http-proxy 127.0.0.1 8084", profile.customConfigOptions);
        // buildConfig also registers the profile as ProfileManager's temporary profile, the same
        // object it returns.
        assertSame(profile, ProfileManager.temporaryProfile);

        ServiceManagerModule.getIsCustomDNS = false;
        profile = provider.buildConfig(text);
        assertEquals("8.8.8.8", profile.dns1);
        assertEquals("8.8.4.4", profile.dns2);
    }

    @Test
    public void buildConfigGivesNullForAnUnusableProfile() {
        ConfigProvider provider = new ConfigProvider();
        // A text with no remote line gives null, as does one with no CA; a null custom-DNS flag
        // also yields null rather than an exception.
        assertNull(provider.buildConfig("client\n<ca>\nCERT\n</ca>\n"));
        assertNull(provider.buildConfig("remote vpn.server.test 443\n"));
        ServiceManagerModule.getIsCustomDNS = null;
        assertNull(provider.buildConfig(OVPN));
    }
}
