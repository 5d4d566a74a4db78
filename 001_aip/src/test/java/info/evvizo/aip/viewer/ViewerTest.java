/*
 * End-to-end tests that drive the viewer's HTTP server over real requests. A single server is
 * started before all tests on a free local port with the key "k1". The sample bag is opened into
 * it as package 1, and the server is stopped after all tests. All tests share that library, so
 * they rely on package 1 staying open and on no test closing it. Small helpers send GET, POST and
 * form requests through one shared HttpClient and read headers. Another test instead starts Main
 * in a child JVM and stops it through its quit route.
 */
package info.evvizo.aip.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewerTest {

   static final Path SAMPLE = Path.of("sample/viewer-aip");
   /**
    * Email page of one message of the sample; the IRI is URL-encoded because it is sent as a query
    * value.
    */
   static final String MAIL = "/aip/1/email?iri=" + enc("https://archive.example.org/aip/viewer/mail1");
   static final HttpClient HTTP = HttpClient.newHttpClient();
   static Library library;
   static ViewerServer server;
   static String base;

   @TempDir
   static Path temp;

   @BeforeAll
   static void start() throws Exception {
      library = new Library();
      var viewer = new Viewer(library, () -> { });
      // The Viewer and the server share the key "k1", which each POST in these tests sends as a
      // form field or query parameter.
      viewer.key("k1");
      server = new ViewerServer(viewer, "k1");
      // The value of start(0) is appended after the colon as the port, and port 0 lets the system
      // pick a free one.
      base = "http://127.0.0.1:" + server.start(0);
      // Opened after the server starts; the tests address this bag as /aip/1, so it must be the
      // first package in the library.
      library.open(SAMPLE);
   }

   @AfterAll
   static void stop() {
      server.stop();
   }

   static String enc(String s) {
      return URLEncoder.encode(s, StandardCharsets.UTF_8);
   }

   static HttpResponse<String> get(String path, String... headers) throws Exception {
      var b = HttpRequest.newBuilder(URI.create(base + path));
      // HttpRequest.Builder.headers rejects an empty or odd-length list, so it is called only when
      // name, value pairs are given.
      if (headers.length > 0) b.headers(headers);
      return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
   }

   static HttpResponse<String> post(String path, String contentType, byte[] body, String... headers)
         throws Exception {
      var b = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body));
      if (headers.length > 0) b.headers(headers);
      return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
   }

   static HttpResponse<String> form(String path, String form) throws Exception {
      return post(path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
   }

   static String header(HttpResponse<?> r, String name) {
      // An absent header reads as "", so contains and startsWith assertions fail instead of
      // throwing.
      return r.headers().firstValue(name).orElse("");
   }

   @Test
   void mainServesTheBagsOfItsCommandLineUntilQuit() throws Exception {
      // The child runs with the same java binary and class path as the tests, and stderr is merged
      // so readLine sees every line.
      var p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), Main.class.getName(), SAMPLE.toString())
            .redirectErrorStream(true).start();
      var out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
      String line;
      // Lines are skipped until the banner; if the output ends first, line is null and substring
      // throws, which fails the test.
      while ((line = out.readLine()) != null && !line.startsWith("AIP Viewer: ")) { }
      var url = line.substring("AIP Viewer: ".length());
      assertTrue(url.startsWith("http://127.0.0.1:"), url);
      var home = HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
      assertTrue(home.contains("Planning meeting"), home);
      // The key of a child run is only known from the page, so it is read from the hidden
      // 32-hex-digit key field.
      var key = home.replaceAll("(?s).*name=\"key\" value=\"([0-9a-f]{32})\".*", "$1");
      var quit = HTTP.send(HttpRequest.newBuilder(URI.create(url + "quit"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("key=" + key)).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals(200, quit.statusCode());
      // Quit must end the process within 20 seconds with exit code 0.
      assertTrue(p.waitFor(20, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue());
   }

   @Test
   void homeHelpAndLanguage() throws Exception {
      var home = get("/");
      assertTrue(home.body().contains("checklist-complete") && home.body().contains("/aip/1/"), home.body());
      assertTrue(get("/help").body().contains("<h1>Help</h1>"));
      assertTrue(get("/help", "Cookie", "aip-viewer-language=de").body().contains("<h1>Hilfe</h1>"));
      // The language link leads back to the page with its query, and the cookie sets the language.
      var page = get("/aip/1/browse?kind=file&q=a+b").body();
      // enc turns the space into "+", so the back link carries the query exactly as it was
      // requested.
      assertTrue(page.contains("back=" + enc("/aip/1/browse?kind=file&q=a+b")), page);
      var r = get("/language?l=de&back=" + enc("/aip/1/browse?kind=file&q=a b"));
      assertEquals(303, r.statusCode());
      // The Location holds the decoded back value, space included.
      assertEquals("/aip/1/browse?kind=file&q=a b", header(r, "Location"));
      assertTrue(header(r, "Set-Cookie").startsWith("aip-viewer-language=de;"));
      // An unknown language falls back to en, and a protocol-relative back is replaced by "/".
      r = get("/language?l=xx&back=//elsewhere.example/");
      assertEquals("/", header(r, "Location"));
      assertTrue(header(r, "Set-Cookie").startsWith("aip-viewer-language=en;"));
      // Browsers read "/\" as "//", and drop a tab.
      for (var back : new String[] {"/\\elsewhere.example/", "/\t/elsewhere.example/"})
         assertEquals("/", header(get("/language?l=de&back=" + enc(back)), "Location"));
      // An unknown route answers 404.
      assertTrue(get("/nothing-here").statusCode() == 404);
   }

   @Test
   void openUploadAndClose() throws Exception {
      var zip = temp.resolve("sample.zip");
      try (var z = new ZipOutputStream(Files.newOutputStream(zip)); var files = Files.walk(SAMPLE)) {
         for (var f : files.filter(Files::isRegularFile).toList()) {
            // Each entry sits under a top folder "viewer-aip/", so opening has to find the bag one
            // level down in the zip.
            z.putNextEntry(new ZipEntry("viewer-aip/" + SAMPLE.relativize(f).toString().replace('\\', '/')));
            z.write(Files.readAllBytes(f));
         }
      }
      // The path arrives padded with spaces and wrapped in quotes and must still open the bag.
      var opened = form("/open", "key=k1&path=" + enc(" \"" + zip.toAbsolutePath() + "\" "));
      assertEquals(303, opened.statusCode());
      var page = header(opened, "Location");
      assertTrue(page.matches("/aip/[0-9]+"), page);
      // Opening the same zip again leads to the same package page instead of adding a second
      // package.
      assertEquals(page, header(form("/open", "key=k1&path=" + enc(zip.toString())), "Location"));
      // A file that does not exist sends the browser home, where the error is shown after the file
      // name.
      assertEquals("/", header(form("/open", "key=k1&path=" + enc(temp.resolve("none.zip").toString())), "Location"));
      assertTrue(get("/").body().contains("none.zip: "));

      // The raw zip bytes are the request body, the file name travels URL-encoded in x-file-name,
      // and the reply body is the new package path.
      var dropped = post("/upload?key=k1", "application/zip", Files.readAllBytes(zip),
            "x-file-name", enc("my bag.zip"));
      assertEquals(200, dropped.statusCode());
      assertTrue(dropped.body().matches("/aip/[0-9]+"), dropped.body());
      var refused = post("/upload?key=k1", "text/plain", new byte[] {'x'}, "x-file-name", "notes.txt");
      // Anything other than application/zip is refused with 415 and a plain message.
      assertEquals(415, refused.statusCode());
      assertEquals("Only a zipped bag can be dropped here.", refused.body());

      var id = dropped.body().substring("/aip/".length());
      assertEquals(200, get(dropped.body() + "/").statusCode());
      // Closing goes home, and after that the package page of that id is 404.
      assertEquals("/", header(form("/close", "key=k1&id=" + id), "Location"));
      assertEquals(404, get(dropped.body() + "/").statusCode());
   }

   @Test
   void postNeedsTheKeyAndGetOnPostRoutesGoesHome() throws Exception {
      // POST without the key, or with a wrong one, is refused with 403.
      assertEquals(403, form("/close", "id=1").statusCode());
      assertEquals(403, form("/open", "key=wrong&path=x").statusCode());
      for (var route : new String[] {"/open", "/upload", "/quit"}) {
         var r = get(route);
         assertEquals(303, r.statusCode());
         assertEquals("/", header(r, "Location"));
      }
      get("/close?id=1");
      assertTrue(library.get("1").isPresent());
   }

   @Test
   void overviewAndChecklist() throws Exception {
      var overview = get("/aip/1/").body();
      // The expected texts come from the sample bag: its bagging date, description, METS summary
      // and message count.
      assertTrue(overview.contains("bagged 2024-05-01") && overview.contains("Bag made from the files of one meeting")
            && overview.contains("The METS file is valid: 4 files, 1 events.") && overview.contains("Messages: 2"), overview);
      var checklist = get("/aip/1/checklist").body();
      assertTrue(checklist.contains("Payload-Oxum") && checklist.contains("checklist.pdf"), checklist);
      var html = get("/aip/1/checklist.html");
      // The HTML checklist comes as a named download with a sandbox policy, so it does not run as
      // a page of this site.
      assertTrue(header(html, "Content-Disposition").contains("filename=\"viewer-aip-checklist.html\""));
      assertTrue(header(html, "Content-Security-Policy").contains("sandbox"));
      // The JSON form reports the verdict COMPLETE for the sample.
      assertTrue(get("/aip/1/checklist.json").body().contains("\"verdict\" : \"COMPLETE\""));
      assertTrue(get("/aip/1/checklist.pdf").body().startsWith("%PDF"));
   }

   @Test
   void browseAndFiles() throws Exception {
      var messages = get("/aip/1/browse?kind=MESSAGE").body();
      assertTrue(messages.contains("2 found") && messages.contains("first.eml"), messages);
      // "ALICE@" finds the person whose address starts with alice@, so the search does not depend
      // on letter case.
      var alice = get("/aip/1/browse?q=ALICE@").body();
      assertTrue(alice.contains("1 found") && alice.contains("Alice Example"), alice);
      var files = get("/aip/1/files").body();
      // File links carry the bag path query-encoded, with the slashes as %2F.
      assertTrue(files.contains("/aip/1/file?path=data%2Ffiles%2Fpicture.png") && files.contains("image/png"), files);
   }

   @Test
   void servedTypesBytesByKind() throws Exception {
      var text = get("/aip/1/file?path=data/files/notes.txt");
      assertEquals("text/plain; charset=utf-8", header(text, "Content-Type"));
      assertEquals("inline", header(text, "Content-Disposition"));
      assertTrue(text.body().startsWith("Notes of the planning meeting."));
      var picture = get("/aip/1/file?path=data/files/picture.png");
      assertEquals("image/png", header(picture, "Content-Type"));
      // download=1 turns any file into an octet-stream attachment named after the file.
      var download = get("/aip/1/file?path=data/files/notes.txt&download=1");
      assertEquals("application/octet-stream", header(download, "Content-Type"));
      assertTrue(header(download, "Content-Disposition").startsWith("attachment; filename=\"notes.txt\""));
      // XML and HTML never come back as a page of this site.
      assertEquals("application/octet-stream", header(get("/aip/1/file?path=data/xfdu.xml"), "Content-Type"));
      var iri = enc("https://archive.example.org/aip/viewer/mail1");
      // n numbers the attachments of a message from 1: n=1 is the text whose first line is "1.
      // Welcome", n=2 is room.html.
      var html = get("/aip/1/attachment?iri=" + iri + "&n=2");
      assertEquals("application/octet-stream", header(html, "Content-Type"));
      assertTrue(header(html, "Content-Disposition").contains("room.html"));
      assertTrue(header(html, "Content-Security-Policy").contains("sandbox"));
      assertEquals("1. Welcome", get("/aip/1/attachment?iri=" + iri + "&n=1").body().lines().findFirst().get());
      // A non-numeric n, like a missing file, answers 404.
      assertEquals(404, get("/aip/1/attachment?iri=" + iri + "&n=x").statusCode());
      assertEquals(404, get("/aip/1/file?path=data/none.txt").statusCode());
   }

   @Test
   void objectEmailBodyAndPerson() throws Exception {
      var object = get("/aip/1/object?iri=" + enc("https://archive.example.org/aip/viewer/notes")).body();
      assertTrue(object.contains("/aip/1/file?path=data%2Ffiles%2Fnotes.txt") && object.contains("hasContentDataObject"), object);
      // An IRI that no open package describes gives a page that says so instead of an error.
      assertTrue(get("/aip/1/object?iri=urn:x:unknown").body().contains("No open package describes"));

      var email = get(MAIL).body();
      assertTrue(email.contains("Re: Planning meeting") && email.contains(">reply<")
            && email.contains("agenda.txt") && email.contains("<iframe class=\"body\" sandbox")
            && email.contains("/person?address=bob%40example.org") && email.contains("Invitation to the planning meeting"), email);
      // The record of a message leads to the message too.
      assertTrue(get("/aip/1/email?iri=" + enc("https://archive.example.org/aip/viewer/record2")).body()
            .contains("Thank you, Alice."));

      // The body is served as a document of its own, and its policy allows images only as data
      // URIs, which is how inline pictures are embedded.
      var body = get("/aip/1/email-body?iri=" + enc("https://archive.example.org/aip/viewer/mail1"));
      assertTrue(header(body, "Content-Security-Policy").contains("img-src data:"));
      assertTrue(body.body().contains("src=\"data:image/png;base64,") && body.body().startsWith("<!DOCTYPE html>"), body.body());

      var person = get("/aip/1/person?address=Bob@Example.org").body();
      assertTrue(person.contains("Bob Example &lt;") && person.contains("/aip/1/object?iri=" + enc("https://archive.example.org/aip/viewer/bob"))
            && person.contains(">From<") && person.contains(">To<"), person);
   }

   @Test
   void graphClampsItsDepth() throws Exception {
      // A depth of 9 is shown as 5 in the selector, so 5 is the highest depth offered.
      var page = get("/aip/1/graph?depth=9").body();
      assertTrue(page.contains("<option selected>5</option>") && page.contains("data-api=\"/aip/1/graph.json?iri="), page);
      var iri = "/aip/1/graph.json?iri=" + enc("https://archive.example.org/aip/viewer/mail1") + "&depth=";
      var one = get(iri + "1");
      assertEquals("application/json; charset=utf-8", header(one, "Content-Type"));
      // Depth 1 includes the interpretedUsing edge but not the node one step further.
      assertTrue(one.body().contains("\"label\":\"interpretedUsing\"") && !one.body().contains("viewer/png\""), one.body());
      // Depth is clamped: 9 gives the same graph as 5, 0 the same as 1, and a non-number the same
      // as 2.
      assertEquals(get(iri + "5").body(), get(iri + "9").body());
      assertEquals(one.body(), get(iri + "0").body());
      assertEquals(get(iri + "2").body(), get(iri + "x").body());
      // Without an iri the graph data is 404.
      assertEquals(404, get("/aip/1/graph.json").statusCode());
   }

   @Test
   void xfduAndStatic() throws Exception {
      var xfdu = get("/aip/1/xfdu").body();
      assertTrue(xfdu.contains("Meeting notes") && xfdu.contains("./files/notes.txt")
            && xfdu.contains("aip.ttl #plainText") && xfdu.contains("<li>data/files/transfer.log</li>"), xfdu);
      var css = get("/static/viewer.css");
      assertTrue(css.body().contains(".checklist-not_valid"));
      // Static files are sent with no-store, so they are fetched again on each request.
      assertEquals("no-store", header(css, "Cache-Control"));
      assertEquals(200, get("/static/vis-network.min.js").statusCode());
      // A path that climbs out of /static is 404, as is any name that is not one of the static
      // files, such as home.txt.
      assertEquals(404, get("/static/../viewer.css").statusCode());
      assertEquals(404, get("/static/home.txt").statusCode());
   }
}
