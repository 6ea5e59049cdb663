/*
 * The rules AndroidAppUpdater applies to the update service's answers: the origin it talks to,
 * where a package may be downloaded from, the numbers and hashes a release may carry, which files
 * in the update directory are packages, and when two signer sets match. Each check either returns
 * the accepted value or throws IllegalArgumentException.
 */
package com.lorlanix.lemon;

import java.net.URI;
import java.util.Set;

final class UpdatePolicy {
  private UpdatePolicy() {}

  /**
   * An https origin with a host and nothing after it but an optional "/", returned with the "/"
   * so that relative paths resolve below it, e.g. "https://updates.example/".
   */
  static URI origin(String value) {
    URI uri = URI.create(value);
    if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
      || !(uri.getRawPath().isEmpty() || uri.getRawPath().equals("/"))
      || uri.getRawQuery() != null || uri.getRawFragment() != null) {
      throw new IllegalArgumentException("Not an HTTPS origin");
    }
    return URI.create("https://" + uri.getRawAuthority() + "/");
  }

  /**
   * Resolves the release's link against the origin and names the release id in the query, e.g.
   * "api/public/app/download" with id 5 gives https://HOST/api/public/app/download?id=5. A link to
   * another scheme, host, port or user is refused.
   */
  static URI download(URI origin, String link, long id) {
    URI url = origin.resolve(link);
    if (!origin.getScheme().equals(url.getScheme()) || !origin.getRawAuthority().equals(url.getRawAuthority())
      || url.getRawFragment() != null) {
      throw new IllegalArgumentException("Download leaves the update origin");
    }
    return URI.create(url + (url.getRawQuery() == null ? "?" : "&") + "id=" + id);
  }

  /**
   * A JSON integer (Integer or Long as org.json parses it) from 1 to max.
   */
  static long positiveInteger(Object value, long max) {
    if (!(value instanceof Integer) && !(value instanceof Long)) throw new IllegalArgumentException("Not an integer");
    long number = ((Number) value).longValue();
    if (number < 1 || number > max) throw new IllegalArgumentException("Out of range");
    return number;
  }

  /**
   * A SHA-256 as UpdateApkProvider.hex writes it: 64 lower-case hex digits.
   */
  static boolean hash(String value) {
    return value != null && value.matches("[0-9a-f]{64}");
  }

  /**
   * Only the names startDownload gives its packages, "<versionCode>-<sha256>.apk".
   */
  static boolean filename(String name) {
    return name != null && name.matches("[1-9][0-9]{0,9}-[0-9a-f]{64}\\.apk");
  }

  static boolean signerMatch(Set<String> installed, Set<String> candidate) {
    return !installed.isEmpty() && installed.equals(candidate);
  }
}
