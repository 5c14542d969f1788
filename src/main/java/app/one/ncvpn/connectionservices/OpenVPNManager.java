/*
 * Controls an OpenVPN session through the START_SERVER and STOP_SERVER intent actions. Starting
 * logs the local IP, starts InjectionService, binds OpenVPNService and launches OpenVPN with the
 * profile the ConfigSource builds from its own config text; that source is
 * ServiceManagerModule.OvpnConfigs, read in onCreate. A VpnStatus state listener turns OpenVPN
 * state names into log lines, restarts InjectionService on RECONNECTING and sends this service
 * STOP_SERVER on AUTH_FAILED. Stopping clears the running flag, leaves the foreground, stops
 * InjectionService, stops OpenVPN through its management interface, unbinds and stops this
 * service.
 */
package app.one.ncvpn.connectionservices;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.one.ncvpn.R;
import app.one.ncvpn.ServiceManagerModule;
import app.one.ncvpn.ConfigProvider;

import utils.NetworkUtils;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import app.one.ncvpn.injector.InjectionService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

import logging.Logger;
import vpn.ConfigSource;

public class OpenVPNManager extends Service {
    private static final String TAG = OpenVPNManager.class.getSimpleName();
    /**
     * Filled by the binding callbacks below; it is null before binding completes and after a
     * disconnect, so unregisterVpn checks it before use.
     */
    protected static OpenVPNService vpnService;
    public ConfigSource configProvider;
    private final ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            vpnService = ((OpenVPNService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            vpnService = null;
        }
    };

