package app.net;

import android.content.Context;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** The device's own network addresses, sent along with the phone checks. */
public final class NetworkUtils {

    /** The first IPv4 address that is not the loopback, or "" when there is none. */
    public static String getIpAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** The hardware address of the first interface that has one, as "aa:bb:..", or "". */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder text = new StringBuilder();
                    for (byte b : mac) {
                        text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b));
                    }
                    return text.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
