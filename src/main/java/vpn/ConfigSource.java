package vpn;

import profile.VpnConfig;

/**
 * Gives OpenVPNManager the profile to launch: the .ovpn text and the profile built from it.
 */
public interface ConfigSource {

    VpnConfig buildConfig(String content);

    String getConfigText();
}
