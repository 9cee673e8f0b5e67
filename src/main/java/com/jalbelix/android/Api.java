/*
 * Opens HTTPS connections for the app's gateway and sends the bearer token only to the gateway's
 * own host and port. It uploads reference audio, posts or fetches JSON, and downloads generated
 * files. Redirects are not followed, response bodies read into memory are capped at 4 MiB, and
 * downloads are capped at 200 MiB. Each request method disconnects its connection when done.
 */
package com.jalbelix.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Shared API policy for reference uploads and generated-track downloads. */
final class Api {
  static final String BASE = "https://gateway.example";

  /**
   * Requires https and the same host and port as BASE; URL.getPort returns -1 when no port is
   * written, so an explicit :443 does not match a BASE without one.
   */
  static boolean trusted(URL url) {
    try {
      URL base = new URL(BASE);
      return url.getProtocol().equals("https") && url.getHost().equals(base.getHost()) && url.getPort() == base.getPort();
    } catch (Exception ignored) { return false; }
  }

  static HttpURLConnection open(String value, String token) throws Exception {
    // A value starting with "/" is a gateway path; anything else is used as an absolute URL.
    URL url = new URL(value.startsWith("/") ? BASE + value : value);
    if (!url.getProtocol().equals("https")) throw new IOException("Only secure downloads are supported");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setInstanceFollowRedirects(false); // Never forward credentials through a redirect.
    connection.setConnectTimeout(20_000); connection.setReadTimeout(120_000);
    // token must be non-null; an empty token, or a URL that trusted rejects, gets no Authorization
    // header.
    if (trusted(url) && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
    return connection;
  }

  /**
   * Closes input when done. The size is checked before each write, so the buffer never exceeds 4
   * MiB: with 4 MiB already held, one more byte throws.
   */
  static byte[] read(InputStream input) throws IOException {
    try (input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[8192]; int count;
      // A crafted response must not be able to retain unbounded memory.
      while ((count = input.read(chunk)) != -1) {
        if (out.size() + count > 4 * 1024 * 1024) throw new IOException("Response too large");
        out.write(chunk, 0, count);
      }
      return out.toByteArray();
    }
  }

  static JSONObject upload(byte[] data, String contentType, String token) throws Exception {
    HttpURLConnection connection = open("/v1/references", token);
    try {
      connection.setRequestMethod("POST"); connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", contentType);
      try (OutputStream output = connection.getOutputStream()) { output.write(data); }
      int status = connection.getResponseCode();
      // Error bodies come from getErrorStream, which may be null; that gives an empty message.
      InputStream stream = status >= 200 && status < 300 ?
        connection.getInputStream() : connection.getErrorStream();
      String response = stream == null ? ""
        : new String(read(stream), StandardCharsets.UTF_8);
      if (status < 200 || status >= 300) throw new IOException("Reference upload failed: " + response);
      return new JSONObject(response);
    }
    finally { connection.disconnect(); }
  }

  static JSONObject request(String path, JSONObject body, String token) throws Exception {
    HttpURLConnection connection = open(path, token);
    try {
      // With no body, the connection keeps the default GET method.
      if (body != null) {
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      InputStream stream = status >= 200 && status < 300
        ? connection.getInputStream() : connection.getErrorStream();
      String response = stream == null ? ""
        : new String(read(stream), StandardCharsets.UTF_8);
      // An empty body yields an empty JSON object instead of a parse error.
      JSONObject value = response.isEmpty()
        ? new JSONObject() : new JSONObject(response);
      if (status < 200 || status >= 300)
        throw new IOException(value.optString("message", value.optString("error",
          "Request failed (" + status + ")")));
      return value;
    } finally { connection.disconnect(); }
  }

  static void download(String value, String token, File destination) throws Exception {
    // An existing non-empty destination counts as already downloaded, so no request is made.
    if (destination.exists() && destination.length() > 0) return;
    HttpURLConnection connection = open(value, token);
    // Stream into a temporary file so an interrupted download never leaves a partial destination.
    File part = new File(destination + ".part");
    try {
      // Only 200 counts as success; redirects are not followed, so a 3xx also fails here.
      if (connection.getResponseCode() != 200) throw new IOException("Download failed; retry to refresh its link");
      try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
        byte[] chunk = new byte[64 * 1024]; int count; long total = 0;
        while ((count = input.read(chunk)) != -1) {
          total += count;
          if (total > 200L * 1024 * 1024) throw new IOException("File exceeds download limit");
          output.write(chunk, 0, count);
        }
      }
      // After a successful rename the .part file no longer exists, so the delete in finally only
      // removes leftovers from failed attempts.
      if (part.length() == 0 || !part.renameTo(destination)) throw new IOException("Could not save downloaded file");
    }
    finally { part.delete(); connection.disconnect(); }
  }
}
