// Stand-in for the VPN engine library's launcher (the library is not served here): there is no
// OpenVPN process nor tun device, so it only reports that the profile waits for one, or that no
// process runs when there is no profile.
package de.blinkt.openvpn.core;

import android.content.Context;

import profile.VpnConfig;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnConfig profile, Context context) {
        if (profile == null) {
            VpnStatus.updateState("NOPROCESS", "No profile to start", ConnectionStatus.LEVEL_NOTCONNECTED);
        } else {
            VpnStatus.updateState("WAIT", profile.name, ConnectionStatus.LEVEL_START);
        }
    }
}
