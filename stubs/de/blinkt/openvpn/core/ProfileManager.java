// Stand-in for the VPN engine library's profile store (the library is not served here): it keeps
// the temporary profile in memory.
package de.blinkt.openvpn.core;

import android.content.Context;

import profile.VpnConfig;

public class ProfileManager {

    public static VpnConfig temporaryProfile;

    public static void setTemporaryProfile(Context context, VpnConfig profile) {
        temporaryProfile = profile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        temporaryProfile = null;
    }
}
