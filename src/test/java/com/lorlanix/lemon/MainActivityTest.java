/*
 * Checks MainActivity's WebView rules under Robolectric by calling its WebViewClient and
 * WebChromeClient directly. The tests build requests, permission requests, file-chooser params and
 * geolocation callbacks themselves, and record the activity's answers in the files and locations
 * lists. The Chooser shadow stands in for FileChooserParams.parseResult, so picker results can be
 * read without a real WebView. Explanation dialogs and system prompts are answered through
 * Page.tap and Page.answer. The back tests complete the page's JavaScript answer by hand through
 * the last evaluation callback.
 */
package com.lorlanix.lemon;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Chooser.class)
public class MainActivityTest {
    /**
     * The app origin with a trailing slash, which is what the activity loads at start. Every app
     * URL in these tests is built on it.
     */
    private static final String APP = "https://app.office.example/";

    /** The host's part: WebView's parseResult, which needs a WebView provider, reads the result. */
    @Implements(FileChooserParams.class)
    public static class Chooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A result of OK with an intent gives a one-element array holding the intent's data. A
            // cancel or a missing intent gives null, which shows up in files as a null entry.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    /** A camera or microphone request as the WebView hands it over. */
    private static final class Request extends PermissionRequest {
        final String origin;
        final String[] resources;
        /**
         * Holds exactly the array the activity granted. It stays null if the activity never grants
         * anything.
         */
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView view = Page.view(activity);
    private final Page page = Page.of(activity);
    private final WebChromeClient chrome = page.getWebChromeClient();
    /**
     * Each answer the chooser callback receives, in order, with null for a cancelled or superseded
     * choice.
     */
    private final List<Uri[]> files = new ArrayList<>();
    /**
     * The allow flag of each geolocation answer, in the order the answers arrive.
     */
    private final List<Boolean> locations = new ArrayList<>();

    @Test
    public void startOpensTheAppOrigin() {
        assertEquals(APP, page.getLastLoadedUrl());
    }

