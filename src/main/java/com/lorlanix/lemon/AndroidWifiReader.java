/*
 * Reads the SSID and BSSID of the connected Wi-Fi network, one request at a time, and answers
 * through a Listener with a result or a short error code. read first checks location permission
 * and location services. On Android 12 and later it then waits for a Wi-Fi network callback
 * carrying location info; older releases query WifiManager directly. Each attempt is a Request
 * object, and current points to the live one. Every callback, timeout and answer compares against
 * current, so work from a finished attempt is dropped. Callbacks and the timeout all run on the
 * main looper.
 */
package com.lorlanix.lemon;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

final class AndroidWifiReader {
    /**
     * How long the Android 12+ path waits for a readable Wi-Fi capability update before reporting
     * an error.
     */
    private static final long TIMEOUT_MS = 12_000L;

    interface Listener {
        void result(String ssid, String bssid, long capturedAt);

        void error(String code);
    }

    private final Context context;
    private final ConnectivityManager connectivity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Request current;
    /**
     * Set by destroy; once true, read refuses with unavailable and pending callbacks do nothing.
     */
    private boolean destroyed;

    AndroidWifiReader(Context context) {
        this.context = context.getApplicationContext();
        connectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    void read(Listener listener) {
        if (destroyed) {
            listener.error("unavailable");
            return;
        }
        if (current != null) {
            listener.error("busy");
            return;
        }
        Request request = new Request(listener);
        // Claimed before the prerequisite check because fail only answers the current request.
        current = request;
        String failure = prerequisiteError();
        if (failure != null) {
            fail(request, failure);
            return;
        }
        try {
            // Any exception from registration or querying is mapped to an error code. fail also
            // clears current, so the next read is not refused as busy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) readModern(request);
            else readLegacy(request);
        } catch (SecurityException error) {
            fail(request, "permission");
        } catch (RuntimeException error) {
            fail(request, "unavailable");
        }
    }

    @SuppressWarnings("deprecation")
    private String prerequisiteError() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "permission";
        }
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locations == null) return "unavailable";
        try {
            // Android 9 added a single location switch. Earlier releases treat location as on if
            // either the GPS or the network provider is enabled.
            boolean enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? locations.isLocationEnabled()
                : locations.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return enabled ? null : "location_disabled";
        } catch (SecurityException error) {
            return "permission";
        } catch (RuntimeException error) {
            return "unavailable";
        }
    }

    @SuppressWarnings("deprecation")
    private void readLegacy(Request request) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            fail(request, "unavailable");
            return;
        }
        if (!wifi.isWifiEnabled()) {
            fail(request, "not_connected");
            return;
        }
        WifiInfo info = wifi.getConnectionInfo();
        // Any supplicant state other than COMPLETED counts as not connected.
        if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED) {
            fail(request, "not_connected");
            return;
        }
        snapshot(request, info);
    }

    private void readModern(Request request) {
        if (connectivity == null) {
            fail(request, "unavailable");
            return;
        }
        // FLAG_INCLUDE_LOCATION_INFO asks the platform to keep SSID and BSSID in the WifiInfo
        // transport info instead of redacting them.
        request.callback = new ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
            @Override
            public void onAvailable(Network network) {
                if (current == request) request.networks.add(network);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                if (current != request || destroyed) return;
                // Updates for non-Wi-Fi or VPN networks are ignored and leave the outcome to the
                // timeout.
                if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return;
                request.networks.add(network);
                // Permission or location can be turned off while waiting, so both are checked
                // again on every update.
                String failure = prerequisiteError();
                if (failure != null) {
                    fail(request, failure);
                    return;
                }
                try {
                    Object transport = capabilities.getTransportInfo();
                    if (transport instanceof WifiInfo) snapshot(request, (WifiInfo) transport);
                    else request.unreadable = true;
                } catch (SecurityException error) {
                    fail(request, "permission");
                } catch (RuntimeException error) {
                    fail(request, "unavailable");
                }
            }

            @Override
            public void onLost(Network network) {
                if (current == request) request.networks.remove(network);
            }
        };
        request.timeout = () -> {
            if (current != request) return;
            String failure = prerequisiteError();
            // A failed prerequisite takes priority. Otherwise, unreadable info or any Wi-Fi
            // network still tracked gives unavailable, and seeing nothing gives not_connected.
            fail(
                request,
                failure != null
                    ? failure
                    : request.unreadable || !request.networks.isEmpty()
                    ? "unavailable"
                    : "not_connected"
            );
        };
        NetworkRequest networkRequest = new NetworkRequest.Builder()
            .clearCapabilities()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build();
        // Posted before registering. If registration throws, read's catch calls fail, whose finish
        // removes this timeout, and registered is still false, so no unregister is tried.
        main.postDelayed(request.timeout, TIMEOUT_MS);
        connectivity.registerNetworkCallback(networkRequest, request.callback, main);
        request.registered = true;
    }

    @SuppressWarnings("deprecation")
    private void snapshot(Request request, WifiInfo info) {
        String failure = prerequisiteError();
        if (failure != null) {
            fail(request, failure);
            return;
        }
        String ssid = WifiReadPolicy.ssid(info.getSSID());
        String bssid = WifiReadPolicy.bssid(info.getBSSID());
        // WifiReadPolicy returns null for a value it will not report, and either null ends the
        // request as unavailable.
        if (ssid == null || bssid == null) {
            fail(request, "unavailable");
            return;
        }
        if (current != request || destroyed) return;
        // finish runs before the listener, so current is already clear and the listener may start
        // another read.
        finish(request);
        request.listener.result(ssid, bssid, System.currentTimeMillis());
    }

    private void fail(Request request, String code) {
        if (current != request || destroyed) return;
        finish(request);
        request.listener.error(code);
    }

    private void finish(Request request) {
        // Clears current only for its own request, so finishing a stale request cannot drop a
        // newer one.
        if (current == request) current = null;
        if (request.timeout != null) main.removeCallbacks(request.timeout);
        // The registered flag makes unregistering happen at most once per request.
        if (request.registered && request.callback != null && connectivity != null) {
            request.registered = false;
            try {
                connectivity.unregisterNetworkCallback(request.callback);
            } catch (RuntimeException ignored) {
            }
        }
        request.networks.clear();
    }

    /**
     * Ends the live request without calling its listener.
     */
    void cancel() {
        if (current != null) finish(current);
    }

    void destroy() {
        cancel();
        destroyed = true;
        // Also drops every other pending post on the main handler.
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Per-attempt state. networks holds the Wi-Fi networks the callback currently reports and is
     * emptied by finish.
     */
    private static final class Request {
        final Listener listener;
        final Set<Network> networks = new HashSet<>();
        boolean registered;
        boolean unreadable;
        ConnectivityManager.NetworkCallback callback;
        Runnable timeout;

        Request(Listener listener) {
            this.listener = listener;
        }
    }
}
