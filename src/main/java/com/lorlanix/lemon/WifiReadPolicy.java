/*
 * The rules for the Wi-Fi bridge: which page commands carry a request id, and which SSID and BSSID
 * values WifiInfo reports are fit to hand to the page. Every method returns 0 or null for a value
 * it will not accept, so callers treat "no id" and "not reported" alike.
 */
package com.lorlanix.lemon;

import android.net.wifi.WifiManager;

import java.util.Locale;

final class WifiReadPolicy {
    private WifiReadPolicy() {
    }

    /**
     * The id after prefix, of the same form as the voice commands' ids, e.g. 7 for
     * "lorlanix:wifi-read:7". Zero means no id: a null command, another prefix, "0", a leading
     * zero, a sign or more than nine digits.
     */
    static int commandId(String command, String prefix) {
        if (command == null || !command.startsWith(prefix)) return 0;
        String id = command.substring(prefix.length());
        return id.matches("[1-9][0-9]{0,8}") ? Integer.parseInt(id) : 0;
    }

    /**
     * WifiInfo quotes a UTF-8 name and leaves other names as hex digits; the quotes are dropped.
     * Null, empty and the unknown-SSID placeholder are not reported.
     */
    static String ssid(String raw) {
        if (raw == null || WifiManager.UNKNOWN_SSID.equals(raw)) return null;
        String name = raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")
                ? raw.substring(1, raw.length() - 1)
                : raw;
        return name.isEmpty() ? null : name;
    }

    /**
     * Six colon-separated hex pairs in lower case. Malformed values and the addresses Android
     * reports in place of a hidden one are not reported.
     */
    static String bssid(String raw) {
        if (raw == null || !raw.matches("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}")) return null;
        String address = raw.toLowerCase(Locale.ROOT);
        return address.equals("02:00:00:00:00:00") || address.equals("00:00:00:00:00:00")
                ? null
                : address;
    }
}
