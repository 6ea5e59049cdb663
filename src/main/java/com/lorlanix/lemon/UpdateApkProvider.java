/*
 * Hands a verified update package to the system installer. The installer gets a content URI,
 * content://<package>.updates/<name>, with a read grant, and this provider opens the named file
 * read-only, and only when it lies directly in the update directory under a name that
 * UpdatePolicy.filename accepts. Nothing can be listed, written or deleted through it.
 */
package com.lorlanix.lemon;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public final class UpdateApkProvider extends ContentProvider {
  static File directory(Context context) {
    return new File(context.getFilesDir(), "updates");
  }

  static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) value.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
    return value.toString();
  }

  /**
   * The file's SHA-256 in hex, read in chunks so a large package is never held in memory.
   */
  static String digest(File file) throws IOException, GeneralSecurityException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
    }
    return hex(digest.digest());
  }

  static Uri uri(Context context, File file) {
    return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updates").appendPath(file.getName()).build();
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    File file = UpdatePolicy.filename(name) ? new File(directory(getContext()), name) : null;
    if (file == null || !"r".equals(mode) || uri.getPathSegments().size() != 1 || !file.isFile()) {
      throw new FileNotFoundException("No update package: " + uri);
    }
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
