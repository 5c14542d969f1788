// Stand-in for the VPN engine library's state broadcaster (the library is not served here): it
// hands each reported state to the registered listeners.
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void updateState(String state, String logmessage, ConnectionStatus level) {
        for (StateListener listener : stateListeners) {
            listener.updateState(state, logmessage, 0, level, null);
        }
    }
}
