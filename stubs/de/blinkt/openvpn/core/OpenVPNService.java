// Stand-in for the VPN engine library's VpnService (the library is not served here): it binds,
// and stopping it reports that no process runs.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OpenVPNService extends Service {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public OpenVPNService getManagement() {
        return this;
    }

    public boolean stopVPN(boolean replaceConnection) {
        VpnStatus.updateState("NOPROCESS", "VPN stopped", ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
        return true;
    }
}
