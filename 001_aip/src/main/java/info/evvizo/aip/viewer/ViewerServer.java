package info.evvizo.aip.viewer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Turns each exchange into a {@link Request}, hands it to the routes and sends the {@link Response}
 * back. A POST must carry the session key, which every page puts into its forms.
 */
final class ViewerServer {

   /** What answers the requests. */
   interface Routes {
      Response handle(Request r) throws IOException;
   }

   /** One request: the path and the parameters decoded, the header names in lower case. */
   record Request(String method, String path, Map<String, String> query, Map<String, String> form,
                  Map<String, String> headers, String language) {

      /** A parameter of the form, else of the query, else null. */
      String param(String name) {
         return form.containsKey(name) ? form.get(name) : query.get(name);
      }
   }

   /** One answer. */
   record Response(int status, String type, byte[] body, Map<String, String> headers) {

      static Response html(String page) {
         return new Response(200, "text/html; charset=utf-8",
               page.getBytes(StandardCharsets.UTF_8), Map.of());
      }

      static Response text(int status, String text) {
         return new Response(status, "text/plain; charset=utf-8",
               text.getBytes(StandardCharsets.UTF_8), Map.of());
      }

      static Response redirect(String location) {
         return new Response(303, "text/plain; charset=utf-8", new byte[0], Map.of("Location", location));
      }

      /** A download under the given name. */
      static Response file(String type, byte[] body, String name) {
         return new Response(200, type, body, Map.of("Content-Disposition", "attachment; filename=\""
               + name.replaceAll("[^A-Za-z0-9._-]", "_") + "\"; filename*=UTF-8''"
               + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")));
      }

      /** A copy with one more header, replacing one of the same name. */
      Response with(String name, String value) {
         var h = new LinkedHashMap<>(headers);
         h.put(name, value);
         return new Response(status, type, body, h);
      }
   }

   /** The body of the exchange being handled on this thread. */
   private static final ThreadLocal<InputStream> BODY = new ThreadLocal<>();

   private final Routes routes;
   private final String key;
   private HttpServer server;
   private ExecutorService executor;

   ViewerServer(Routes routes, String key) {
      this.routes = routes;
      this.key = key;
   }

   /** The request body of the request being handled on the calling thread. */
   static InputStream upload() {
      return BODY.get();
   }

   /** Starts on the given port of 127.0.0.1 (0 = any free one) and returns the port bound. */
   int start(int port) throws IOException {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      executor = Executors.newFixedThreadPool(8);
      server.setExecutor(executor);
      server.createContext("/", this::exchange);
      server.start();
      return server.getAddress().getPort();
   }

   void stop() {
      server.stop(1);
      executor.shutdown();
   }

   private void exchange(HttpExchange x) throws IOException {
      try {
         var headers = new LinkedHashMap<String, String>();
         x.getRequestHeaders().forEach((k, v) -> {
            if (!v.isEmpty()) headers.putIfAbsent(k.toLowerCase(Locale.ROOT), v.get(0));
         });
         var uri = x.getRequestURI();
         var method = x.getRequestMethod();
         Map<String, String> form = Map.of();
         if (method.equals("POST") && headers.getOrDefault("content-type", "")
               .startsWith("application/x-www-form-urlencoded"))
            form = decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
         var r = new Request(method, uri.getPath(), decode(uri.getRawQuery()), form, headers,
               language(headers.get("cookie")));
         Response response;
         if (method.equals("POST") && !key.equals(r.param("key"))) {
            response = Response.text(403, "Forbidden");
         } else {
            BODY.set(x.getRequestBody());
            try {
               response = routes.handle(r);
            } catch (IOException | RuntimeException e) {
               System.err.println("AIP Viewer: " + r.path() + ": " + e);
               response = Response.text(500, "Internal error");
            } finally {
               BODY.remove();
            }
         }
         x.getResponseHeaders().set("Content-Type", response.type());
         response.headers().forEach((k, v) -> x.getResponseHeaders().set(k, v));
         var body = response.body();
         x.sendResponseHeaders(response.status(), body.length == 0 ? -1 : body.length);
         if (body.length > 0) x.getResponseBody().write(body);
      } finally {
         x.close();
      }
   }

   /** Names and values of a query or form, decoded, the first of a repeated name kept, in order. */
   private static Map<String, String> decode(String raw) {
      var out = new LinkedHashMap<String, String>();
      if (raw == null || raw.isEmpty()) return out;
      for (var pair : raw.split("&")) {
         if (pair.isEmpty()) continue;
         int eq = pair.indexOf('=');
         try {
            out.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                  eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
         } catch (IllegalArgumentException ignored) {
            // A broken percent escape drops that one parameter.
         }
      }
      return out;
   }

   /** The language of the cookie when the viewer has it, else English. */
   private static String language(String cookie) {
      if (cookie != null)
         for (var c : cookie.split(";")) {
            var kv = c.strip().split("=", 2);
            if (kv.length == 2 && kv[0].equals("aip-viewer-language") && Templates.LANGUAGES.contains(kv[1]))
               return kv[1];
         }
      return "en";
   }
}
