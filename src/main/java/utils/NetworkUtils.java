/*
 * Two independent helpers that query the system on every call. One asks the connectivity service
 * for a connected active network; the other walks the network interfaces for an address.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null and therefore false; OpenVPNManagerTest clears the active
        // network to stop the injector restarting on reconnect.
        return info != null && info.isConnected();
    }

    /**
     * The first IPv4 address of this device that is not a loopback one, or null when there is none.
     */
    public static String getLocalIpAddress() throws SocketException {
        // Interfaces and their addresses are checked in the order the system lists them; a device
        // with only IPv6 addresses gives null.
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                    return addr.getHostAddress();
                }
            }
        }
        return null;
    }
}
