// Stand-in for the VPN engine library's .ovpn parser (the library is not served here): it reads
// the first remote and the inline <ca> block, which is what VpnConfig.checkProfile looks at.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import profile.VpnConfig;

public class ConfigParser {

    private final VpnConfig profile = new VpnConfig();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        StringBuilder ca = null;
        String line;
        while ((line = lines.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("</ca>")) {
                profile.caCert = ca.toString();
                ca = null;
            } else if (ca != null) {
                ca.append(line).append('\n');
            } else if (words[0].equals("<ca>")) {
                ca = new StringBuilder();
            } else if (words[0].equals("remote") && words.length > 1 && profile.serverName == null) {
                profile.serverName = words[1];
                profile.serverPort = words.length > 2 ? words[2] : "1194";
            }
        }
    }

    public VpnConfig convertProfile() {
        return profile;
    }
}
