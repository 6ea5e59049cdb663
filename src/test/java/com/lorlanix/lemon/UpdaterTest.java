/*
 * Drives the in-app updater end to end under Robolectric, mostly through the dialogs it shows. A
 * local HTTPS update service started by offer announces a release of target/update.apk or a
 * changed copy, the page sends the check command on its port, and await idles the main looper
 * until the worker's result is on screen; click and find then press dialog buttons by label. Each
 * test gets a fresh activity, page and package manager, and @After stops the last service started.
 * The Archives shadow supplies the signers of downloaded archives, and the policy and
 * release-parsing rules are also checked directly.
 */
package com.lorlanix.lemon;

import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;

import updates.UpdateService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Archives shadow is installed for every test, so the updater's archive lookups go through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdaterTest.Archives.class)
public class UpdaterTest {
    /**
     * Read whole into bytes before each test, so setup fails if the file is absent.
     */
    private static final Path PACKAGE = Path.of("target/update.apk");
    /**
     * Offered as the release's certificate in every test; the parse test refuses the release once
     * its first digits change from 7402 to 7403.
     */
    private static final String CERTIFICATE = "7402805d8805874b5c4f023dbcfaa30533bc8a41cb0f7dc9c924c67340547c86";
    /**
     * Given to both the installed app and every parsed archive, so both report the same single
     * signer unless a test replaces it.
     */
    private static final SigningInfo SIGNED = signed(new Signature(new byte[]{48, 3, 2, 1, 7}));

    /**
     * The host's part: Robolectric reads an archive's package, version and minSdk but not its
     * signers, so the signers that the host would read are added here.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Archives extends ShadowApplicationPackageManager {
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            // Info registered with setPackageArchiveInfo wins as it stands, which lets
            // installRequiresTheVerifiedPackage supply a changed archive.
            PackageInfo info = getShadowPackageArchiveInfo(path, flags);
            // Otherwise the file is parsed and SIGNED is added; a file that parses to null stays
            // null.
            if (info == null && (info = super.getPackageArchiveInfo(path, 0)) != null) info.signingInfo = SIGNED;
            return info;
        }
    }

    /**
     * JUnit builds a new instance per test, so each test gets its own created, started and resumed
     * activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final Page page = Page.of(activity);
    private final PackageManager packages = activity.getPackageManager();
    /**
     * Null until offer runs; a later offer replaces it, so tests stop the old one before offering
     * again.
     */
    private HttpsServer service;
    private byte[] bytes;
    /**
     * Where a verified download of version 2 must end up, named "2-<sha256>.apk" as
     * UpdatePolicy.filename requires.
     */
    private File stored;

    @Before
    public void installedAppIsSigned() throws Exception {
        // Gives the installed app a non-empty signer set, which UpdatePolicy.signerMatch needs
        // before any archive can match.
        shadowOf(packages).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = SIGNED;
        bytes = Files.readAllBytes(PACKAGE);
        stored = new File(UpdateApkProvider.directory(activity), "2-" + UpdateApkProvider.digest(PACKAGE.toFile()) + ".apk");
    }

    @After
    public void stopService() {
        if (service != null) service.stop(0);
    }

    @Test
    public void updateCheckOffersTheNewRelease() throws Exception {
        offer(PACKAGE, 2, 24, false);
        page.send("lorlanix:app-update-check");
        assertTrue(shown().contains("Checking for updates"));
        await("A new version is available");
        String shown = shown();
        assertTrue(shown, shown.contains("V2.0"));
        // Decimal megabytes with one digit in Locale.ROOT, e.g. 3,456,789 bytes show as "Package
        // size 3.5 MB".
        assertTrue(shown, shown.contains(String.format(Locale.ROOT, "Package size %.1f MB", bytes.length / 1e6)));
        // Buttons are TextViews, so their labels follow the notes in view order, each ending in a
        // newline.
        assertTrue(shown, shown.contains("What's new\nFaster sync\nUpdate now\nLater"));
        assertNotNull(((ImageView) find(view -> view instanceof ImageView)).getDrawable());
    }