    @SuppressLint("HandlerLeak")
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message message) {
            switch (message.what) {
                case 0:
                    Logger.d("<b>" + ConfigProvider.appContext.getString(R.string.CONN));
                    break;
                case 1:
                    Logger.d("<b>" + ConfigProvider.appContext.getString(R.string.DISCON));

                    break;
                case 2:
                    Logger.d(ConfigProvider.appContext.getString(R.string.start_tun_sv));
                    break;
                case 3:
                    Logger.d(ConfigProvider.appContext.getString(R.string.sucess_fw));
                    break;
                case 4:
                    Logger.d("<strong><font color=\"#ff8c00\">" + ConfigProvider.appContext.getString(R.string.authentication) + "</strong>");
                    break;
                case 5:
                    Logger.d(ConfigProvider.appContext.getString(R.string.authentication));
                    break;
                case 6:
                    Logger.d("<strong><font color=red>" + ConfigProvider.appContext.getString(R.string.auth_error_ovpn) + "</strong>");
                    break;
                default:
                    break;
            }
            super.handleMessage(message);
        }

    };

    /**
     * Collects the site-local (private range) addresses of every network interface, each followed
     * by a space, so two such addresses give "a b " with a trailing space. It returns "" when none
     * are found; a SocketException appends an error line to whatever had been gathered so far.
     */
    public static String getLocalIps(boolean useIPv4) {
        StringBuilder localIps = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (addr.isSiteLocalAddress()) {
                        String sAddr = addr.getHostAddress();
                        if (localIps == null) {
                            localIps = new StringBuilder();
                        }
                        localIps.append(sAddr).append(" ");
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            if (localIps == null) {
                localIps = new StringBuilder();
            }
            localIps.append("Something Wrong! ").append(e.toString()).append("\n");
        }
        return localIps == null ? "" : localIps.toString();
    }

    private void logLocalIp() {
        Logger.d("<b>" + getString(R.string.you_ip) + "</b> " +
                getLocalIps(true));
    }

    /**
     * InjectionService is always stopped, but it is started again only when NetworkUtils reports a
     * network, so with no network it stays stopped.
     */
    private void reconnect() {
        Logger.d(ConfigProvider.appContext.getString(R.string.recon_ovpn));

        stopInjection();
        if (NetworkUtils.isNetworkAvailable(OpenVPNManager.this)) {
            startInjection();
        }
    }

    private void startInjection() {
        Intent service = new Intent(OpenVPNManager.this, InjectionService.class);
        try {
            startService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindVpn() {

        final Intent service = new Intent(OpenVPNManager.this, OpenVPNService.class);
        service.setAction(OpenVPNService.START_SERVICE);
        try {
            // BIND_AUTO_CREATE creates OpenVPNService if it is not already running; vpnService is
            // filled once the connection callback arrives.
            bindService(service, vpnConnection, BIND_AUTO_CREATE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The listener is added before OpenVPN is launched, so the first state changes already
        // reach it.
        VpnStatus.addStateListener(stateListener);
        VPNLaunchHelper.startOpenVpn(configProvider.buildConfig(configProvider.getConfigText()), this);
    }

    private void stopInjection() {
        try {
            stopService(new Intent(this, InjectionService.class));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void stopVpn() {
        ServiceManagerModule.IS_SERVICE_RUNNING = false;
        // Each teardown step below has its own try, so a failure in one, such as unbinding a
        // service that was never bound, does not skip the rest; stopSelf runs last.
        stopForeground(true);
        Logger.d("</font><font color=#FF0000>" + ConfigProvider.appContext.getString(R.string.service_stop) + "</br>");

        try {
            stopService(new Intent(OpenVPNManager.this, InjectionService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterVpn();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unbindService(vpnConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf();
    }


    /**
     * Marks the connected profile as disconnected and removes the state listener, so later OpenVPN
     * states no longer reach this service. It then asks the management interface to stop the VPN
     * when both the service and its management are present.
     */
    void unregisterVpn() {
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(OpenVPNManager.this);
            VpnStatus.removeStateListener(stateListener);
            if (vpnService != null) {
                try {
                    if (vpnService != null && vpnService.getManagement() != null)
                        vpnService.getManagement().stopVPN(false);
                } catch (Exception e) {
                    Logger.d(e.getMessage());
                }
            }
        } catch (Exception e) {
            Logger.d(e.getMessage());
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The running flag is set as soon as the service is created, before any start command; the
        // CONNECTED state sets it again.
        ServiceManagerModule.IS_SERVICE_RUNNING = true;
        // Read once per service instance, so a later change to OvpnConfigs is not seen until the
        // service is recreated.
        this.configProvider = ServiceManagerModule.OvpnConfigs;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("START_SERVER")) {
                Logger.d("<b>" + getString(R.string.start_ovpn) + "</b>");
                try {
                    // A failure to read the local IP is only logged and does not stop the start.
                    Logger.d(getString(R.string.local_ip) + " " + NetworkUtils.getLocalIpAddress());
                } catch (Exception e) {
                    Logger.d("IP error");
                    e.printStackTrace();
                }
                // InjectionService is started before OpenVPN is bound and launched.
                startService(new Intent(this, InjectionService.class));
                bindVpn();
            } else if (intent.getAction().equals("STOP_SERVER")) {
                ServiceManagerModule.IS_SERVICE_RUNNING = false;
                Logger.d("<b>" + getString(R.string.stop_ovpn) + "</b>");
                stopVpn();
            }

        }
        return START_STICKY;
    }

    /**
     * Receives OpenVPN state names from VpnStatus; each known name produces a log line, and names
     * not listed have no effect.
     */
    VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {
        @Override
        public void setConnectedVPN(String vpnPackage) {
        }
        @Override
        public void updateState(String currentState, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
            if (currentState.equals("WAIT")) {
                Logger.d(ConfigProvider.appContext.getString(R.string.state_wait));
            } else if (currentState.equals("RECONNECTING")) {
                Logger.d("<strong><font color=\"#ff8c00\">" + ConfigProvider.appContext.getString(R.string.reconnecting) + "</strong>");
                // Every RECONNECTING report restarts InjectionService through reconnect.
                reconnect();
            } else if (currentState.equals("TCP_CONNECT")) {
                // nothing is logged for this state
            } else if (currentState.equals("GET_CONFIG")) {
                Logger.d(ConfigProvider.appContext.getString(R.string.state_get_config));
            } else if (currentState.equals("PUSH_REQUEST")) {
                Logger.d(ConfigProvider.appContext.getString(R.string.send_re_server));
            } else if (currentState.equals("AUTH")) {
                // AUTH is logged through the handler with code 4, in orange; AUTH_FAILED below
                // logs directly.
                messageHandler.sendEmptyMessage(4);
            } else if (currentState.equals("AUTH_FAILED")) {
                Logger.d("<strong><font color=red>" + ConfigProvider.appContext.getString(R.string.auth_error_ovpn) + "</strong>");
                try {
                    // The stop is sent as a new STOP_SERVER command through the React context, so
                    // teardown goes through onStartCommand the same way a user stop does.
                    Intent stopIntent = new Intent(ServiceManagerModule.reactContext, OpenVPNManager.class);
                    stopIntent.setAction("STOP_SERVER");
                    ServiceManagerModule.reactContext.startService(stopIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            } else if (currentState.equals("ASSIGN_IP")) {
                Logger.d(ConfigProvider.appContext.getString(R.string.assign_ip));
            } else if (currentState.equals("CONNECTED")) {
                Logger.d("<b><font color=#49C53C>" + ConfigProvider.appContext.getString(R.string.connected) + "</font></b>");
                // CONNECTED sets IS_SERVICE_RUNNING to true and logs the device's site-local
                // addresses.
                ServiceManagerModule.IS_SERVICE_RUNNING = true;
                logLocalIp();

            } else if (currentState.equals("NOPROCESS")) {
                // nothing is logged for this state
            }

        }
    };
}
