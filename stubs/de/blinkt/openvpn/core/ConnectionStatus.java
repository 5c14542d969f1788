// Stand-in for the VPN engine library's connection level (the library is not served here).
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_NOTCONNECTED
}