    @Test
    public void checkFailsWithRetryThenFindsTheAppUpToDate() throws Exception {
        // No service has been offered yet, so this first check must fail.
        page.send("lorlanix:app-update-check");
        await("Unable to check for updates");
        offer(PACKAGE, 1, 24, false);
        click("Retry");
        // The offered code 1 equals the installed version, which shows as 1.0.
        await("You are up to date");
        assertTrue(shown().contains("Current version 1.0"));
    }

    @Test
    public void silentCheckOnFirstResumeShowsNothingWhenUpToDate() throws Exception {
        offer(PACKAGE, 1, 24, false);
        // Runs every main-thread task due within 700 ms, including the check posted at the first
        // resume.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Then waits up to about 10 s of real time for the worker to post its answer back to the
        // main looper.
        for (int wait = 0; shadowOf(activity.getMainLooper()).isIdle() && wait < 1000; wait++) Thread.sleep(10);
        assertFalse("the silent check gave no result", shadowOf(activity.getMainLooper()).isIdle());
        // Running the posted result must not open any dialog when the app is up to date.
        shadowOf(activity.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void mandatoryAndIncompatibleReleases() throws Exception {
        offer(PACKAGE, 2, 24, true);
        page.send("lorlanix:app-update-check");
        await("This release is required");
        assertFalse(shown().contains("Later"));
        click("Exit app");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Stopped here because offer replaces the field and @After stops only the latest service.
        service.stop(0);
        offer(PACKAGE, 2, 36, false);
        page.send("lorlanix:app-update-check");
        await("requires a newer Android system");
        assertFalse(shown().contains("Update now"));
    }

    @Test
    public void updateNowDownloadsAndVerifiesThePackage() throws Exception {
        downloaded();
        assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));
        // Cache files ending in .part are the download's staging files, e.g.
        // "lorlanix-update-1.part"; none may be left.
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.endsWith(".part")).length);
    }

    @Test
    public void aCancelledDownloadKeepsNothingAndReoffersAMandatoryRelease() throws Exception {
        offer(PACKAGE, 2, 24, true);
        page.send("lorlanix:app-update-check");
        await("This release is required");
        click("Update now");
        assertTrue(shown().contains("Downloading update"));
        click("Cancel download");
        await("This release is required");
        assertFalse(stored.exists());
    }

    @Test
    public void aVerifiedEarlierDownloadIsReusedWithoutTheNetwork() throws Exception {
        downloaded();
        click("Later");
        page.send("lorlanix:app-update-check");
        await("A new version is available");
        // With the service gone, reaching "Ready to install" shows the stored package was reused.
        service.stop(0);
        click("Update now");
        await("Ready to install");
    }

    @Test
    public void downloadRejectsAPackageThatIsNotTheDeclaredOne() throws Exception {
        Path changed = Files.createTempFile("changed", ".apk");
        // copyOf pads with a zero byte that the XOR turns to 1, so pass 1 gives a longer file and
        // pass 0 the same length with its last byte flipped.
        for (int extra : new int[]{1, 0}) {
            byte[] other = Arrays.copyOf(bytes, bytes.length + extra);
            other[other.length - 1] ^= 1;
            Files.write(changed, other);
            // The release on screen is offered for the genuine package; only then is the changed
            // file offered, and the download must be refused against what was shown.
            offer(PACKAGE, 2, 24, false);
            page.send("lorlanix:app-update-check");
            await("A new version is available");
            service.stop(0);
            offer(changed, 2, 24, false);
            click("Update now");
            await("Download or package verification failed");
            click("Cancel");
            service.stop(0);
            assertFalse(stored.exists());
        }
    }

    @Test
    public void installRequiresTheVerifiedPackage() throws Exception {
        // Each change makes the archive differ from the offered release in one field: version
        // code, package name, signer or minSdk.
        List<Consumer<PackageInfo>> changes = List.of(
                info -> info.setLongVersionCode(3),
                info -> info.packageName = "com.other.app",
                info -> info.signingInfo = signed(new Signature(new byte[]{48, 3, 2, 1, 8})),
                info -> info.applicationInfo.minSdkVersion = 26);
        for (Consumer<PackageInfo> change : changes) {
            downloaded();
            // The shadow fills signers only for archives it parses itself, so SIGNED is set again
            // before one field changes and the info is registered for the stored path.
            PackageInfo info = packages.getPackageArchiveInfo(stored.getPath(), 0);
            info.signingInfo = SIGNED;
            change.accept(info);
            shadowOf(packages).setPackageArchiveInfo(stored.getPath(), info);
            rejectsTheStoredPackage();
        }
        downloaded();
        // Same archive info but one byte longer, so only the hash and size can reveal it.
        Files.write(stored.toPath(), new byte[]{0}, StandardOpenOption.APPEND);
        rejectsTheStoredPackage();
        downloaded();
        byte[] flipped = bytes.clone();
        // Same length with the first byte flipped, so only the hash differs.
        flipped[0] ^= 1;
        Files.write(stored.toPath(), flipped);
        rejectsTheStoredPackage();
    }

    @Test
    public void installGoesThroughTheSettingsToTheInstaller() throws Exception {
        downloaded();
        click("Install now");
        await("Allow app updates");
        click("Open settings");
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Grants install permission before the settings screen returns, as the user enabling it
        // would.
        shadowOf(packages).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // The installer is started after the settings result, possibly from a worker, so the test
        // waits for it.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, "the installer");
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the granted URI goes through UpdateApkProvider.openFile and must give back the
        // downloaded bytes.
        try (InputStream read = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(bytes, read.readAllBytes());
        }
        shadowOf(activity).receiveResult(install, Activity.RESULT_CANCELED, null);
        await("The update is not installed yet");
    }

    @Test
    public void checkCleansUpOnlyOldPackagesAndPartFiles() throws Exception {
        File updates = UpdateApkProvider.directory(activity);
        updates.mkdirs();
        // Eight days before now, e.g. a file written then counts as old.
        long old = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        File oldPackage = file(updates, "1-" + "a".repeat(64) + ".apk", old);
        File newPackage = file(updates, "1-" + "b".repeat(64) + ".apk", System.currentTimeMillis());
        // Old but not a package name, so it must survive the cleanup.
        File oldOther = file(updates, "notes.txt", old);
        File oldPart = file(activity.getCacheDir(), "lorlanix-update-1.part", old);
        // A one-minute-old part file must be kept as still in use.
        File newPart = file(activity.getCacheDir(), "lorlanix-update-2.part", System.currentTimeMillis() - 60_000);
        offer(PACKAGE, 1, 24, false);
        page.send("lorlanix:app-update-check");
        await("You are up to date");
        assertFalse(oldPackage.exists() || oldPart.exists());
        assertTrue(newPackage.exists() && oldOther.exists() && newPart.exists());
    }

    @Test
    public void providerOpensOnlyStoredPackagesForReading() throws Exception {
        File updates = UpdateApkProvider.directory(activity);
        updates.mkdirs();
        // Modification time 0 is the epoch; only names matter to the provider.
        File other = file(updates, "notes.txt", 0);
        // Overwrites the stored package with the single byte 1, which the read below must return.
        file(updates, stored.getName(), 0);
        try (InputStream read = activity.getContentResolver().openInputStream(UpdateApkProvider.uri(activity, stored))) {
            assertEquals(1, read.read());
        }
        assertThrows(FileNotFoundException.class,
                () -> activity.getContentResolver().openInputStream(UpdateApkProvider.uri(activity, other)));
        // An output stream asks for a writable mode, which openFile refuses as not found.
        assertThrows(FileNotFoundException.class,
                () -> activity.getContentResolver().openOutputStream(UpdateApkProvider.uri(activity, stored)));
    }

    @Test
    public void updatePolicy() {
        // A bare host gains "/"; a port is kept, as the next line shows.
        assertEquals(URI.create("https://updates.example/"), UpdatePolicy.origin("https://updates.example"));
        assertEquals(URI.create("https://updates.example:8443/"), UpdatePolicy.origin("https://updates.example:8443/"));
        // URI.create throws IllegalArgumentException on the space, so that case fails before the
        // checks.
        for (String refused : new String[]{"http://updates.example", "https://", "updates.example", "https:updates",
                "https://me@updates.example", "https://updates.example/api", "https://updates.example/?a=1",
                "https://updates.example/#a", "https://updates example"}) {
            assertThrows(refused, IllegalArgumentException.class, () -> UpdatePolicy.origin(refused));
        }
        URI origin = URI.create("https://updates.example/");
        // A leading "/" resolves from the origin's root and gets "?id=5"; an existing query gets
        // "&id=5" instead.
        assertEquals(URI.create("https://updates.example/files/app.apk?id=5"), UpdatePolicy.download(origin, "/files/app.apk", 5));
        assertEquals(URI.create("https://updates.example/d?v=2&id=5"), UpdatePolicy.download(origin, "https://updates.example/d?v=2", 5));
        // "//other.example" keeps the scheme but changes the authority, so it is refused like a
        // full link.
        for (String refused : new String[]{"https://other.example/app.apk", "//other.example/app.apk",
                "http://updates.example/app.apk", "https://me@updates.example/app.apk", "https://updates.example:444/a",
                "app.apk#x"}) {
            assertThrows(refused, IllegalArgumentException.class, () -> UpdatePolicy.download(origin, refused, 5));
        }
        assertEquals(10L, UpdatePolicy.positiveInteger(10, 10));
        assertEquals(1L << 40, UpdatePolicy.positiveInteger(1L << 40, Long.MAX_VALUE));
        // 1.0 is a Double and JSONObject.NULL is not a Number, so both fail the Integer-or-Long
        // test even where the value is whole.
        for (Object refused : new Object[]{0, -1, 11, 1.0, 2.5, "5", null, JSONObject.NULL}) {
            assertThrows(String.valueOf(refused), IllegalArgumentException.class, () -> UpdatePolicy.positiveInteger(refused, 10));
        }
        String sha = "0123456789abcdef".repeat(4);
        assertTrue(UpdatePolicy.hash(sha));
        assertFalse(UpdatePolicy.hash(sha.toUpperCase(Locale.ROOT)) || UpdatePolicy.hash(sha.substring(1)) || UpdatePolicy.hash(null));
        assertTrue(UpdatePolicy.filename("12-" + sha + ".apk"));
        // Refused in turn for a leading zero, a trailing ".part", a missing ".apk", another name
        // and null.
        for (String refused : new String[]{"012-" + sha + ".apk", "12-" + sha + ".apk.part", "12-" + sha, "app.apk", null}) {
            assertFalse(refused, UpdatePolicy.filename(refused));
        }
        assertTrue(UpdatePolicy.signerMatch(Set.of("a"), Set.of("a")));
        // An empty installed set is refused even when both sides are equal.
        assertFalse(UpdatePolicy.signerMatch(Set.of(), Set.of()) || UpdatePolicy.signerMatch(Set.of("a"), Set.of("b"))
                || UpdatePolicy.signerMatch(Set.of("a"), Set.of("a", "b")));
    }

    @Test
    public void releaseParseRefusesUnfitMetadata() throws Exception {
        URI origin = URI.create("https://updates.example/");
        String release = "{\"mandatory\":false,\"compatible\":true,\"release\":{\"id\":5,\"packageName\":"
                + "\"com.suzhouoa.uniapp.dev\",\"versionCode\":2,\"versionName\":\"2.0\",\"minSdkVersion\":24,"
                + "\"bytes\":1000,\"sha256\":\"" + "a".repeat(64) + "\",\"certificateSha256\":\"" + CERTIFICATE
                + "\",\"notes\":\"\",\"forceUpdate\":true,\"downloadUrl\":\"files/app.apk\"}}";
        // The same response is refused below when the third argument is 0.
        AndroidAppUpdater.Release parsed = AndroidAppUpdater.Release.parse(origin, new JSONObject(release), 1);
        assertEquals(URI.create("https://updates.example/files/app.apk?id=5"), parsed.url);
        assertTrue(parsed.mandatory && parsed.compatible);
        assertThrows(Exception.class, () -> AndroidAppUpdater.Release.parse(origin, new JSONObject(release), 0));
        // Each pair swaps one field for a value the parser must refuse; "aaaa" is replaced
        // everywhere, making the whole hash upper case.
        String[][] unfit = {{"\"id\":5", "\"id\":0"}, {"\"versionCode\":2", "\"versionCode\":1"},
                {"\"minSdkVersion\":24", "\"minSdkVersion\":23"}, {"\"bytes\":1000", "\"bytes\":104857601"},
                {"\"2.0\"", "\"\""}, {"uniapp.dev", "uniapp.other"}, {"aaaa", "AAAA"}, {"7402", "7403"},
                {"files/app.apk", "https://other.example/app.apk"}, {"\"versionCode\":2", "\"versionCode\":\"2\""},
                {"\"notes\":\"\"", "\"notes\":\"" + "n".repeat(10001) + "\""}};
        for (String[] change : unfit) {
            JSONObject response = new JSONObject(release.replace(change[0], change[1]));
            assertThrows(change[1], Exception.class, () -> AndroidAppUpdater.Release.parse(origin, response, 1));
        }
    }

    /**
     * The version name is the code plus ".0", e.g. 2 gives "2.0", which the dialog shows as
     * "V2.0".
     */
    private void offer(Path file, long code, int minSdk, boolean mandatory) throws Exception {
        service = UpdateService.start(file, "com.suzhouoa.uniapp.dev", code, code + ".0", minSdk, mandatory,
                "Faster sync", CERTIFICATE);
    }

    /**
     * Starts from a fresh service each time, so loops can call it repeatedly and end at "Ready to
     * install".
     */
    private void downloaded() throws Exception {
        if (service != null) service.stop(0);
        offer(PACKAGE, 2, 24, false);
        page.send("lorlanix:app-update-check");
        await("A new version is available");
        click("Update now");
        await("Ready to install");
    }

    /**
     * A failed install check must delete the stored package; Cancel closes the dialog for the next
     * round.
     */
    private void rejectsTheStoredPackage() throws Exception {
        click("Install now");
        await("Package verification failed");
        assertFalse(stored.exists());
        click("Cancel");
    }

    private static SigningInfo signed(Signature signer) {
        SigningInfo info = new SigningInfo();
        // The shadow sets the signers on SigningInfo directly.
        shadowOf(info).setSignatures(new Signature[]{signer});
        return info;
    }

    private static File file(File folder, String name, long modified) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[]{1});
        // Sets the age the cleanup compares against; the content is always the single byte 1.
        file.setLastModified(modified);
        return file;
    }

    /** The dialog on screen, as its visible text. */
    private static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as nothing on screen, so await keeps waiting for the next one.
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    private static String text(View view) {
        // Hidden subtrees are skipped, so a hidden view's text never counts as shown.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Buttons are TextViews too, so each contributes its label and a newline without its
        // children being searched.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                text.append(text(((ViewGroup) view).getChildAt(index)));
            }
        }
        return text.toString();
    }

    /** Lets the main thread run until the worker's result is on screen. */
    private void await(String expected) throws InterruptedException {
        await(() -> shown().contains(expected), expected);
    }

    /** Lets the main thread run until the worker's result has arrived. */
    private void await(BooleanSupplier done, String what) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s, before the test fails.
        for (int wait = 0; wait < 1000; wait++) {
            // Runs the main-thread tasks posted so far, including results the worker has handed
            // back.
            shadowOf(activity.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("Not reached: " + what + "; on screen: " + shown());
    }

    /**
     * Throws NullPointerException if no button with exactly this label is in the latest dialog.
     */
    private static void click(String label) {
        ((Button) find(v -> v instanceof Button && label.contentEquals(((Button) v).getText()))).performClick();
    }

    /**
     * Breadth-first from the latest dialog's decor view, returning the first match in that order
     * or null.
     */
    private static View find(Predicate<View> match) {
        List<View> views = new ArrayList<>(List.of(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        for (int index = 0; index < views.size(); index++) {
            View view = views.get(index);
            if (match.test(view)) return view;
            for (int child = 0; view instanceof ViewGroup && child < ((ViewGroup) view).getChildCount(); child++) {
                views.add(((ViewGroup) view).getChildAt(child));
            }
        }
        return null;
    }
}
