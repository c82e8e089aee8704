/*
 * Stand-in for the update server: an HTTP server on 127.0.0.1 over one folder. As the site it
 * serves the folder's files as they are (the watr-version.json manifest and the APK it names, when
 * the folder holds them; 404 otherwise). As the release API it answers /releases/latest with the
 * latest release computed from the newest .apk file in the folder: the version from its file name,
 * the time and size from the file, the notes from the .txt file of the same name beside it.
 */
package com.branevio.watr.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer implements HttpHandler {
  private static final Pattern VERSION = Pattern.compile("(\\d+(?:\\.\\d+)+)\\.apk$");
  private final File folder;
  private final HttpServer server;

  private UpdateServer(File folder, HttpServer server) {
    this.folder = folder;
    this.server = server;
  }

  /** Serves folder on the port of the watr.site address, which Updater reads. */
  public static UpdateServer start(File folder) throws IOException {
    int port = URI.create(System.getProperty("watr.site")).getPort();
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    UpdateServer u = new UpdateServer(folder, s);
    s.createContext("/", u);
    s.start();
    return u;
  }

  public void stop() { server.stop(0); }

  @Override
  public void handle(HttpExchange x) throws IOException {
    try {
      String path = x.getRequestURI().getPath();
      if (path.equals("/releases/latest")) {
        File apk = newestApk();
        if (apk == null) send(x, 404, new byte[0]);
        else send(x, 200, release(apk).getBytes(StandardCharsets.UTF_8));
        return;
      }
      File f = new File(folder, path.substring(1));
      if (path.length() < 2 || path.substring(1).contains("/") || !f.isFile()) send(x, 404, new byte[0]);
      else send(x, 200, Files.readAllBytes(f.toPath()));
    } finally {
      x.close();
    }
  }

  private static void send(HttpExchange x, int code, byte[] body) throws IOException {
    x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length == 0) return;
    try (OutputStream o = x.getResponseBody()) { o.write(body); }
  }

  private File newestApk() {
    File newest = null;
    File[] all = folder.listFiles();
    for (int i = 0; all != null && i < all.length; i++) {
      if (!VERSION.matcher(all[i].getName()).find()) continue;
      if (newest == null || all[i].lastModified() > newest.lastModified()) newest = all[i];
    }
    return newest;
  }

  private String release(File apk) throws IOException {
    Matcher m = VERSION.matcher(apk.getName());
    m.find();
    String base = apk.getName().substring(0, apk.getName().length() - 4);
    File notes = new File(folder, base + ".txt");
    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + apk.getName();
    try {
      return new JSONObject()
          .put("tag_name", "v" + m.group(1))
          .put("published_at", iso.format(new Date(apk.lastModified())))
          .put("body", notes.isFile() ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8) : "")
          .put("assets", new JSONArray().put(new JSONObject()
              .put("name", apk.getName()).put("browser_download_url", url).put("size", apk.length())))
          .toString();
    } catch (org.json.JSONException e) {
      throw new IOException(e);
    }
  }
}
