/*
 * The page's side of the WebView, which is the host's part: ShadowWebView with page loads that
 * finish, plus the page's receipt of postWebMessage, which ShadowWebView drops. It also makes the
 * requests that the WebView hands the app, and answers the system's permission prompt and the
 * app's explanation dialogs as the user would.
 */
package com.lorlanix.lemon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

@Implements(WebView.class)
public class Page extends ShadowWebView {
    WebMessage message;
    Uri target;

    {
        performSuccessfulPageLoadClientCallbacks();
    }

    @Implementation
    protected void postWebMessage(WebMessage message, Uri targetOrigin) {
        this.message = message;
        target = targetOrigin;
    }

    static WebView view(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Page of(Activity activity) {
        return Shadow.extract(view(activity));
    }

    /** The page's end of the channel, as the page holds it after the message event. */
    RoboWebMessagePort port() {
        return (RoboWebMessagePort) message.getPorts()[0];
    }

    /** What the page has received: the message event, then the messages on its port. */
    List<String> received() {
        List<String> all = new ArrayList<>();
        if (message == null) return all;
        all.add(message.getData());
        all.addAll(port().getReceivedMessages());
        return all;
    }

    /** The page sends a command on its port. */
    void send(String command) {
        port().postMessage(new WebMessage(command));
    }

    static WebResourceRequest request(String url, boolean mainFrame, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The system's permission prompt, answered as the user would: these granted, the rest denied. */
    static void answer(Activity activity, String... granted) {
        ShadowActivity host = shadowOf(activity);
        Intent prompt = host.getNextStartedActivityForResult().intent;
        String[] names = prompt.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int index = 0; index < names.length; index++) {
            results[index] = Arrays.asList(granted).contains(names[index]) ? PERMISSION_GRANTED : PERMISSION_DENIED;
        }
        shadowOf(activity.getApplication()).grantPermissions(granted);
        host.receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The user taps a button of the explanation dialog. */
    static void tap(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