    @Test
    public void savedStateKeepsAnAppPageAndDropsAForeignOne() {
        page.pushEntryToHistory(APP + "chat/9");
        // Recreating the activity saves and restores its state. An app URL from history is
        // reopened, while a foreign one falls back to APP.
        controller.recreate();
        Page restored = Page.of(controller.get());
        assertEquals(APP + "chat/9", restored.getLastLoadedUrl());
        restored.pushEntryToHistory("https://elsewhere.example/");
        controller.recreate();
        assertEquals(APP, Page.of(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void appPagesComeFromTheBundledFrontEnd() throws Exception {
        // chat/42 is not a bundled file, yet a main-frame GET for it is answered with the bundled
        // web/index.html as text/html.
        WebResourceResponse served = intercept(APP + "chat/42", true, "GET");
        assertEquals("text/html", served.getMimeType());
        assertArrayEquals(activity.getAssets().open("web/index.html").readAllBytes(),
                served.getData().readAllBytes());
    }

    @Test
    public void otherRequestsGoToTheNetwork() {
        // Paths under api and mixin-im, dot segments, another host, an explicit :443 port and
        // plain http all count as outside the bundle.
        for (String url : new String[]{APP + "api", APP + "api/me", APP + "mixin-im/x",
                APP + "a/../index.html", "https://other.example/index.html",
                "https://app.office.example:443/index.html", "http://app.office.example/"}) {
            assertNull(url, intercept(url, true, "GET"));
        }
        // Only GET is served from the bundle. Subresources are served only when the asset exists:
        // the missing png gives null and index.html does not.
        assertNull(intercept(APP + "index.html", true, "POST"));
        assertNull(intercept(APP + "img/missing.png", false, "GET"));
        assertNotNull(intercept(APP + "index.html", false, "GET"));
    }

    @Test
    public void foreignLinksOpenInAnotherApp() {
        // true means the WebView does not load the link itself; the link is handed to another app
        // as an ACTION_VIEW intent.
        assertTrue(override("https://other.example/page", true));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://other.example/page", opened.getDataString());
    }

    @Test
    public void linkRules() {
        // An app link stays in the WebView. A non-main-frame load to a foreign host is not
        // overridden either.
        assertFalse(override(APP + "chat", true));
        assertFalse(override("https://other.example/", false));
        // An intent: URL is taken from the WebView, but nothing is started for it.
        assertTrue(override("intent://scan#Intent;end", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getApplication()).checkActivities(true);
        // Once Robolectric requires a resolvable activity, the http link has no handler and the
        // method returns false.
        assertFalse(override("http://other.example/", true));
    }

    @Test
    public void fileChooserReturnsThePickedPhoto() {
        choose(FileChooserParams.MODE_OPEN, false, "image/png");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri photo = Uri.parse("content://media/picker/1");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, files.get(0));
    }

    @Test
    public void fileChooserRules() {
        choose(FileChooserParams.MODE_OPEN_MULTIPLE, false, "video/mp4");
        Intent videos = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("video/*", videos.getType());
        assertTrue(videos.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));
        // Capture, or a mix of kinds, goes to the document picker; the open chooser is cancelled.
        choose(FileChooserParams.MODE_OPEN, true, "image/*");
        assertEquals(1, files.size());
        assertNull(files.get(0));
        choose(FileChooserParams.MODE_OPEN, false, "image/*", "video/*");
        Intent document = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, document.getAction());
        // The capture chooser was superseded by the mixed one, which made the second null.
        // Cancelling the document picker gives the third.
        shadowOf(activity).receiveResult(document, Activity.RESULT_CANCELED, null);
        assertEquals(3, files.size());
        assertNull(files.get(2));
        shadowOf(activity.getApplication()).checkActivities(true);
        choose(FileChooserParams.MODE_OPEN, false, "*/*");
        assertEquals(4, files.size());
    }

    @Test
    public void pageGetsTheCameraAndMicrophoneHeld() {
        // Both audio and video capture are asked for, but only CAMERA is granted at the prompt, so
        // only video capture is granted.
        Request request = new Request(APP, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(request);
        Page.tap(AlertDialog.BUTTON_POSITIVE);
        Page.answer(activity, Manifest.permission.CAMERA);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, request.granted);
    }

    @Test
    public void cameraAndMicrophoneRules() {
        Request foreign = new Request("https://other.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A request from a foreign origin is denied outright.
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);
        Request first = new Request(APP, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(first);
        Request busy = new Request(APP, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A second request while the first is still pending is denied as busy.
        chrome.onPermissionRequest(busy);
        assertTrue(busy.denied);
        // Declining the explanation denies the first request without starting any system prompt.
        Page.tap(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(first.denied);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Request held = new Request(APP, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A permission that is already held grants at once, with no dialog and no tap.
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, held.granted);
        Request unmapped = new Request(APP, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        // The protected media id maps to no permission and is denied.
        chrome.onPermissionRequest(unmapped);
        assertTrue(unmapped.denied);
    }

    @Test
    public void pageGetsLocationAfterThePrompt() {
        locate("https://app.office.example");
        // Coarse location alone is enough to allow the app origin.
        Page.answer(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(List.of(true), locations);
    }

    @Test
    public void geolocationRules() {
        // The foreign origin is refused at once. The app origin's prompt, answered with nothing
        // granted, gives a second false and a toast.
        locate("https://other.example");
        locate("https://app.office.example");
        Page.answer(activity);
        assertEquals(List.of(false, false), locations);
        assertEquals("如需获取当前位置，请在系统设置中允许定位权限。", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location already held, the app origin is allowed without any prompt.
        locate("https://app.office.example");
        assertEquals(List.of(false, false, true), locations);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void backAsksThePageFirst() {
        // A page answer of true means the page handled back itself: no toast is shown and the task
        // stays in front.
        back("true");
        assertTrue(page.getLastEvaluatedJavascript().contains("window.lorlanixAndroidBack"));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backGoesThroughHistoryThenPromptsToLeave() {
        page.pushEntryToHistory(APP);
        page.pushEntryToHistory(APP + "chat");
        // A null answer counts as not handled, so the WebView goes back through its history from
        // chat to APP.
        back("null");
        assertEquals(APP, view.getUrl());
        activity.onBackPressed();
        activity.onBackPressed();
        // Only the last of the two presses is answered. At the start of the history, this shows
        // the leave prompt.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("Press back again to leave the app", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // After 2.5 s the earlier prompt no longer counts, so this press shows the toast again and
        // does not leave.
        back("false");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertEquals(2, ShadowToast.shownToastCount());
        // A second not-handled press right after the toast moves the task to the back.
        back("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    @Config(qualifiers = "zh")
    public void leavePromptIsChineseForZh() {
        back("false");
        assertEquals("再按一次返回桌面", ShadowToast.getTextOfLatestToast());
    }

    private WebResourceResponse intercept(String url, boolean mainFrame, String method) {
        // Page.request builds the request with the given URL, frame kind and HTTP method.
        return page.getWebViewClient().shouldInterceptRequest(view, Page.request(url, mainFrame, method));
    }

    private boolean override(String url, boolean mainFrame) {
        return page.getWebViewClient().shouldOverrideUrlLoading(view, Page.request(url, mainFrame, "GET"));
    }

    private void choose(int mode, boolean capture, String... types) {
        chrome.onShowFileChooser(view, files::add, new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
    }

    private void locate(String origin) {
        chrome.onGeolocationPermissionsShowPrompt(origin, (answered, allow, retain) -> locations.add(allow));
    }

    private void back(String pageAnswer) {
        activity.onBackPressed();
        // Delivers the page's answer to the back script, standing in for the WebView finishing
        // that evaluation.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }
}
