/*
 * Drives MainActivity under Robolectric through the message channel that its WebView page uses.
 * Tests post commands with page.send and check the replies that page.received collects, usually
 * only the last one. A freshly set-up activity's app page already holds four load messages, so
 * counts such as 5 or 4 are measured from that baseline. Wi-Fi reads are completed by hand: the
 * test takes the NetworkCallback registered with the shadow ConnectivityManager and feeds it a
 * fake Wi-Fi network. Voice notes are faked by writing bytes into the recorder's cache file, and
 * timeouts are reached by advancing the main looper's clock.
 */
package com.lorlanix.lemon;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.WebMessage;
import android.view.Window;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The update message the page gets on load and again in answer to app-update-info, carrying
     * versionName 1.0 and versionCode 1.
     */
    private static final String READY =
            "lorlanix:app-update-ready:{\"versionName\":\"1.0\",\"versionCode\":1}";

    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity,
     * already taken through setup to the resumed state. Tests that pause or recreate it do so
     * through this controller.
     */
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * The test's handle on the activity's WebView: it posts commands into the page's end of the
     * channel and lists every message the page has received.
     */
    private final Page page = Page.of(activity);

    /**
     * The order is fixed: system-bars first, then the incoming-sound, update and Wi-Fi readiness
     * messages. The channel's target is the bare app origin, without the trailing slash that the
     * loaded URL has.
     */
    @Test
    public void appPageGetsTheChannelAndTheReadyMessages() {
        assertEquals(List.of("lorlanix:system-bars", "lorlanix:incoming-sound-ready", READY,
                "lorlanix:wifi-ready:1"), page.received());
        assertEquals(Uri.parse("https://app.office.example"), page.target);
    }

    @Test
    public void aNewPageClosesTheChannelAndOnlyAnAppPageGetsOne() {
        // The activity's end of the first channel, the first port of the first pair created.
        RoboWebMessagePort first = page.getCreatedPorts().get(0)[0];
        // The page's end of that same channel, kept so that a command can be sent on it after the
        // channel is closed.
        RoboWebMessagePort firstPageEnd = page.port();
        // A foreign page closes the first channel and opens none, so only one pair has ever been
        // created.
        load("https://other.example/");
        assertTrue(first.isClosed());
        assertEquals(1, page.getCreatedPorts().size());
        // Coming back to the app origin creates a second pair, and its second message is READY
        // again.
        load("https://app.office.example/next");
        assertEquals(2, page.getCreatedPorts().size());
        assertEquals(READY, page.port().getReceivedMessages().get(1));
        // This wifi-info goes out on the closed first channel. Both ends are expected to stay at
        // three messages, so neither channel gets a reply to it.
        firstPageEnd.postMessage(new WebMessage("lorlanix:wifi-info"));
        assertEquals(3, firstPageEnd.getReceivedMessages().size());
        assertEquals(3, page.port().getReceivedMessages().size());
    }

    /**
     * A 1000 ms media entry is registered for the default notification sound so that the shadow
     * player can prepare it. A nonzero notification volume is set before any send.
     */
    @Test
    public void incomingSoundPlaysTheNotificationSoundOnce() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.getSystemService(AudioManager.class)
                .setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        page.send("lorlanix:incoming-sound");
        // The newest player is the one the command created, whatever players were made before it.
        int created = players.size();
        assertTrue(players.get(created - 1).isPlaying());
        // A second incoming-sound while the first one is still playing creates no new player.
        page.send("lorlanix:incoming-sound");
        assertEquals(created, players.size());
    }

    @Test
    public void appUpdateInfoAnswersWithTheVersion() {
        page.send("lorlanix:app-update-info");
        assertEquals(READY, last());
    }

    @Test
    public void wifiInfoAnswersReady() {
        page.send("lorlanix:wifi-info");
        // The fifth message, after the four load messages, is a fresh wifi-ready:1.
        assertEquals(5, page.received().size());
        assertEquals("lorlanix:wifi-ready:1", last());
    }

    @Test
    public void wifiReadAnswersWithTheConnectedNetwork() throws Exception {
        // The location permission is granted through the prompt before any network appears. The
        // reply keeps id 7, the SSID without quotes, the BSSID lower-cased as WifiReadPolicy.bssid
        // does, and a positive capture time.
        page.send("lorlanix:wifi-read:7");
        Page.answer(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        connect(callback(), "Office", "AA:BB:CC:DD:EE:0F");
        String reply = last();
        assertTrue(reply, reply.startsWith("lorlanix:wifi-result:7:"));
        JSONObject json = new JSONObject(reply.substring("lorlanix:wifi-result:7:".length()));
        assertEquals("Office", json.getString("ssid"));
        assertEquals("aa:bb:cc:dd:ee:0f", json.getString("bssid"));
        assertTrue(json.getLong("capturedAt") > 0);
    }

    @Test
    public void wifiReadErrors() {
        page.send("lorlanix:wifi-read:1");
        // Answering the prompt without granting anything ends read 1 with the code permission.
        Page.answer(activity);
        assertEquals("lorlanix:wifi-error:1:permission", last());
        // With location switched off, a read whose permission is granted still ends in
        // location_disabled.
        location(false);
        page.send("lorlanix:wifi-read:2");
        Page.answer(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("lorlanix:wifi-error:2:location_disabled", last());
        location(true);
        // Read 3 is still waiting for a network when read 4 arrives, so read 4 is refused as busy.
        page.send("lorlanix:wifi-read:3");
        page.send("lorlanix:wifi-read:4");
        assertEquals("lorlanix:wifi-error:4:busy", last());
        // After 13 seconds with no network, read 3 ends as not_connected.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals("lorlanix:wifi-error:3:not_connected", last());
        page.send("lorlanix:wifi-read:5");
        // The placeholder address is refused by WifiReadPolicy.bssid, which turns a connected
        // network into unavailable.
        connect(callback(), "Office", "02:00:00:00:00:00");
        assertEquals("lorlanix:wifi-error:5:unavailable", last());
        page.send("lorlanix:wifi-read:6");
        // Permission is revoked after read 6 has started but before its network arrives, and the
        // read still reports permission.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        connect(callback(), "Office", "aa:bb:cc:dd:ee:ff");
        assertEquals("lorlanix:wifi-error:6:permission", last());
        page.send("lorlanix:wifi-read:7");
        Page.answer(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing the activity ends the pending read 7 as unavailable.
        controller.pause();
        assertEquals("lorlanix:wifi-error:7:unavailable", last());
        // The reader is used directly here. Only the second, overlapping read reports an error,
        // busy; the first neither fails nor completes within the test.
        List<String> codes = new ArrayList<>();
        AndroidWifiReader reader = new AndroidWifiReader(activity);
        AndroidWifiReader.Listener listener = new AndroidWifiReader.Listener() {
            public void result(String ssid, String bssid, long capturedAt) {}
            public void error(String code) { codes.add(code); }
        };
        reader.read(listener);
        reader.read(listener);
        assertEquals(List.of("busy"), codes);
    }

    @Test
    public void wifiCancelStopsTheReadWithoutAReply() {
        // Permission is already held, so read 7 starts without a prompt and registers its callback
        // at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.send("lorlanix:wifi-read:7");
        NetworkCallback callback = callback();
        // A cancel with another id (8) leaves read 7 running. The matching cancel then unregisters
        // its callback.
        page.send("lorlanix:wifi-cancel:8");
        page.send("lorlanix:wifi-cancel:7");
        assertTrue(callbacks().isEmpty());
        // The network sent to the captured callback after the cancel, and the 13 s wait, add
        // nothing: the page still holds only its four load messages.
        connect(callback, "Office", "aa:bb:cc:dd:ee:ff");
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals(4, page.received().size());
    }

    @Test
    public void wifiReadPolicy() {
        assertEquals(7, WifiReadPolicy.commandId("lorlanix:wifi-read:7", "lorlanix:wifi-read:"));
        // 999999999 is the largest id accepted. Ten digits, a trailing space, a leading zero or
        // any sign gives 0.
        assertEquals(999999999, WifiReadPolicy.commandId("p:999999999", "p:"));
        for (String refused : new String[]{null, "p:", "p:0", "p:07", "p:-7", "p:+7", "p:1000000000", "p:7 ", "q:7"}) {
            assertEquals(refused, 0, WifiReadPolicy.commandId(refused, "p:"));
        }
        assertEquals("Office Wi-Fi", WifiReadPolicy.ssid("\"Office Wi-Fi\""));
        // An SSID without quotes is returned unchanged.
        assertEquals("4f6666696365", WifiReadPolicy.ssid("4f6666696365"));
        for (String refused : new String[]{null, "", "\"\"", "<unknown ssid>"}) {
            assertNull(refused, WifiReadPolicy.ssid(refused));
        }
        // Upper-case pairs are lower-cased. Dash separators, five pairs, a non-hex digit and both
        // placeholder addresses give null.
        assertEquals("0a:1b:2c:3d:4e:5f", WifiReadPolicy.bssid("0A:1B:2C:3D:4E:5F"));
        for (String refused : new String[]{null, "", "0a:1b:2c:3d:4e", "0a-1b-2c-3d-4e-5f",
                "0a:1b:2c:3d:4e:5g", "02:00:00:00:00:00", "00:00:00:00:00:00"}) {
            assertNull(refused, WifiReadPolicy.bssid(refused));
        }
    }

    @Test
    public void voiceNoteIsRecordedAfterTheExplanation() throws Exception {
        page.send("lorlanix:voice-start:3");
        // Accepting the explanation dialog leads on to the system prompt for the microphone.
        Page.tap(AlertDialog.BUTTON_POSITIVE);
        Page.answer(activity, Manifest.permission.RECORD_AUDIO);
        assertEquals("lorlanix:voice-started:3", last());
        byte[] audio = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A'};
        // The test writes its own bytes into the recorder's file. The stop reply must return
        // exactly these bytes, Base64 without line wraps.
        Files.write(recording().toPath(), audio);
        // The reply's 4 follows from these 4700 ms of looper time. The recording file is deleted
        // once the reply is sent.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(4700));
        page.send("lorlanix:voice-stop:3");
        assertEquals("lorlanix:voice-recorded:3:4:" + Base64.encodeToString(audio, Base64.NO_WRAP), last());
        assertNull(recording());
    }

    @Test
    public void voiceCancelStopsTheRecordingWithoutAReply() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.send("lorlanix:voice-start:3");
        Files.write(recording().toPath(), new byte[]{1, 2, 3});
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the cancel, the stop has nothing to end. The last message is still voice-started,
        // and the file is already gone.
        page.send("lorlanix:voice-cancel:3");
        page.send("lorlanix:voice-stop:3");
        assertEquals("lorlanix:voice-started:3", last());
        assertNull(recording());
    }

    @Test
    public void voiceErrors() {
        page.send("lorlanix:voice-start:1");
        // Declining the explanation gives permission at once, without a system prompt.
        Page.tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("lorlanix:voice-error:1:permission", last());
        page.send("lorlanix:voice-start:2");
        Page.tap(AlertDialog.BUTTON_POSITIVE);
        Page.answer(activity, Manifest.permission.RECORD_AUDIO);
        // Stopping straight after the start gives short.
        page.send("lorlanix:voice-stop:2");
        assertEquals("lorlanix:voice-error:2:short", last());
        page.send("lorlanix:voice-start:3");
        page.send("lorlanix:voice-start:4");
        assertEquals("lorlanix:voice-error:4:busy", last());
        // Read 3 is still recording when read 4 is refused as busy, and the pause then ends read 3
        // as interrupted.
        controller.pause();
        assertEquals("lorlanix:voice-error:3:interrupted", last());
        controller.resume();
        page.send("lorlanix:voice-start:5");
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds pass with nothing written to the file, and the stop reports failed.
        page.send("lorlanix:voice-stop:5");
        assertEquals("lorlanix:voice-error:5:failed", last());
        // A command with another prefix gets no reply, so the last message is unchanged.
        page.send("mixiya:voice-start:6");
        assertEquals("lorlanix:voice-error:5:failed", last());
    }

    @Test
    public void barColoursFollowThePage() {
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        Window window = activity.getWindow();
        // White counts as light, so the status bar gets LIGHT_STATUS_BAR; the dark #102030
        // navigation bar does not get its flag.
        page.send("#ffffff,#102030");
        assertEquals(Color.WHITE, window.getStatusBarColor());
        assertEquals(Color.rgb(16, 32, 48), window.getNavigationBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.getDecorView().getSystemUiVisibility() & light);
        // The flags swap here: mid-grey #808080 counts as dark, and #FAFAFA counts as light.
        page.send("#808080,#FAFAFA");
        assertEquals(Color.rgb(128, 128, 128), window.getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, window.getDecorView().getSystemUiVisibility() & light);
        // Three-digit colours are refused, and the previous status-bar colour stays.
        page.send("#fff,#000");
        assertEquals(Color.rgb(128, 128, 128), window.getStatusBarColor());
    }

    private String last() {
        List<String> received = page.received();
        return received.get(received.size() - 1);
    }

    private void load(String url) {
        // The looper is run after loading so that the page-load callbacks, which close or open the
        // channel, have run before the next assertion.
        Page.view(activity).loadUrl(url);
        shadowOf(activity.getMainLooper()).idle();
    }

    private void location(boolean on) {
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(on);
    }

    private Set<NetworkCallback> callbacks() {
        return shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
    }

    private NetworkCallback callback() {
        // Takes the first registered callback, which works because the tests have at most one read
        // waiting at a time.
        return callbacks().iterator().next();
    }

    /** The host reports a connected Wi-Fi network to the read's callback. */
    private static void connect(NetworkCallback callback, String ssid, String bssid) {
        Network network = ShadowNetwork.newInstance(1);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(info);
        // onAvailable is called before onCapabilitiesChanged. The capabilities carry the WifiInfo
        // as transport info, over the Wi-Fi transport.
        callback.onAvailable(network);
        callback.onCapabilitiesChanged(network, capabilities);
    }

    /** The recorder's output file, into which the microphone writes; null once it is gone. */
    private File recording() {
        File[] files = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("lorlanix-voice-"));
        // If several files match, only the first one listed is returned.
        return files.length == 0 ? null : files[0];
    }
}
