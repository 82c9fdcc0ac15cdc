/*
 * Finds the phone's wlan0 interface and formats its hardware address. Whenever that fails, it
 * returns the fixed placeholder address.
 */
package com.dravanex.scale.utils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * The phone's own MAC address, which broadcast scales are told so that they answer this phone.
 */
public class MacUtils {

    /** What the system gives apps in place of a hidden address. */
    private static final String DEFAULT_MAC = "02:00:00:00:00:00";

    /**
     * Private constructor, so the class is used only through its static method.
     */
    private MacUtils() {
    }

    /**
     * The hardware address of wlan0 as "AA:BB:CC:DD:EE:FF"; the default address when the
     * system does not show it.
     */
    public static String getMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Skips every interface whose name is not wlan0, ignoring case.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] bytes = nif.getHardwareAddress();
                // A missing address, or one that is not 6 bytes long, gives the placeholder
                // instead of a partial string.
                if (bytes == null || bytes.length != 6) {
                    return DEFAULT_MAC;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte becomes two uppercase hex digits, so (byte) -1 prints as FF and 10
                    // as 0A.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // Any exception while listing interfaces also gives the placeholder.
            return DEFAULT_MAC;
        }
        // Reached when no interface is named wlan0.
        return DEFAULT_MAC;
    }
}
