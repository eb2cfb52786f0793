package app.buoy;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Reads this device's network identity for the location submission. Every call gives empty text
 * when there is nothing to report.
 */
public abstract class NetworkInfo {

    /**
     * The hardware (MAC) address of the named interface, such as "wlan0", as colon-separated hex.
     */
    public static String interfaceAddress(String ifName) {
        try {
            NetworkInterface nif = NetworkInterface.getByName(ifName);
            // getByName gives null for an unknown name, and getHardwareAddress gives null when no
            // address can be read; both end in empty text.
            byte[] mac = (nif == null) ? null : nif.getHardwareAddress();
            if (mac == null)
                return "";
            StringBuilder text = new StringBuilder();
            for (byte b : mac) {
                if (text.length() > 0) text.append(':');
                // %02x prints a byte as two unsigned hex digits, so bytes 0x0A, 0xFF give "0a:ff".
                text.append(String.format("%02x", b));
            }
            return text.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * The first non-loopback IPv4 address (ipv4 true) or IPv6 address (ipv4 false).
     */
    public static String ipAddress(boolean ipv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    // The first match in system order wins; ipv4 false accepts any non-IPv4
                    // address.
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == ipv4)
                        return addr.getHostAddress();
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }
}
