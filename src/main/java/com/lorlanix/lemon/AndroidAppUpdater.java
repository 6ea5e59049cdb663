/*
 * Checks a remote service for a newer build of the running app, downloads the package on one
 * background thread, verifies it and hands it to the system installer, showing every step as an
 * AppUpdateDialog on the main thread. check fetches metadata into a Release, startDownload streams
 * and hashes the package, verify checks its identity and signers, and requestInstall re-verifies
 * and starts the installer. onResume and onActivityResult lead back into resumeInstall. Plain
 * flags change only on the main thread; the volatile fields are read by the worker to drop
 * cancelled or superseded work, and destroy must be called when the activity ends.
 */
package com.lorlanix.lemon;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class AndroidAppUpdater {
  /**
   * Both the release metadata and the downloaded archive must name exactly this package; verify
   * also requires it to equal the installed package name.
   */
  private static final String PACKAGE = "com.suzhouoa.uniapp.dev";
  private static final String DETAIL_PATH = "api/public/app/latest";
  /**
   * Ceiling of 100 MiB (104,857,600 bytes), applied to the declared size in Release.parse and to
   * the bytes actually streamed.
   */
  private static final long MAX_PACKAGE_BYTES = 100L * 1024 * 1024;
  /**
   * Packages in the update directory older than seven days (604,800,000 ms) are removed at the
   * start of each check.
   */
  private static final long STALE_PACKAGE_MS = 7L * 24 * 60 * 60 * 1000;
  /**
   * Leftover part files in the cache directory are removed after one day (86,400,000 ms).
   */
  private static final long STALE_PART_MS = 24L * 60 * 60 * 1000;
  /**
   * onActivityResult claims only this code and INSTALL_PACKAGE and returns false for all others.
   */
  private static final int SOURCE_PERMISSION = 48201;
  private static final int INSTALL_PACKAGE = 48202;
  private final Activity activity;
  /**
   * Worker results are posted here, so dialogs and the non-volatile flags are only touched on the
   * main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs checks, downloads and re-verification one after another, so only one
   * request at a time uses the shared connection field.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Stays 0 when the package lookup fails; Release.parse then rejects every release because it
   * requires a positive current code.
   */
  private final long currentCode;
  private final String currentName;
  /**
   * Set by destroy and polled by worker code between steps so background work stops once the
   * updater is torn down.
   */
  private volatile boolean destroyed;
  /**
   * True while a check, download or pre-install verification runs; blocks starting another.
   */
  private boolean busy;
  /**
   * Makes onResume start only one silent check per updater instance.
   */
  private boolean automaticChecked;
  /**
   * Set just before leaving for the unknown-sources settings screen; resumeInstall clears it on
   * the way back.
   */
  private boolean waitingPermission;
  /**
   * Set just before starting the system installer; resumeInstall clears it on the way back.
   */
  private boolean waitingInstaller;
  private boolean checking;
  /**
   * A silent check can be upgraded to interactive while it runs, so its result is then shown
   * instead of swallowed.
   */
  private boolean interactiveCheck;
  /**
   * Each check takes a new value and cancelCheck increments it too; a result whose captured
   * generation no longer matches is dropped.
   */
  private volatile int checkGeneration;
  /**
   * Release last offered; kept so a mandatory update is shown again on resume and so
   * requestInstall knows what to verify against.
   */
  private Release pending;
  /**
   * Finished package for pending; cleared whenever a new check result arrives or re-verification
   * fails.
   */
  private File verified;
  private AppUpdateDialog dialog;
  /**
   * Download dialog kept apart from dialog, so dismissDialog never closes it.
   */
  private AppUpdateDialog progress;
  /**
   * Identity of the current download attempt; progress updates and finishProgress act only while
   * it still equals their Download.
   */
  private volatile Download download;
  /**
   * Latest open request, so cancel paths and destroy can disconnect from the main thread and
   * unblock a read on the worker.
   */
  private volatile HttpURLConnection connection;

  /**
   * Reads the installed version once; if the lookup fails the code stays 0 and a null or missing
   * version name becomes an empty string.
   */
  AndroidAppUpdater(Activity activity) {
    this.activity = activity;
    long code = 0;
    String name = "";
    try {
      PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      code = version(packageInfo);
      name = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException ignored) {}
    currentCode = code;
    currentName = name == null ? "" : name;
  }

  /**
   * Returns the ready marker followed by the version as JSON, e.g.
   * lorlanix:app-update-ready:{"versionName":"1.2","versionCode":12}, or an empty object if building
   * the JSON throws.
   */
  String bridgeInfo() {
    try {
      return "lorlanix:app-update-ready:" + new JSONObject()
        .put("versionName", currentName)
        .put("versionCode", currentCode);
    } catch (JSONException error) {
      return "lorlanix:app-update-ready:{}";
    }
  }

  /**
   * After a 700 ms delay picks one action in order: continue a settings or installer hand-off,
   * re-show a mandatory release whose dialog is gone, or run the first silent check.
   */
  void onResume() {
    main.postDelayed(() -> {
      if (!alive()) return;
      if (waitingPermission || waitingInstaller) resumeInstall();
      else if (pending != null && pending.mandatory && !busy && (dialog == null || !dialog.isShowing())) showRelease(pending);
      else if (!automaticChecked) {
        automaticChecked = true;
        check(false);
      }
    }, 700);
  }

  /**
   * Returns true to tell the caller the request code was consumed; the resume itself is posted and
   * runs only if the updater is still alive.
   */
  boolean onActivityResult(int request) {
    if (request != SOURCE_PERMISSION && request != INSTALL_PACKAGE) return false;
    main.post(() -> { if (alive()) resumeInstall(); });
    return true;
  }

  /**
   * Looks up the latest release; interactive decides whether the spinner, the up-to-date message
   * and the failure dialog appear, while a found release is always offered.
   */
  void check(boolean interactive) {
    if (!alive()) return;
    // While other work runs, an interactive request only attaches to a check already in flight;
    // during a download or hand-off it does nothing.
    if (busy || waitingPermission || waitingInstaller) {
      if (interactive && checking) {
        interactiveCheck = true;
        showChecking(checkGeneration);
      }
      return;
    }
    // A dialog already on screen blocks a new check so it is not replaced.
    if (dialog != null && dialog.isShowing()) return;
    URI origin;
    try {
      // An origin rejected by UpdatePolicy.origin ends the check before busy is set; only an
      // interactive check shows a message.
      origin = UpdatePolicy.origin("https://updates.example");
    } catch (IllegalArgumentException invalidOrigin) {
      if (interactive) showMessage(text("App 更新", "App update"), text("当前环境不支持在线更新，请使用正式版本。", "Online updates require the production HTTPS service."), false);
      return;
    }
    busy = true;
    checking = true;
    interactiveCheck = interactive;
    int generation = ++checkGeneration;
    if (interactive) showChecking(generation);
    worker.execute(() -> {
      try {
        // These checks let a cancelled or superseded check stop before cleanup and before network
        // work.
        if (destroyed || generation != checkGeneration) return;
        cleanupOldPackages();
        if (destroyed || generation != checkGeneration) return;
        // The query carries the current code and SDK level, e.g.
        // api/public/app/latest?versionCode=12&sdkInt=34 resolved against the origin.
        URI endpoint = origin.resolve(DETAIL_PATH + "?versionCode=" + currentCode + "&sdkInt=" + Build.VERSION.SDK_INT);
        // read caps the body at 262,144 bytes; a larger body, a non-200 status or invalid JSON
        // ends in the catch below.
        JSONObject response = new JSONObject(new String(read(endpoint, 262144), StandardCharsets.UTF_8));
        if (response.getInt("code") != 200) throw new Exception("Update service unavailable");
        JSONObject data = response.getJSONObject("data");
        // Release.parse throws on unacceptable metadata, so any release reaching the main thread
        // has passed its checks.
        Release release = data.getBoolean("updateAvailable") ? Release.parse(origin, data, currentCode) : null;
        post(() -> {
          // A cancelled or newer check has changed the counter; this result is ignored without
          // touching busy, which now belongs to the newer owner.
          if (generation != checkGeneration) return;
          busy = false;
          checking = false;
          dismissDialog();
          if (release == null) {
            pending = null;
            // Cleared so a package verified for an earlier release is never installed for the new
            // pending one.
            verified = null;
            if (interactiveCheck) showMessage(text("已是最新版本", "You are up to date"), text("当前版本 ", "Current version ") + currentName, true);
          } else {
            pending = release;
            verified = null;
            showRelease(release);
          }
        });
      } catch (Exception ignored) {
        post(() -> {
          if (generation != checkGeneration) return;
          busy = false;
          checking = false;
          dismissDialog();
          if (interactiveCheck) showFailure(null, text("暂时无法检查更新，请稍后重试。", "Unable to check for updates. Please try again."), () -> check(true));
        });
      }
    });
  }

  /**
   * Both the Cancel button and a back or outside cancel call cancelCheck with the generation this
   * spinner belongs to.
   */
  private void showChecking(int generation) {
    dismissDialog();
    dialog = new AppUpdateDialog(activity, currentName)
      .title(text("正在检查更新", "Checking for updates"))
      .description(text("正在获取最新版本信息，请稍候。", "Fetching the latest release. This will only take a moment."))
      .loading()
      .secondary(text("取消", "Cancel"), () -> cancelCheck(generation));
    dialog.setOnCancelListener(canceled -> cancelCheck(generation));
    dialog.show();
  }

  /**
   * Acts only if the spinner's generation is still current. Incrementing the counter makes the
   * worker's eventual result be dropped, and disconnecting unblocks a worker waiting in connect or
   * read.
   */
  private void cancelCheck(int generation) {
    if (!checking || generation != checkGeneration) return;
    checkGeneration++;
    checking = false;
    busy = false;
    dismissDialog();
    HttpURLConnection active = connection;
    if (active != null) active.disconnect();
  }

  /**
   * ready selects the dialog tone; OK only forgets the dialog.
   */
  private void showMessage(String title, String body, boolean ready) {
    dismissDialog();
    dialog = new AppUpdateDialog(activity, currentName)
      .title(title)
      .description(body)
      .tone(ready)
      .primary(text("知道了", "OK"), () -> dialog = null);
    dialog.show();
  }

  /**
   * Size is shown in decimal megabytes, e.g. 52,428,800 bytes gives "52.4 MB".
   */
  private void showRelease(Release release) {
    if (!alive()) return;
    dismissDialog();
    dialog = new AppUpdateDialog(activity, release.name)
      .title(text("新版本可用", "A new version is available"))
      .description(release.mandatory
        ? text("此版本包含重要更新，请更新后继续使用。", "This release is required. Update to continue using the app.")
        : text("体验最新功能与改进，更新后即可继续使用。", "Get the latest features and improvements."))
      .metadata(text("安装包大小 ", "Package size ") + String.format(Locale.ROOT, "%.1f MB", release.bytes / 1_000_000d))
      .notes(text("更新内容", "What's new"), release.notes);
    // An incompatible release offers no download; for a mandatory one the only button moves the
    // app to the background.
    if (!release.compatible) {
      dialog.description(text("此版本需要更高版本的 Android 系统，当前设备无法安装。", "This release requires a newer Android system and cannot be installed on this device."))
        .tone(false)
        .primary(release.mandatory ? text("退出 App", "Exit app") : text("知道了", "OK"), () -> { dialog = null; if (release.mandatory) exit(); });
    } else {
      dialog.primary(text("立即更新", "Update now"), () -> { dialog = null; startDownload(release); })
        .secondary(release.mandatory ? text("退出 App", "Exit app") : text("稍后", "Later"), () -> { dialog = null; if (release.mandatory) exit(); });
    }
    // Mandatory releases cannot be dismissed with back; the user must update or exit.
    dialog.setCancelable(!release.mandatory);
    dialog.show();
  }

  /**
   * Reached only after a download posted success and set verified; Install now still goes through
   * requestInstall, which verifies again.
   */
  private void showReady(Release release) {
    dismissDialog();
    dialog = new AppUpdateDialog(activity, release.name)
      .title(text("更新已准备就绪", "Ready to install"))
      .tone(true)
      .description(text("安装包已通过安全校验，安装后即可使用新版本。", "The package has been verified. Install it to start using the new version."))
      .metadata(String.format(Locale.ROOT, "%.1f MB", release.bytes / 1_000_000d))
      .primary(text("立即安装", "Install now"), () -> { dialog = null; requestInstall(); })
      .secondary(release.mandatory ? text("退出 App", "Exit app") : text("稍后", "Later"), () -> { dialog = null; if (release.mandatory) exit(); });
    dialog.setCancelable(!release.mandatory);
    dialog.show();
  }

  /**
   * Holds busy until the posted completion clears it; pending is set here so retries and a later
   * requestInstall refer to this release.
   */
  private void startDownload(Release release) {
    if (!alive() || busy) return;
    busy = true;
    pending = release;
    // A new Download per attempt lets each progress dialog cancel only its own attempt.
    Download active = new Download(release);
    download = active;
    progress = new AppUpdateDialog(activity, release.name)
      .title(text("正在下载更新", "Downloading update"))
      .description(text("请保持网络连接，下载完成后将验证安装包。", "Keep your connection active. The package will be verified after download."))
      .progress(0, release.bytes)
      .secondary(text("取消下载", "Cancel download"), () -> cancelDownload(active));
    progress.setCancelable(true);
    progress.setOnCancelListener(canceled -> cancelDownload(active));
    progress.show();
    worker.execute(() -> {
      File part = null;
      try {
        if (active.cancelled || destroyed) throw new InterruptedException();
        File updates = UpdateApkProvider.directory(activity);
        // The name joins version code and expected hash, e.g. "13-" plus 64 hex characters plus
        // ".apk", so a file is reused only for the same build and content.
        File output = new File(updates, release.code + "-" + release.sha + ".apk");
        if (!updates.isDirectory() && !updates.mkdirs()) throw new Exception("Update directory unavailable");
        boolean cached = false;
        // Reuse a package downloaded earlier when it still verifies.
        if (output.isFile()) {
          try {
            verify(output, release);
            cached = true;
          } catch (Exception invalidCache) {
            // A cached file that fails verification is deleted; if deletion fails the verification
            // error is rethrown and the attempt fails.
            if (!output.delete()) throw invalidCache;
          }
        }
        if (!cached) {
          // Bytes go to a uniquely named part file in the cache directory, matching the pattern
          // that cleanupOldPackages removes after a day.
          part = File.createTempFile("lorlanix-update-", ".part", activity.getCacheDir());
          if (active.cancelled || destroyed) throw new InterruptedException();
          HttpURLConnection http = connect(release.url);
          try {
            if (active.cancelled || destroyed) throw new InterruptedException();
            // -1 means no length was sent; any other value must equal the declared size before
            // reading starts.
            long length = http.getContentLengthLong();
            if (length != -1 && length != release.bytes) throw new Exception("Update size mismatch");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = http.getInputStream(); FileOutputStream file = new FileOutputStream(part)) {
              byte[] buffer = new byte[65536];
              int lastPercent = -1;
              for (int read; (read = input.read(buffer)) != -1;) {
                if (active.cancelled || destroyed) throw new InterruptedException();
                total += read;
                // Stops as soon as the stream passes the declared size or the global cap, so an
                // oversized body is never fully written.
                if (total > release.bytes || total > MAX_PACKAGE_BYTES) throw new Exception("Update exceeds declared size");
                file.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                // Percent is based on the declared size and posted only when it changes, e.g.
                // 1,048,576 of 52,428,800 bytes gives 2.
                int percent = (int) (total * 100 / release.bytes);
                if (percent != lastPercent) {
                  lastPercent = percent;
                  // copied captures this total because total keeps changing while the post waits.
                  long copied = total;
                  post(() -> { if (download == active && progress != null) progress.progress(copied, release.bytes); });
                }
              }
              // Forces the written bytes to storage before the file is checked and renamed.
              file.getFD().sync();
            }
            // A short stream or a hash different from the metadata rejects the download.
            if (total != release.bytes || !release.sha.equals(UpdateApkProvider.hex(digest.digest()))) {
              throw new Exception("Update integrity mismatch");
            }
          } finally {
            // Runs on every outcome so the shared connection field never points at a finished
            // request.
            http.disconnect();
            connection = null;
          }
          post(() -> { if (download == active && progress != null) progress.title(text("正在验证安装包", "Verifying package")); });
          // verify reads the file back from disk and also checks archive identity and signers, not
          // only the stream hash.
          verify(part, release);
          if (active.cancelled || destroyed) throw new InterruptedException();
          // Rename happens only after every check; clearing part keeps the finally block from
          // deleting the renamed file.
          if (!part.renameTo(output)) throw new Exception("Update file could not be finalized");
          part = null;
        }
        if (active.cancelled || destroyed) throw new InterruptedException();
        // Cancellation can still land before this runs; a cancelled mandatory download reopens the
        // release dialog and a cancelled optional one ends silently.
        post(() -> {
          busy = false;
          finishProgress(active);
          if (active.cancelled) {
            if (release.mandatory) showRelease(release);
          } else {
            verified = output;
            showReady(release);
          }
        });
      } catch (Exception ignored) {
        post(() -> {
          busy = false;
          finishProgress(active);
          if (active.cancelled) {
            if (release.mandatory) showRelease(release);
          } else {
            showFailure(release, text("下载或安装包校验失败，请重试。请确认后台上传了同签名、对应版本的安装包。", "Download or package verification failed. Retry or ask your administrator to check the package version and signing certificate."), () -> startDownload(release));
          }
        });
      } finally {
        // Removes an unfinished part file whenever the attempt did not reach the rename.
        if (part != null) part.delete();
      }
    });
  }

  /**
   * Throws unless the file is exactly the declared release: byte length and SHA-256 first, then
   * archive metadata compared with both the release and the installed app.
   */
  private void verify(File file, Release release) throws Exception {
    if (file.length() != release.bytes || !release.sha.equals(UpdateApkProvider.digest(file))) {
      throw new Exception("APK integrity mismatch");
    }
    PackageManager manager = activity.getPackageManager();
    // On API 28 and later both flags are requested so signingInfo is filled; older levels rely on
    // signatures.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
      : PackageManager.GET_SIGNATURES;
    PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
    // Requires the fixed package, a version code equal to the release and above the installed one,
    // the exact version name, a minSdk equal to the declared one and not above the device, and
    // signer sets that UpdatePolicy.signerMatch accepts.
    if (candidate == null || !PACKAGE.equals(candidate.packageName) || !candidate.packageName.equals(installed.packageName)
      || version(candidate) != release.code || version(candidate) <= version(installed)
      || !release.name.equals(candidate.versionName) || candidate.applicationInfo == null
      || candidate.applicationInfo.minSdkVersion != release.minSdk
      || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
      || !UpdatePolicy.signerMatch(signers(installed), signers(candidate))) {
      throw new Exception("APK identity mismatch");
    }
  }

  /**
   * Returns SHA-256 hex digests of each signing certificate, using getApkContentsSigners on API 28
   * and later; the set is empty when no signing data is present.
   */
  private Set<String> signers(PackageInfo packageInfo) throws Exception {
    Signature[] values;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (packageInfo.signingInfo == null) {
        values = null;
      } else {
        values = packageInfo.signingInfo.getApkContentsSigners();
      }
    } else {
      values = packageInfo.signatures;
    }
    Set<String> result = new HashSet<>();
    if (values != null) {
      for (Signature signature : values) {
        result.add(UpdateApkProvider.hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
      }
    }
    return result;
  }

  /**
   * Re-verifies the stored file on the worker before every install attempt; a failure deletes it
   * and offers a fresh download.
   */
  private void requestInstall() {
    if (!alive() || pending == null || verified == null || busy) return;
    Release release = pending;
    File file = verified;
    busy = true;
    worker.execute(() -> {
      try {
        verify(file, release);
        post(() -> {
          busy = false;
          // On API 26 and later installing needs the per-app unknown-sources permission, so the
          // user is sent to settings first.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            showPermission(release);
          } else {
            launchInstaller(release, file);
          }
        });
      } catch (Exception invalid) {
        post(() -> {
          busy = false;
          verified = null;
          file.delete();
          showFailure(release, text("安装包验证失败，请重新下载。", "Package verification failed. Please download it again."), () -> startDownload(release));
        });
      }
    });
  }

  private void showPermission(Release release) {
    dismissDialog();
    dialog = new AppUpdateDialog(activity, release.name)
      .title(text("允许安装更新", "Allow app updates"))
      .description(text("请在系统设置中允许米西亚安装应用，返回后将继续安装本次更新。", "Allow Lorlanix to install apps in system settings, then return to continue this update."))
      .primary(text("去设置", "Open settings"), () -> {
        dialog = null;
        try {
          // Set before starting settings so the return reaches resumeInstall; cleared again if the
          // screen cannot be opened.
          waitingPermission = true;
          activity.startActivityForResult(
            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())),
            SOURCE_PERMISSION
          );
        } catch (Exception unavailable) {
          waitingPermission = false;
          showFailure(release, text("无法打开安装权限设置，请稍后重试。", "Unable to open installation settings. Please try again."), this::requestInstall);
        }
      })
      .secondary(release.mandatory ? text("退出 App", "Exit app") : text("稍后", "Later"), () -> {
        dialog = null;
        if (release.mandatory) exit();
      });
    dialog.setCancelable(!release.mandatory);
    dialog.show();
  }

  /**
   * Grants the installer read access to the provider URI through both the flag and ClipData;
   * EXTRA_RETURN_RESULT asks for a result so onActivityResult sees INSTALL_PACKAGE.
   */
  private void launchInstaller(Release release, File file) {
    try {
      Uri uri = UpdateApkProvider.uri(activity, file);
      Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .putExtra(Intent.EXTRA_RETURN_RESULT, true);
      install.setClipData(ClipData.newRawUri("App update", uri));
      waitingInstaller = true;
      activity.startActivityForResult(install, INSTALL_PACKAGE);
    } catch (Exception unavailable) {
      waitingInstaller = false;
      showFailure(release, text("无法打开系统安装器，请重试。", "Unable to open the system package installer. Please try again."), this::requestInstall);
    }
  }

  /**
   * onResume and onActivityResult may both call this for one return; clearing the flag first makes
   * the second call a no-op. After settings it checks the permission again; after the installer,
   * returning to this live instance leads to a dialog offering to continue.
   */
  private void resumeInstall() {
    if (!alive() || busy) return;
    if (waitingPermission) {
      waitingPermission = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) showPermission(pending);
      else requestInstall();
    } else if (waitingInstaller) {
      waitingInstaller = false;
      if (pending != null) showFailure(pending, text("更新尚未完成，可继续安装。", "The update is not installed yet. You can continue installation."), this::requestInstall);
    }
  }

  /**
   * release is null only for failed checks; the current version name is then shown and the dialog
   * is never mandatory.
   */
  private void showFailure(Release release, String body, Runnable retry) {
    if (!alive()) return;
    dismissDialog();
    boolean mandatory = release != null && release.mandatory;
    dialog = new AppUpdateDialog(activity, release == null ? currentName : release.name)
      .title(text("更新未完成", "Update interrupted"))
      .description(body)
      .tone(false)
      .primary(text("重试", "Retry"), () -> { dialog = null; retry.run(); })
      .secondary(mandatory ? text("退出 App", "Exit app") : text("取消", "Cancel"), () -> { dialog = null; if (mandatory) exit(); });
    dialog.setCancelable(!mandatory);
    dialog.show();
  }

  /**
   * Stores the connection before getResponseCode so a cancel can disconnect during that blocking
   * call. Redirects are not followed, so a 3xx fails like any non-200 status, and identity
   * encoding keeps the reported length equal to the file size.
   */
  private HttpURLConnection connect(URI uri) throws Exception {
    HttpURLConnection http = (HttpURLConnection) uri.toURL().openConnection();
    connection = http;
    http.setInstanceFollowRedirects(false);
    http.setConnectTimeout(15000);
    http.setReadTimeout(20000);
    http.setRequestProperty("Accept-Encoding", "identity");
    http.setRequestProperty("Cache-Control", "no-cache");
    http.setRequestProperty("User-Agent", "LorlanixAppUpdate/" + currentName);
    try {
      if (http.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("Update request rejected");
      return http;
    } catch (Exception error) {
      http.disconnect();
      connection = null;
      throw error;
    }
  }

  /**
   * Buffers the whole body in memory and fails on the chunk that would pass limit, e.g. with limit
   * 262,144 a body of 262,145 bytes fails; destroy also stops it.
   */
  private byte[] read(URI uri, int limit) throws Exception {
    HttpURLConnection http = connect(uri);
    try (InputStream input = http.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int read; (read = input.read(buffer)) != -1;) {
        if (destroyed || output.size() + read > limit) throw new Exception("Invalid update response");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    } finally {
      http.disconnect();
      connection = null;
    }
  }

  /**
   * Deletes only names accepted by UpdatePolicy.filename or the part pattern whose canonical
   * parent is the scanned directory, so a link resolving elsewhere is skipped; failed deletes are
   * ignored.
   */
  private void cleanupOldPackages() throws IOException {
    long now = System.currentTimeMillis();
    File updates = UpdateApkProvider.directory(activity).getCanonicalFile();
    File[] packages = updates.listFiles();
    if (packages != null) {
      for (File packageFile : packages) {
        if (UpdatePolicy.filename(packageFile.getName()) && updates.equals(packageFile.getCanonicalFile().getParentFile())
          && now - packageFile.lastModified() > STALE_PACKAGE_MS) {
          packageFile.delete();
        }
      }
    }
    File cache = activity.getCacheDir().getCanonicalFile();
    File[] parts = cache.listFiles();
    if (parts != null) {
      for (File part : parts) {
        if (part.getName().matches("lorlanix-update-[A-Za-z0-9-]+\\.part")
          && cache.equals(part.getCanonicalFile().getParentFile()) && now - part.lastModified() > STALE_PART_MS) {
          part.delete();
        }
      }
    }
  }

  /**
   * Marks the attempt and breaks the stream; the worker notices and its posted handler clears busy
   * and the progress field.
   */
  private void cancelDownload(Download active) {
    active.cancelled = true;
    HttpURLConnection http = connection;
    if (http != null) http.disconnect();
    if (progress != null) progress.dismiss();
  }

  /**
   * Does nothing for an attempt that is no longer current, so a replaced download cannot close the
   * newer dialog.
   */
  private void finishProgress(Download active) {
    if (download != active) return;
    download = null;
    if (progress != null) {
      progress.dismiss();
      progress = null;
    }
  }

  private void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  /**
   * Moves the task to the background rather than finishing; onResume later shows a mandatory
   * release again.
   */
  private void exit() {
    activity.moveTaskToBack(true);
  }

  private boolean alive() {
    return !destroyed && !activity.isFinishing() && !activity.isDestroyed();
  }

  /**
   * Drops actions that arrive after the activity finished or destroy ran.
   */
  private void post(Runnable action) {
    main.post(() -> { if (alive()) action.run(); });
  }

  /**
   * Chinese only when the first configured locale's language is zh; every other language gets
   * English.
   */
  private String text(String chinese, String english) {
    return "zh".equals(activity.getResources().getConfiguration().getLocales().get(0).getLanguage()) ? chinese : english;
  }

  /**
   * API 28 and later read the long code, which includes the major part; older levels use the int
   * versionCode.
   */
  private static long version(PackageInfo packageInfo) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
  }

  /**
   * Call once when the activity is destroyed; afterwards the executor rejects work, so the updater
   * cannot be reused.
   */
  void destroy() {
    destroyed = true;
    if (download != null) download.cancelled = true;
    HttpURLConnection active = connection;
    if (active != null) active.disconnect();
    dismissDialog();
    if (progress != null) progress.dismiss();
    main.removeCallbacksAndMessages(null);
    worker.shutdownNow();
  }

  /**
   * Release metadata accepted by parse; compatible already includes the device SDK check.
   */
  static final class Release {
    final long code;
    final long bytes;
    final int minSdk;
    final String name;
    final String sha;
    final String notes;
    final URI url;
    final boolean mandatory;
    final boolean compatible;

    Release(long code, long bytes, int minSdk, String name, String sha, String notes, URI url, boolean mandatory, boolean compatible) {
      this.code = code;
      this.bytes = bytes;
      this.minSdk = minSdk;
      this.name = name;
      this.sha = sha;
      this.notes = notes;
      this.url = url;
      this.mandatory = mandatory;
      this.compatible = compatible;
    }

    /**
     * Numeric fields must be positive within bounds, e.g. bytes up to MAX_PACKAGE_BYTES and minSdk
     * up to 10000. The release must be newer than currentCode, need at least SDK 24, have a name
     * of 1 to 32 characters and notes up to 10,000, name the fixed package, carry a hash
     * UpdatePolicy.hash accepts and declare exactly the fixed certificate digest.
     */
    static Release parse(URI origin, JSONObject response, long currentCode) throws Exception {
      JSONObject value = response.getJSONObject("release");
      long id = UpdatePolicy.positiveInteger(value.get("id"), Long.MAX_VALUE);
      long code = UpdatePolicy.positiveInteger(value.get("versionCode"), Integer.MAX_VALUE);
      long bytes = UpdatePolicy.positiveInteger(value.get("bytes"), MAX_PACKAGE_BYTES);
      int minSdk = (int) UpdatePolicy.positiveInteger(value.get("minSdkVersion"), 10000);
      String name = value.getString("versionName");
      String sha = value.getString("sha256");
      String notes = value.optString("notes", "");
      if (currentCode <= 0 || code <= currentCode || minSdk < 24 || name.isEmpty() || name.length() > 32
        || notes.length() > 10000 || !PACKAGE.equals(value.getString("packageName")) || !UpdatePolicy.hash(sha)
        || !"7402805d8805874b5c4f023dbcfaa30533bc8a41cb0f7dc9c924c67340547c86".equals(value.getString("certificateSha256"))) {
        throw new IllegalArgumentException("Invalid update metadata");
      }
      // UpdatePolicy.download builds the package URI from the origin, the given link and the
      // release id.
      URI url = UpdatePolicy.download(origin, value.getString("downloadUrl"), id);
      // Mandatory if either flag is set; compatible needs the service's flag and a device SDK at
      // least minSdk.
      return new Release(code, bytes, minSdk, name, sha, notes, url, response.getBoolean("mandatory") || value.getBoolean("forceUpdate"), response.getBoolean("compatible") && minSdk <= Build.VERSION.SDK_INT);
    }
  }

  /**
   * Per-attempt cancel token shared by the main thread and the worker; volatile so the worker sees
   * a cancel between reads.
   */
  static final class Download {
    final Release release;
    volatile boolean cancelled;

    Download(Release release) {
      this.release = release;
    }
  }
}
