/*
 * Hosts one WebView that loads the web front end for the fixed APP_ORIGIN and connects it to
 * native features. For that origin, the WebViewClient serves GET requests from the bundled "web"
 * assets and falls back to index.html for main-frame pages; top-level links to other origins are
 * handed to external apps. Each time an app-origin page finishes loading, a WebMessage channel is
 * opened. The page sends string commands over it for the ringtone, update checks, Wi-Fi reads,
 * voice recording and bar colors, and native replies go back on the same port. Camera, microphone,
 * location and Wi-Fi flows check each other's busy flags so only one runs at a time, and a new
 * page, onPause and onDestroy cancel whatever is pending.
 */
package com.lorlanix.lemon;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * The one origin whose pages get asset responses, the message channel and permission grants.
     * Only its scheme, host and port are ever compared.
     */
    private static final Uri APP_ORIGIN = Uri.parse("https://app.office.example");
    /**
     * Request codes for startActivityForResult and requestPermissions. Because they are distinct,
     * onActivityResult and onRequestPermissionsResult can route each result to the flow that
     * started it.
     */
    private static final int CHOOSE_FILE = 1;
    private static final int WEB_PERMISSIONS = 2;
    private static final int VOICE_PERMISSION = 3;
    private static final int LOCATION_PERMISSION = 4;
    private static final int WIFI_PERMISSION = 5;
    /**
     * A second back press within this many milliseconds of the exit prompt moves the task to the
     * background.
     */
    private static final long BACK_EXIT_WINDOW_MS = 2_000L;
    /**
     * Path and query are ignored, so every page on the origin matches. Uri.getPort returns -1 when
     * no port is written, so an explicit ":443" gives 443 and does not match. A null scheme or
     * host also fails the equals check.
     */
    private static boolean isAppOrigin(Uri uri) {
        return APP_ORIGIN.getScheme().equals(uri.getScheme())
                && APP_ORIGIN.getHost().equals(uri.getHost())
                && APP_ORIGIN.getPort() == uri.getPort();
    }

    private WebView webView;
    /**
     * The callback of the open file chooser. WebView expects exactly one answer per callback, with
     * null meaning cancel.
     */
    private ValueCallback<Uri[]> fileResult;
    /**
     * The page's camera or microphone request while its explanation dialog or system prompt is up.
     * While it is non-null, every other permission flow reports busy.
     */
    private PermissionRequest webPermissionRequest;
    /**
     * The native end of the current page's channel. Callbacks compare ports against it by
     * reference so that messages and results tied to an older page's port are dropped.
     */
    private WebMessagePort systemBarPort;
    private Ringtone incomingRingtone;
    /**
     * The explanation dialog currently showing. It is dismissed when the flow that opened it is
     * cleared.
     */
    private AlertDialog permissionExplanation;
    /**
     * The held geolocation callback and its origin, kept while the system location prompt is up
     * and answered in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geolocationCallback;
    private String geolocationOrigin;
    /**
     * True while the page's back handler script is being evaluated. Further back presses are
     * ignored until it answers.
     */
    private boolean backPending;
    /**
     * An elapsedRealtime deadline for the second back press. Zero means no exit prompt is active.
     */
    private long backExitDeadline;
    private Toast backExitToast;
    /**
     * Set just before the microphone or camera system prompt and cleared in
     * onRequestPermissionsResult, so other flows report busy in between.
     */
    private boolean requestingSystemPermission;
    private boolean requestingLocationPermission;
    private AndroidVoiceRecorder voiceRecorder;
    private AndroidAppUpdater appUpdater;
    private AndroidWifiReader wifiReader;
    /**
     * True only between onResume and onPause. Wi-Fi reads start only while it is true.
     */
    private boolean resumed;
    private boolean requestingWifiPermission;
    /**
     * pendingWifi is the single Wi-Fi read in flight. wifiPermissionRequest points to the same
     * object while its location prompt is showing.
     */
    private WifiRequest pendingWifi;
    private WifiRequest wifiPermissionRequest;
    /**
     * The id of a voice start that is waiting for microphone permission. Zero means none, which is
     * why the command regex only accepts ids starting with 1-9.
     */
    private int pendingVoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 29 and later this turns off the system contrast scrim, so the colors set in
        // updateSystemBars show as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        // The recorder sends its replies through postNativeMessage, so any reply sent while no
        // channel is open is dropped.
        voiceRecorder = new AndroidVoiceRecorder(getCacheDir(), this::postNativeMessage);
        appUpdater = new AndroidAppUpdater(this);
        wifiReader = new AndroidWifiReader(this);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setUserAgentString(settings.getUserAgentString() + " LorlanixApp/1");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File URLs are disabled. App files reach the page only through shouldInterceptRequest.
        settings.setAllowFileAccess(false);
        settings.setGeolocationEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new navigation tears down everything tied to the old page: the channel
                // together with any Wi-Fi read, a pending web permission (denied), a held
                // geolocation callback (denied), and voice recording.
                closeSystemBarPort();
                clearWebPermission(true);
                clearGeolocation(true);
                cancelNativeVoice();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only app-origin pages get a channel. A foreign page loaded in the WebView gets
                // none.
                if (isAppOrigin(Uri.parse(url))) connectSystemBarPort(view);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String path = uri.getPath();
                // Returning null lets WebView fetch the request from the network. This happens for
                // other origins, non-GET methods, the API and "/mixin-im/" paths, and any path
                // containing ".." or a backslash, so none of these is resolved against assets.
                if (!isAppOrigin(uri)
                        || !"GET".equals(request.getMethod())
                        || path == null
                        || path.equals("/api")
                        || path.startsWith("/api/")
                        || path.startsWith("/mixin-im/")
                        || path.contains("..")
                        || path.indexOf('\\') >= 0) return null;
                try {
                    return readAsset(path);
                } catch (IOException missing) {
                    // When an asset is missing, a main-frame navigation such as "/chat/42" is
                    // served index.html instead. A missing subresource such as "/img/x.png"
                    // returns null and goes to the network.
                    if (request.isForMainFrame()) {
                        try {
                            return readAsset("/index.html");
                        } catch (IOException ignored) {
                        }
                    }
                    return null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Subframes and same-origin navigations stay inside the WebView.
                if (!request.isForMainFrame() || isAppOrigin(uri)) return false;
                // Off-origin http(s) links open in an external app. If no app can handle one,
                // returning false lets the WebView load it. Any other scheme returns true and is
                // not loaded.
                if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException ignored) {
                        return false;
                    }
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser that is still open is answered with null before it is replaced, so
                // WebView is never left waiting on an abandoned callback.
                if (fileResult != null) fileResult.onReceiveValue(null);
                fileResult = callback;
                try {
                    openFilePicker(params);
                } catch (ActivityNotFoundException unavailable) {
                    // With no picker app available, the chooser is cancelled at once. Returning
                    // true is still correct because the callback has been answered.
                    fileResult.onReceiveValue(null);
                    fileResult = null;
                }
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only one permission flow runs at a time because they share the explanation
                // dialog field and the system prompt. Any active flow, or a foreign origin, gets
                // an immediate deny.
                if (!isAppOrigin(request.getOrigin())
                        || webPermissionRequest != null
                        || pendingVoice != 0
                        || requestingSystemPermission
                        || geolocationBusy()
                        || requestingWifiPermission) {
                    request.deny();
                    return;
                }

                // Collects only the mapped Android permissions that are not yet granted. Resources
                // with no mapping are skipped here and later left out by grantAllowedResources.
                List<String> missing = new ArrayList<>();
                for (String webResource : request.getResources()) {
                    String permission = androidPermission(webResource);
                    if (permission != null && checkSelfPermission(permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                // If nothing is missing, the request is answered without a dialog. A request made
                // only of unmapped resources ends up denied there.
                if (missing.isEmpty()) {
                    grantAllowedResources(request);
                    return;
                }
                webPermissionRequest = request;
                explainWebPermission(missing);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Acts only on the request being tracked. No deny is sent because WebView has
                // already cancelled it.
                if (webPermissionRequest == request) clearWebPermission(false);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissions.Callback callback) {
                if (origin == null
                        || !isAppOrigin(Uri.parse(origin))
                        || geolocationBusy()
                        || webPermissionRequest != null
                        || pendingVoice != 0
                        || requestingSystemPermission
                        || requestingWifiPermission) {
                    // A busy or foreign prompt is refused, with retain set to false.
                    callback.invoke(origin == null ? "" : origin, false, false);
                    return;
                }
                if (hasLocationPermission()) {
                    // Answers with retain set to false, so WebView asks again on the next
                    // geolocation use.
                    callback.invoke(origin, true, false);
                    return;
                }
                // Both fields are answered in onRequestPermissionsResult.
                // requestingLocationPermission stops onPause from denying while the system dialog
                // pauses the activity.
                geolocationCallback = callback;
                geolocationOrigin = origin;
                requestingLocationPermission = true;
                try {
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, LOCATION_PERMISSION);
                } catch (RuntimeException ignored) {
                    // The flag is cleared first so geolocationBusy turns false, and then the held
                    // callback is denied.
                    requestingLocationPermission = false;
                    clearGeolocation(true);
                }
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                // The held callback is denied. requestingLocationPermission stays set until the
                // system result arrives.
                clearGeolocation(true);
            }
        });
        setContentView(webView);

        // restoreState returns null on failure. A restored page is kept only if it is still on the
        // app origin; otherwise the origin root is loaded fresh.
        boolean restored = savedInstanceState != null
                && webView.restoreState(savedInstanceState) != null;
        String currentUrl = webView.getUrl();
        if (!restored || currentUrl == null || !isAppOrigin(Uri.parse(currentUrl))) {
            webView.loadUrl("https://app.office.example/");
        }
    }

    private void connectSystemBarPort(WebView view) {
        // Closing the old channel first also drops any Wi-Fi read bound to its port.
        closeSystemBarPort();
        WebMessagePort[] ports = view.createWebMessageChannel();
        // ports[0] stays native and ports[1] is transferred to the page. The callback is set
        // before the transfer so no early message is missed.
        systemBarPort = ports[0];
        systemBarPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                // Drops messages that arrive on a port replaced by a newer channel.
                if (port != systemBarPort) return;
                String command = message.getData();
                if ("lorlanix:incoming-sound".equals(command)) {
                    playIncomingRingtone();
                } else if ("lorlanix:app-update-check".equals(command)) {
                    appUpdater.check(true);
                } else if ("lorlanix:app-update-info".equals(command)) {
                    postNativeMessage(appUpdater.bridgeInfo());
                } else if ("lorlanix:wifi-info".equals(command)) {
                    postNativeMessage("lorlanix:wifi-ready:1");
                } else if (WifiReadPolicy.commandId(command, "lorlanix:wifi-read:") != 0) {
                    readNativeWifi(port, WifiReadPolicy.commandId(
                            command, "lorlanix:wifi-read:"));
                } else if (WifiReadPolicy.commandId(command, "lorlanix:wifi-cancel:") != 0) {
                    int id = WifiReadPolicy.commandId(command, "lorlanix:wifi-cancel:");
                    // A cancel stops the read only if it names the current request on the same
                    // port.
                    if (pendingWifi != null
                            && pendingWifi.port == port
                            && pendingWifi.id == id) {
                        clearWifi(false);
                    }
                } else if (command != null && command.matches(
                        "lorlanix:voice-(start|stop|cancel):[1-9][0-9]{0,8}")) {
                    handleVoiceCommand(command);
                } else if (command != null && command.matches(
                        "#[0-9a-fA-F]{6},#[0-9a-fA-F]{6}")) {
                    updateSystemBars(
                            Color.parseColor(command.substring(0, 7)),
                            Color.parseColor(command.substring(8)));
                }
            }
        });
        // The target origin is APP_ORIGIN, so the port is delivered only to a page of that origin,
        // which receives it in a message event.
        view.postWebMessage(new WebMessage(
                "lorlanix:system-bars", new WebMessagePort[]{ports[1]}), APP_ORIGIN);
        // These initial messages tell the page which native features are ready on the new port.
        systemBarPort.postMessage(new WebMessage("lorlanix:incoming-sound-ready"));
        systemBarPort.postMessage(new WebMessage(appUpdater.bridgeInfo()));
        systemBarPort.postMessage(new WebMessage("lorlanix:wifi-ready:1"));
    }

    private void postNativeMessage(String message) {
        // Anything sent while no channel exists is dropped.
        if (systemBarPort != null) systemBarPort.postMessage(new WebMessage(message));
    }

    private void readNativeWifi(WebMessagePort port, int id) {
        if (port != systemBarPort) return;
        // A second read, or any other active permission flow, gets a busy error for this id. A
        // read started in the background gets an unavailable error.
        if (pendingWifi != null
                || requestingWifiPermission
                || geolocationBusy()
                || webPermissionRequest != null
                || pendingVoice != 0
                || requestingSystemPermission) {
            postWifiMessage(port, "lorlanix:wifi-error:" + id + ":busy");
            return;
        }
        if (!resumed || isFinishing() || isDestroyed()) {
            postWifiMessage(port, "lorlanix:wifi-error:" + id + ":unavailable");
            return;
        }
        WifiRequest request = new WifiRequest(port, id);
        // pendingWifi is set before the permission check so the later result, resume and listener
        // paths can compare identity against this object.
        pendingWifi = request;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            beginWifiRead(request);
            return;
        }
        // While this flag is set, onPause leaves the read alone even though the system dialog
        // pauses the activity.
        requestingWifiPermission = true;
        wifiPermissionRequest = request;
        try {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, WIFI_PERMISSION);
        } catch (RuntimeException ignored) {
            requestingWifiPermission = false;
            wifiPermissionRequest = null;
            // If the permission call throws, the flag is cleared and the page gets an unavailable
            // error.
            finishWifi(request, "unavailable", null);
        }
    }

    private void beginWifiRead(WifiRequest request) {
        // Skips stale requests, a replaced channel, a read already started, or a paused activity.
        // In the paused case onResume retries later.
        if (pendingWifi != request
                || systemBarPort != request.port
                || request.started
                || !resumed) return;
        // Marks the request started so that onResume and the permission result cannot both start a
        // read.
        request.started = true;
        wifiReader.read(new AndroidWifiReader.Listener() {
            @Override
            public void result(String ssid, String bssid, long capturedAtMs) {
                try {
                    // The reply is built with JSONObject so the SSID text is escaped. The message
                    // becomes the wifi-result prefix, the id, a colon, then the JSON.
                    finishWifi(request, null, new JSONObject()
                            .put("ssid", ssid)
                            .put("bssid", bssid)
                            .put("capturedAt", capturedAtMs)
                            .toString());
                } catch (JSONException ignored) {
                    finishWifi(request, "unavailable", null);
                }
            }

            @Override
            public void error(String code) {
                finishWifi(request, code, null);
            }
        });
    }

    private void finishWifi(WifiRequest request, String error, String sanitizedJson) {
        // Results for a superseded request or a closed channel are dropped, so each request gets
        // at most one reply.
        if (pendingWifi != request || systemBarPort != request.port) return;
        pendingWifi = null;
        // For example, id 7 with error "permission" gives the wifi-error prefix followed by
        // "7:permission".
        postWifiMessage(request.port, error == null
                ? "lorlanix:wifi-result:" + request.id + ":" + sanitizedJson
                : "lorlanix:wifi-error:" + request.id + ":" + error);
    }

    private void postWifiMessage(WebMessagePort port, String message) {
        if (port != systemBarPort) return;
        // Posting on a closed port can throw. The message is then simply lost.
        try {
            port.postMessage(new WebMessage(message));
        } catch (RuntimeException ignored) {
        }
    }

    private void clearWifi(boolean emitUnavailable) {
        // pendingWifi is cleared before cancel, so any listener call that follows fails
        // finishWifi's identity check and sends nothing. Only pause sends the unavailable error.
        WifiRequest request = pendingWifi;
        pendingWifi = null;
        if (wifiReader != null) wifiReader.cancel();
        if (emitUnavailable && request != null) {
            postWifiMessage(request.port,
                    "lorlanix:wifi-error:" + request.id + ":unavailable");
        }
    }

    private void handleVoiceCommand(String command) {
        // The id is the text after the last colon. The regex guarantees it is 1-9 digits.
        int id = Integer.parseInt(command.substring(command.lastIndexOf(':') + 1));
        if (command.startsWith("lorlanix:voice-cancel:")) {
            // A cancel that names the id waiting for permission drops that wait and its dialog.
            // Any other id is passed to the recorder.
            if (id == pendingVoice) {
                cancelNativeVoice();
            } else {
                voiceRecorder.cancel(id);
            }
        } else if (command.startsWith("lorlanix:voice-stop:")) {
            voiceRecorder.finish(id);
        } else if (pendingVoice != 0 || webPermissionRequest != null || requestingSystemPermission
                || geolocationBusy() || requestingWifiPermission
                || voiceRecorder.isRecording()) {
            // A start is refused while any other flow is active or the recorder is already
            // recording.
            postNativeMessage("lorlanix:voice-error:" + id + ":busy");
        } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            voiceRecorder.start(id);
        } else {
            // pendingVoice is set before the dialog so other flows see busy. Choosing cancel sends
            // a permission error for this id.
            pendingVoice = id;
            explainPermission("录制聊天语音需要使用麦克风。",
                    () -> requestMediaPermissions(
                            new String[]{Manifest.permission.RECORD_AUDIO}, VOICE_PERMISSION),
                    () -> rejectNativeVoice(id, "permission"));
        }
    }

    private void cancelNativeVoice() {
        if (pendingVoice != 0) {
            // Dismissing the dialog does not fire its cancel listener, so a cancelled wait sends
            // no error message.
            pendingVoice = 0;
            dismissPermissionExplanation();
        }
        // The recorder is cancelled whether or not a permission wait was pending.
        voiceRecorder.cancel();
    }

    private void rejectNativeVoice(int id, String reason) {
        pendingVoice = 0;
        postNativeMessage("lorlanix:voice-error:" + id + ":" + reason);
    }

    private void playIncomingRingtone() {
        // The ringtone is created once and reused. If there is no default notification sound,
        // nothing plays. The isPlaying check keeps repeated commands from restarting the sound.
        if (incomingRingtone == null) {
            incomingRingtone = RingtoneManager.getRingtone(
                    this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (incomingRingtone == null) return;
            incomingRingtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
        }
        if (!incomingRingtone.isPlaying()) incomingRingtone.play();
    }

    private void closeSystemBarPort() {
        // Pending Wi-Fi is cleared silently, because its reply port is about to close.
        clearWifi(false);
        if (systemBarPort != null) {
            systemBarPort.close();
            systemBarPort = null;
        }
    }

    private void updateSystemBars(int statusColor, int navigationColor) {
        Window window = getWindow();
        View decor = window.getDecorView();
        int visibility = decor.getSystemUiVisibility();
        // Both light-icon flags are cleared first, so moving from a light color to a dark one
        // turns the icons back to light.
        visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        if (isLightColor(statusColor)) visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (isLightColor(navigationColor)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                // Dark navigation bar icons need API 26; fall back to a black bar.
                navigationColor = Color.BLACK;
            }
        }
        window.setStatusBarColor(statusColor);
        window.setNavigationBarColor(navigationColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later the divider matches the bar, so no line shows between the bar
            // and the content.
            window.setNavigationBarDividerColor(navigationColor);
        }
        decor.setSystemUiVisibility(visibility);
    }

    private static boolean isLightColor(int color) {
        // The weights sum to 1000, so the threshold equals a weighted brightness of 150 out of
        // 255. White gives 255000 and counts as light; pure red gives 76245 and #808080 gives
        // 128000, and both count as dark.
        return Color.red(color) * 299
                + Color.green(color) * 587
                + Color.blue(color) * 114 >= 150_000;
    }

    /**
     * One Wi-Fi read. Instances are compared by reference throughout, and started blocks a second
     * read for the same request.
     */
    private static final class WifiRequest {
        final WebMessagePort port;
        final int id;
        boolean started;

        WifiRequest(WebMessagePort port, int id) {
            this.port = port;
            this.id = id;
        }
    }

    private WebResourceResponse readAsset(String path) throws IOException {
        // The extension is taken from the path, for example "css" from "/app.css". When no type is
        // known, the response uses application/octet-stream.
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        // Serve .js as text/javascript; every other type comes from Android's MIME registry.
        String known = "js".equals(extension) ? "text/javascript"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // The request path is appended to "web", so "/index.html" opens "web/index.html". A
        // missing asset throws IOException to the caller, and the encoding is left null.
        return new WebResourceResponse(
                known == null ? "application/octet-stream" : known,
                null, getAssets().open("web" + path));
    }

    private void openFilePicker(FileChooserParams params) {
        String[] accepted = params.getAcceptTypes();
        // Use the system photo picker only for image-only or video-only requests without capture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !params.isCaptureEnabled()
                && accepted.length > 0) {
            boolean imagesOnly = true;
            for (String type : accepted) imagesOnly &= type.startsWith("image/");
            boolean videosOnly = true;
            for (String type : accepted) videosOnly &= type.startsWith("video/");
            if (imagesOnly || videosOnly) {
                Intent pick = new Intent(MediaStore.ACTION_PICK_IMAGES)
                        .setType(imagesOnly ? "image/*" : "video/*");
                // Multiple mode raises the pick count to the platform maximum. Otherwise the photo
                // picker returns a single item.
                if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    pick.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                            MediaStore.getPickImagesMaxLimit());
                }
                try {
                    startActivityForResult(pick, CHOOSE_FILE);
                    return;
                } catch (ActivityNotFoundException fallbackToDocumentPicker) {
                    // Fall back to the default chooser below.
                }
            }
        }
        // If this throws ActivityNotFoundException, the exception propagates to onShowFileChooser,
        // which cancels the callback.
        startActivityForResult(params.createIntent(), CHOOSE_FILE);
    }

    private void explainWebPermission(List<String> permissions) {
        // The message depends on which permissions are missing. A request with no missing
        // microphone permission always shows the camera message.
        boolean audio = permissions.contains(Manifest.permission.RECORD_AUDIO);
        boolean video = permissions.contains(Manifest.permission.CAMERA);
        explainPermission(
                audio && video ? "此操作需要使用相机和麦克风进行拍摄和录音。"
                : audio ? "录制聊天语音需要使用麦克风。"
                : "拍摄照片、视频或扫码需要使用相机。",
                () -> requestMediaPermissions(permissions.toArray(new String[0]),
                        WEB_PERMISSIONS),
                () -> clearWebPermission(true));
    }

    private void explainPermission(
            String message, Runnable requestSystemPermission, Runnable cancel) {
        // Each of the three outcomes nulls the field before running its action, so an action that
        // clears flows does not dismiss the dialog a second time. Back or an outside touch follows
        // the same path as the negative button.
        permissionExplanation = new AlertDialog.Builder(this)
                .setTitle("权限说明")
                .setMessage(message)
                .setPositiveButton("继续", (dialog, ignored) -> {
                    permissionExplanation = null;
                    requestSystemPermission.run();
                })
                .setNegativeButton("取消", (dialog, ignored) -> {
                    permissionExplanation = null;
                    cancel.run();
                })
                .setOnCancelListener(dialog -> {
                    permissionExplanation = null;
                    cancel.run();
                })
                .show();
    }

    private void requestMediaPermissions(String[] permissions, int requestCode) {
        // The flag is set before the request so that other flows report busy until
        // onRequestPermissionsResult clears it.
        requestingSystemPermission = true;
        requestPermissions(permissions, requestCode);
    }

    private void dismissPermissionExplanation() {
        if (permissionExplanation == null) return;
        permissionExplanation.dismiss();
        permissionExplanation = null;
    }

    private void clearWebPermission(boolean deny) {
        // The field is cleared before the dialog is dismissed and the request is denied, so a
        // second call does nothing.
        PermissionRequest request = webPermissionRequest;
        webPermissionRequest = null;
        if (request == null) return;
        dismissPermissionExplanation();
        if (deny) request.deny();
    }

    private boolean hasLocationPermission() {
        // Either precision is enough for page geolocation. The Wi-Fi path checks only fine
        // location.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private boolean geolocationBusy() {
        // Busy while a callback is held, and also while the system prompt is up even after the
        // callback has been cleared.
        return geolocationCallback != null || requestingLocationPermission;
    }

    private void clearGeolocation(boolean deny) {
        // The fields are cleared before the callback is invoked, so a re-entrant call finds
        // nothing held. Callers that answer the callback themselves pass deny set to false.
        GeolocationPermissions.Callback callback = geolocationCallback;
        String origin = geolocationOrigin;
        geolocationCallback = null;
        geolocationOrigin = null;
        if (callback != null && deny) {
            try {
                callback.invoke(origin, false, false);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Only audio and video capture are mapped. Every other resource returns null and is never
     * granted.
     */
    private static String androidPermission(String webResource) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(webResource)) {
            return Manifest.permission.RECORD_AUDIO;
        }
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(webResource)) {
            return Manifest.permission.CAMERA;
        }
        return null;
    }

    /**
     * Grants the subset whose permissions are held. For example, an audio-plus-video request with
     * only the camera granted is given video alone, and a request with nothing held is denied.
     */
    private void grantAllowedResources(PermissionRequest request) {
        List<String> granted = new ArrayList<>();
        for (String webResource : request.getResources()) {
            String permission = androidPermission(webResource);
            if (permission != null && checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED) {
                granted.add(webResource);
            }
        }
        if (granted.isEmpty()) request.deny();
        else request.grant(granted.toArray(new String[0]));
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is cleared first. The result is ignored if the request was superseded or its
        // channel changed. Only fine location lets the read start.
        if (requestCode == WIFI_PERMISSION) {
            requestingWifiPermission = false;
            WifiRequest request = wifiPermissionRequest;
            wifiPermissionRequest = null;
            if (request == null || pendingWifi != request || systemBarPort != request.port) {
                return;
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                beginWifiRead(request);
            } else {
                finishWifi(request, "permission", null);
            }
            return;
        }

        if (requestCode == LOCATION_PERMISSION) {
            requestingLocationPermission = false;
            // The callback is captured before clearGeolocation(false) nulls it without answering.
            // It is then answered from hasLocationPermission, so a coarse-only grant still counts.
            GeolocationPermissions.Callback callback = geolocationCallback;
            String origin = geolocationOrigin;
            clearGeolocation(false);
            boolean granted = hasLocationPermission();
            if (callback != null) {
                try {
                    callback.invoke(origin, granted, false);
                } catch (RuntimeException ignored) {
                }
            }
            // After a denial where no rationale is due, a toast points the user to system
            // settings.
            if (callback != null && !granted && !shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(this,
                        "如需获取当前位置，请在系统设置中允许定位权限。",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Codes other than the handled ones are ignored.
        if (requestCode != WEB_PERMISSIONS && requestCode != VOICE_PERMISSION) return;
        requestingSystemPermission = false;
        if (requestCode == VOICE_PERMISSION) {
            int id = pendingVoice;
            // An id of zero means the voice wait was cancelled while the prompt was showing, so
            // nothing is started or reported.
            if (id == 0) return;
            pendingVoice = 0;
            // Recording starts only when exactly one result is returned and it is granted.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                voiceRecorder.start(id);
            } else {
                rejectNativeVoice(id, "permission");
            }
        } else {
            PermissionRequest request = webPermissionRequest;
            if (request == null) return;
            // The request is cleared without a deny and then answered with whatever is now held.
            clearWebPermission(false);
            grantAllowedResources(request);
        }
        // Shows at most one toast, for the first denied permission where no rationale is due.
        for (int index = 0; index < grantResults.length; index++) {
            if (grantResults[index] == PackageManager.PERMISSION_DENIED
                    && !shouldShowRequestPermissionRationale(permissions[index])) {
                Toast.makeText(this, "如需使用此功能，请在系统设置中允许对应权限。", Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The updater gets the first chance at each activity result. Results it claims go no
        // further.
        if (appUpdater != null && appUpdater.onActivityResult(requestCode)) return;
        if (requestCode != CHOOSE_FILE || fileResult == null) return;
        // parseResult turns the result into a URI array, or null when cancelled, and the callback
        // is then released.
        fileResult.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
        fileResult = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView state is saved so that onCreate can restore the current page.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (appUpdater != null) appUpdater.destroy();
        // This closes the channel, cancels Wi-Fi, denies any pending web or geolocation request,
        // and cancels voice before the base class finishes teardown.
        closeSystemBarPort();
        if (wifiReader != null) wifiReader.destroy();
        wifiPermissionRequest = null;
        clearWebPermission(true);
        clearGeolocation(true);
        cancelNativeVoice();
        if (incomingRingtone != null) incomingRingtone.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        resumed = false;
        clearBackExitPrompt();
        // The system location and Wi-Fi dialogs pause the activity, so the flows waiting on them
        // are kept. Otherwise geolocation is denied and a Wi-Fi read ends with unavailable.
        if (!requestingLocationPermission) {
            clearGeolocation(true);
        }
        if (!requestingWifiPermission) clearWifi(true);
        // Recording is interrupted on every pause.
        voiceRecorder.interrupt();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Restarts a Wi-Fi read that was held off while the activity was paused.
        if (pendingWifi != null && !requestingWifiPermission) beginWifiRead(pendingWifi);
        if (appUpdater != null) appUpdater.onResume();
    }

    @Override
    public void onBackPressed() {
        if (backPending) return;
        String current = webView.getUrl();
        // Off-origin pages skip the script and use WebView history directly.
        if (current == null || !isAppOrigin(Uri.parse(current))) {
            backInWebView();
            return;
        }
        backPending = true;
        // The script evaluates to null when the page defines no handler, so the callback receives
        // the string "true", "false" or "null".
        String script = "typeof window.lorlanixAndroidBack === 'function'"
                + " ? window.lorlanixAndroidBack() : null";
        webView.evaluateJavascript(script, result -> {
            backPending = false;
            if (isFinishing() || isDestroyed()) return;
            // "true" means the page handled the press, "false" asks for the exit prompt, and
            // anything else falls back to WebView history.
            if ("true".equals(result)) clearBackExitPrompt();
            else if ("false".equals(result)) confirmBackExit();
            else backInWebView();
        });
    }

    private void backInWebView() {
        // Going back in history clears any exit prompt. With no history left, the exit prompt is
        // shown instead.
        if (webView.canGoBack()) {
            clearBackExitPrompt();
            webView.goBack();
        } else {
            confirmBackExit();
        }
    }

    private void confirmBackExit() {
        long now = SystemClock.elapsedRealtime();
        // For example, a first press at 10000 ms sets the deadline to 12000. A press at 11500
        // leaves the app, while a press at 12500 shows the prompt again.
        if (now < backExitDeadline) {
            clearBackExitPrompt();
            // moveTaskToBack keeps the activity alive instead of finishing it.
            moveTaskToBack(true);
            return;
        }
        clearBackExitPrompt();
        backExitDeadline = now + BACK_EXIT_WINDOW_MS;
        String language = getResources().getConfiguration()
                .getLocales().get(0).getLanguage();
        // The Chinese message is used only when the primary locale's language is "zh".
        String message = "zh".equals(language)
                ? "再按一次返回桌面"
                : "Press back again to leave the app";
        backExitToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        backExitToast.show();
    }

    private void clearBackExitPrompt() {
        // Resetting the deadline to zero means the next back press shows the prompt again instead
        // of leaving.
        backExitDeadline = 0;
        if (backExitToast != null) {
            backExitToast.cancel();
            backExitToast = null;
        }
    }
}
