/*
 * Answers every HTTP request of a local viewer for bagged archival packages, choosing a response
 * by the request path: its own pages, the payload files and email parts of open bags, checklist
 * exports and graph data. Each page handler gathers values from the open package (its RDF model,
 * bag entries, checklist report or XFDU manifest) into a map and passes it to page(), which adds
 * the session key, the current address and the number of open packages before rendering a
 * template. Raw bytes leave through served(), which chooses inline display or download and always
 * adds a Content-Security-Policy. The library of open packages and the message index are shared by
 * every handler, and key(...) must be called before rendered pages carry a usable key.
 */
package info.evvizo.aip.viewer;

import info.evvizo.aip.bagit.Bag;
import info.evvizo.aip.check.AipChecklist;
import info.evvizo.aip.check.ChecklistReport;
import info.evvizo.aip.check.ChecklistText;
import info.evvizo.aip.check.PremisEvents;
import info.evvizo.aip.email.MessageReader;
import info.evvizo.aip.model.DataObjects;
import info.evvizo.aip.xfdu.Xfdu;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Routes the viewer's requests to its pages, to the files of the open AIPs and to the graph data.
 */
final class Viewer implements ViewerServer.Routes {

   static final String CHECKED_BY = "AIP Viewer 0.2.0";

   /** Matches {@code /aip/<id>} and the pages below it. */
   private static final Pattern AIP_PATH = Pattern.compile("^/aip/([a-z0-9]+)(/[a-z.-]*)?$");

   /** The largest file read from a bag. */
   private static final long MAX_FILE = 512L * 1024 * 1024;

   /**
    * The zone is fixed to UTC so the checked time of a report always prints in UTC, whatever zone
    * or offset the value carried, and so a bare instant, which has no calendar fields of its own,
    * can be formatted at all.
    */
   private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'")
         .withZone(ZoneOffset.UTC);

   /**
    * The open packages; every page, link and lookup across bags goes through this one library.
    */
   private final Library library;
   /**
    * Built over the same library, so message lookups, threads and per-address lists see exactly
    * the packages that are open.
    */
   private final Messages messages;
   private final Templates templates = new Templates();
   /**
    * Run on a thread of its own by the /quit route, never on the request thread.
    */
   private final Runnable quit;
   /** Where uploaded zips land. */
   private final Path uploads;
   /** The session key put into every page; empty until set. */
   private volatile String key = "";

   /**
    * The upload directory is created once per viewer and every drop gets its own subdirectory
    * below it. deleteOnExit only removes the directory at exit if it is empty by then, because
    * File.delete does not remove a directory with contents.
    */
   Viewer(Library library, Runnable quit) throws IOException {
      this.library = library;
      this.messages = new Messages(library);
      this.quit = quit;
      this.uploads = Files.createTempDirectory("aip-viewer-dropped-");
      uploads.toFile().deleteOnExit();
   }

   /** The key every page form must carry. */
   void key(String key) {
      // The field is volatile, so a key set on one thread is seen by every request thread on its
      // next page.
      this.key = key;
   }

   @Override
   public ViewerServer.Response handle(ViewerServer.Request r) throws IOException {
      // The path here excludes the query; parameters come from r.param and r.query.
      var path = r.path();
      if (path.startsWith("/static/")) {
         return staticFile(path.substring("/static/".length()));
      }
      // Exact paths are matched first; anything else falls to the default branch, which tries the
      // per-package pattern and otherwise answers 404.
      return switch (path) {
         case "/" -> page("home", r, Map.of("aips", summaries(r.language()),
               "problems", library.problems()));
         // The help template name is built from the language, for example "de" renders help_de.
         case "/help" -> page("help_" + r.language(), r, Map.of());
         case "/language" -> {
            // Back to the page the reader came from, and never off this server.
            var l = r.param("l");
            var back = r.param("back");
            // A path beginning "//" or "/\" is read by browsers as another host, and they drop tabs and
            // line breaks first, so only a single leading slash and no control character is accepted.
            // A missing or foreign value falls back to "/".
            if (back == null || !back.startsWith("/") || back.startsWith("//") || back.startsWith("/\\")
                  || back.chars().anyMatch(Character::isISOControl)) back = "/";
            // Only a language listed in Templates.LANGUAGES is written to the cookie, so l=xx or a
            // missing l stores "en". Path=/ makes every page of the server see the choice.
            yield ViewerServer.Response.redirect(back)
                  .with("Set-Cookie", "aip-viewer-language="
                        + (Templates.LANGUAGES.contains(l) ? l : "en")
                        + "; Path=/; SameSite=Strict");
         }
         case "/open" -> {
            // A GET, for example a followed link, opens nothing and just returns home.
            if (!r.method().equals("POST")) yield ViewerServer.Response.redirect("/");
            // A reader pasting a command copies its quotes along.
            var file = r.param("path");
            if (file == null || file.isBlank()) yield ViewerServer.Response.redirect("/");
            // Surrounding spaces go first, then one leading and one trailing double quote, so the
            // pasted "C:\bags\a b.zip" (with its quotes) becomes C:\bags\a b.zip. When the path
            // yields several packages the reader lands on the first one; when it yields none, on
            // the home page.
            var opened = library.open(Path.of(file.strip().replaceAll("^\"|\"$", "")));
            yield ViewerServer.Response.redirect(
                  opened.isEmpty() ? "/" : "/aip/" + opened.get(0).id());
         }
         case "/upload" -> upload(r);
         case "/close" -> {
            // Closing needs both a POST and an id; every other request is redirected home
            // unchanged.
            if (r.method().equals("POST") && r.param("id") != null) library.close(r.param("id"));
            yield ViewerServer.Response.redirect("/");
         }
         case "/quit" -> {
            if (!r.method().equals("POST")) yield ViewerServer.Response.redirect("/");
            // Quits on its own thread, so this page is still answered.
            new Thread(quit, "aip-viewer-quit").start();
            // The page is rendered while the quit runnable already runs on the other thread.
            yield page("quit", r, Map.of());
         }
         default -> {
            // The id is lower-case letters and digits and the optional tail is lower-case letters,
            // dots and hyphens. For /aip/ab12/checklist.pdf the groups are "ab12" and
            // "/checklist.pdf"; for /aip/ab12 the second group is null and becomes "".
            var m = AIP_PATH.matcher(path);
            if (!m.matches()) yield notFound(r);
            var found = library.get(m.group(1));
            if (found.isEmpty()) yield notFound(r);
            var a = found.get();
            var sub = m.group(2) == null ? "" : m.group(2);
            yield switch (sub) {
               case "", "/" -> overview(r, a);
               case "/checklist" -> checklist(r, a);
               case "/checklist.html", "/checklist.json", "/checklist.pdf" -> checklistFile(r, a, sub);
               case "/browse" -> browse(r, a);
               case "/files" -> files(r, a);
               case "/object" -> object(r, a);
               case "/email" -> email(r, a);
               case "/email-body" -> emailBody(r, a);
               case "/person" -> person(r, a);
               case "/file" -> file(r, a);
               case "/attachment" -> attachment(r, a);
               case "/graph" -> graphPage(r, a);
               // Needs no package: the graph is built over the whole library from the iri
               // parameter.
               case "/graph.json" -> graphJson(r);
               case "/xfdu" -> xfdu(r, a);
               default -> notFound(r);
            };
         }
      };
   }

   /** Renders a page, always with the session key and the return path. */
   private ViewerServer.Response page(String template, ViewerServer.Request r,
         Map<String, Object> variables) {
      // The caller's map may be immutable (Map.of), so it is copied before the shared values are
      // added; a caller value under key, path or aipsOpen is overwritten.
      var v = new LinkedHashMap<String, Object>(variables);
      v.put("key", key);
      // The current address with its query rebuilt from the parsed parameters, for example
      // /aip/ab12/browse?kind=file&q=... .
      v.put("path", r.path() + (r.query().isEmpty() ? "" : "?" + query(r.query())));
      v.put("aipsOpen", library.all().size());
      return ViewerServer.Response.html(templates.render(template, r.language(), v));
   }

   private static String query(Map<String, String> q) {
      var sb = new StringBuilder();
      // The ampersand goes only between pairs, because it is skipped while the builder is still
      // empty; pairs follow the map's iteration order.
      q.forEach((k, v) -> sb.append(sb.isEmpty() ? "" : "&")
            .append(Graphs.enc(k)).append('=').append(Graphs.enc(v)));
      return sb.toString();
   }

   private ViewerServer.Response notFound(ViewerServer.Request r) {
      var p = page("notfound", r, Map.of());
      // The "notfound" page is rendered as usual and then rewrapped with status 404, keeping its
      // type, body and headers.
      return new ViewerServer.Response(404, p.type(), p.body(), p.headers());
   }

   // ---- The landing page --------------------------------------------------------------------

   /** One AIP as shown on the landing page. */
   record Summary(String id, String title, boolean collection, String verdict,
                  String verdictClass, String file, String aip) { }

   private List<Summary> summaries(String language) {
      // One checklist text per call, in the language of the request.
      var text = new ChecklistText(Locale.forLanguageTag(language));
      var out = new ArrayList<Summary>();
      for (var a : library.all()) {
         var report = a.report();
         // A package without a checklist report gets an empty verdict and an empty CSS class;
         // otherwise the class is "checklist-" plus the verdict constant's name in lower case.
         out.add(new Summary(a.id(), a.label(language), a.collection(),
               report == null ? "" : text.verdict(report.verdict()),
               report == null ? "" : "checklist-"
                     + report.verdict().name().toLowerCase(Locale.ROOT),
               a.file().getFileName().toString(), a.aip()));
      }
      return out;
   }

   /** Stores a dropped bag and opens it; answers with the page of the opened AIP. */
   private ViewerServer.Response upload(ViewerServer.Request r) throws IOException {
      // Only a POST stores anything; any other method is sent home.
      if (!r.method().equals("POST")) return ViewerServer.Response.redirect("/");
      var name = r.headers().getOrDefault("x-file-name", "dropped.zip");
      // The file name travels URL-encoded in a header and is sanitised before use.
      name = java.net.URLDecoder.decode(name, java.nio.charset.StandardCharsets.UTF_8)
            .replaceAll("[^A-Za-z0-9._-]", "_");
      // The name alone decides, before any byte is written; a refused name answers 415 with a
      // localised message.
      if (!Bag.openable(Path.of(name)))
         return ViewerServer.Response.text(415, Templates.message(r.language(), "home.drop.notBag"));
      // A fresh directory per drop, so two drops with the same file name never write to the same
      // file.
      var dir = Files.createTempDirectory(uploads, "drop-");
      var to = dir.resolve(name);
      var in = ViewerServer.upload();
      // 64 GiB, that is 68,719,476,736 bytes.
      long max = 64L * 1024 * 1024 * 1024;
      try (var out = Files.newOutputStream(to)) {
         var buffer = new byte[65536];
         long total = 0;
         int n;
         // The loop ends when read returns 0 or -1. Passing the cap throws IOException out of
         // handle; the try closes the output stream first.
         while ((n = in.read(buffer)) > 0) {
            total += n;
            if (total > max) throw new IOException("too large");
            out.write(buffer, 0, n);
         }
      }
      var opened = library.open(to);
      // The answer is the address as plain text with status 200, not a redirect: "/aip/<id>" of
      // the first opened package, or "/" when nothing opened.
      return ViewerServer.Response.text(200, opened.isEmpty() ? "/" : "/aip/" + opened.get(0).id());
   }

   // ---- Overview of one AIP -----------------------------------------------------------------

   private ViewerServer.Response overview(ViewerServer.Request r, OpenAip a) {
      var lang = r.language();
      var m = a.model();
      var aip = a.aipResource();
      var v = base(a, lang);

      // How much there is.
      var counts = Catalogue.counts(m);
      var byKind = new LinkedHashMap<String, Integer>();
      for (var kind : Catalogue.Kind.values())
         byKind.put(kind.name().toLowerCase(Locale.ROOT), counts[kind.ordinal()]);
      v.put("counts", byKind);
      // The sizes of the bag file and of its payload.
      v.put("info", a.info());
      long bagBytes = 0;
      try {
         // Zero when the package file is not a regular file or its size cannot be read; the page
         // still renders.
         bagBytes = Files.isRegularFile(a.file()) ? Files.size(a.file()) : 0;
      } catch (IOException ignored) { }
      // The payload size is the sum of the sizes the bag lists for its payload entries, not a read
      // of the bytes.
      long payload = a.bag().payload().stream().mapToLong(Bag.Entry::size).sum();
      v.put("payloadBytes", payload);
      v.put("payloadFiles", a.bag().payload().size());
      v.put("bagBytes", bagBytes);

      // Identity and administration.
      var identifiers = new ArrayList<String>();
      if (a.aip() != null) identifiers.add(a.aip());
      // The package id comes first, then Persistent-Identifier and DOI from the bag info, stripped
      // and without repeats: a DOI equal to the persistent identifier is listed once.
      for (var field : List.of("Persistent-Identifier", "DOI")) {
         var pid = a.info().get(field);
         if (pid != null && !pid.isBlank() && !identifiers.contains(pid.strip()))
            identifiers.add(pid.strip());
      }
      var dates = new ArrayList<String>();
      if (a.info().get("Bagging-Date") != null)
         dates.add(Templates.message(lang, "aip.date.bagged", a.info().get("Bagging-Date")));

      var communities = new ArrayList<Views.Described>();
      var objectives = new ArrayList<Views.Described>();
      var properties = new ArrayList<Views.Described>();
      var propertyChecks = new ArrayList<Map<String, Object>>();
      var agreements = new ArrayList<Map<String, Object>>();
      var members = new ArrayList<Views.Link>();
      var inCollections = new ArrayList<Views.Link>();
      // Stays an immutable empty map when the package has no AIP resource in its model.
      var pdi = Map.<String, List<Views.Described>>of();
      var descriptions = new ArrayList<Views.Described>();
      // Insertion order with no repeats: the bag's source organisation first, then each
      // agreement's producer not yet seen.
      var organisations = new LinkedHashSet<String>();
      if (a.info().get("Source-Organization") != null)
         organisations.add(a.info().get("Source-Organization"));

      // Everything in this block needs the AIP resource; without it the lists stay empty and only
      // bag-info values are shown.
      if (aip != null) {
         // Any subject's retrieval identifier counts here, not just the AIP's; only literals are
         // taken, by their lexical form.
         for (var n : m.listObjectsOfProperty(m.createProperty("https://evvizo.info/am#retrievalIdentifier")).toList())
            if (n.isLiteral() && !identifiers.contains(n.asLiteral().getLexicalForm()))
               identifiers.add(n.asLiteral().getLexicalForm());
         for (var c : Views.objects(aip, "http://ontology.oais.info/im/hasDesignatedCommunity"))
            communities.add(Views.described(library, c, lang));
         for (var objectiveNode : Views.objects(aip, "http://ontology.oais.info/im/hasObjective"))
            objectives.add(Views.described(library, objectiveNode, lang));
         for (var p : Views.objects(aip, "http://ontology.oais.info/im/hasTransformationalInformationProperty"))
            properties.add(Views.described(library, p, lang));
         // The property checks recorded with each transformation in the provenance.
         for (var pdiNode : Views.objects(aip, "http://ontology.oais.info/im/hasPreservationDescriptiveInformation"))
            for (var prov : Views.objects(pdiNode, "http://ontology.oais.info/im/hasProvenanceInformation"))
               for (var t : Views.objects(prov, "http://ontology.oais.info/im/recordsTransformation"))
                  for (var c : Views.objects(t, "http://ontology.oais.info/im/hasPropertyCheck")) {
                     // One row per property check, reached through the chain PDI, provenance,
                     // transformation, check.
                     var one = new LinkedHashMap<String, Object>();
                     var prop = c.getPropertyResourceValue(
                           m.createProperty("http://ontology.oais.info/im/checksProperty"));
                     // When the check names no property with a URI, the link points to the check
                     // node itself.
                     one.put("property", prop != null && prop.isURIResource()
                           ? Views.link(library, prop.getURI(), lang)
                           : Views.link(library, c.getURI(), lang));
                     var outcome = Texts.text(c, "http://ontology.oais.info/im/checkOutcome", lang);
                     one.put("outcome", outcome == null ? "" : outcome);
                     // Any outcome other than exactly "preserved" is flagged, a missing outcome
                     // included.
                     one.put("flagged", !"preserved".equals(outcome));
                     one.put("before", Texts.text(c, "https://evvizo.info/am#valueBefore", lang));
                     one.put("after", Texts.text(c, "https://evvizo.info/am#valueAfter", lang));
                     one.put("detail", Texts.description(c, lang));
                     propertyChecks.add(one);
                  }
         for (var ag : AipChecklist.agreements(m, aip)) {
            var one = new LinkedHashMap<String, Object>();
            one.put("link", Views.link(library, ag.getURI(), lang));
            one.put("properties", Views.properties(library, ag, lang));
            agreements.add(one);
            var producer = Texts.text(ag, "https://evvizo.info/am#producer", lang);
            // A producer named in an agreement joins the organisations, after the
            // Source-Organization from the bag info.
            if (producer != null) organisations.add(producer);
         }
         for (var member : a.members())
            members.add(Views.link(library, member, lang));
         // The other open AIPs that list this one as a member.
         for (var other : library.all())
            if (other != a && other.members().contains(a.aip()))
               inCollections.add(new Views.Link(other.label(lang), "/aip/" + other.id(), false, other.aip()));
         pdi = Views.pdi(library, aip, lang);
         for (var d : Views.objects(aip, "http://ontology.oais.info/im/describedBy"))
            descriptions.add(Views.described(library, d, lang));

         // The span of the recorded events.
         var events = AipChecklist.events(m);
         // The first and last entries of the events list give the span; when the last has no time,
         // the first is used for both ends, and with no time on the first, no span is shown.
         if (!events.isEmpty()) {
            var first = AipChecklist.when(events.get(0));
            var last = AipChecklist.when(events.get(events.size() - 1));
            if (first != null) dates.add(Templates.message(lang, "aip.date.events",
                  first, last == null ? first : last));
         }
      }

      v.put("identifiers", identifiers);
      v.put("dates", dates);
      v.put("organisations", List.copyOf(organisations));
      v.put("communities", communities);
      v.put("objectives", objectives);
      v.put("references", references(a));
      v.put("repInfoVersions", repInfoVersions(a));
      v.put("properties", properties);
      v.put("propertyChecks", propertyChecks);
      v.put("agreements", agreements);
      v.put("members", members);
      v.put("inCollections", inCollections);
      v.put("pdi", pdi);
      v.put("descriptions", descriptions);
      v.put("software", a.info().get("Bag-Software-Agent"));
      // The PREMIS events, or why they could not be read.
      List<PremisEvents.Event> premis = null;
      String premisProblem = null;
      if (a.bag().has("metadata/provenance.premis.xml"))
         try {
            premis = PremisEvents.read(a.bag().read("metadata/provenance.premis.xml",
                  MAX_FILE)).events();
         } catch (IOException | IllegalArgumentException e) {
            premisProblem = e.getMessage();
         }
      v.put("premis", premis);
      v.put("premisProblem", premisProblem);

      // The checklist item with id "mets", or null when there is no report or no such item.
      var metsItem = a.report() == null ? null : a.report().items().stream()
            .filter(i -> i.id().equals("mets")).findFirst().orElse(null);
      // The METS document and what the checklist found in it.
      var metsPresent = a.bag().has("metadata/mets.xml");
      v.put("metsPresent", metsPresent);
      // Valid only when the file is in the bag and the checklist passed its item.
      v.put("metsValid", metsPresent && metsItem != null
            && metsItem.result() == AipChecklist.Result.PASS);
      // The file and event counts are the item's first two arguments, and are read only when its
      // reason is "mets.ok".
      v.put("metsFiles", metsItem == null || !"mets.ok".equals(metsItem.why())
            ? null : metsItem.args().get(0));
      v.put("metsEvents", metsItem == null || !"mets.ok".equals(metsItem.why())
            ? null : metsItem.args().get(1));
      // Empty on a pass or without an item; otherwise the item's details, or its arguments when it
      // has no details.
      v.put("metsProblems", metsItem == null || metsItem.result() == AipChecklist.Result.PASS
            ? List.of() : metsItem.details().isEmpty() ? metsItem.args() : metsItem.details());

      return page("aip", r, v);
   }

   /** One row of the content unit tree, with the payload files it groups. */
   record UnitRow(String indent, String label, String unitType,
                  List<String> files, List<String> others) { }

   /** One row of the metadata listing. */
   record MetadataRow(String id, String kind, String label, String where) { }

   /** The XFDU manifest of the AIP. */
   private ViewerServer.Response xfdu(ViewerServer.Request r, OpenAip a) {
      var m = a.xfdu();
      // A package without an XFDU manifest has no such page: 404.
      if (m == null) return notFound(r);
      var v = base(a, r.language());
      v.put("manifestPath", a.xfduPath());
      v.put("xfduOnly", a.xfduOnly());
      v.put("packageType", m.packageType() == null ? "" : m.packageType());
      v.put("objId", m.objId() == null ? "" : m.objId());

      // The content units, with the files each one groups.
      var units = new ArrayList<UnitRow>();
      // Each top-level unit adds itself and then its subtree, so the rows come out depth first
      // with parents before children.
      for (var u : m.units()) unitRows(m, u, 0, units);
      v.put("units", units);

      // The metadata, by its category.
      var groups = new LinkedHashMap<String, List<MetadataRow>>();
      // Four fixed groups, in this order on the page.
      for (var g : List.of("REP", "PDI", "DMD", "OTHER")) groups.put(g, new ArrayList<>());
      for (var metadata : m.metadata()) {
         // A null category, one outside the four groups, or OTHER itself goes to OTHER: "XYZ"
         // lands there.
         var g = metadata.category() == null || !groups.containsKey(metadata.category())
               || metadata.category().equals("OTHER") ? "OTHER" : metadata.category();
         // The most specific label wins: the other-class, else the other-category, else the
         // classification, else "".
         var kind = metadata.otherClass() != null ? metadata.otherClass()
               : metadata.otherCategory() != null ? metadata.otherCategory()
               : metadata.classification() == null ? "" : metadata.classification();
         // An explicit reference gives its href, followed by a space and its locator when there is
         // one; otherwise the referenced data object's first href; otherwise "".
         var where = metadata.reference() != null && metadata.reference().href() != null
               ? metadata.reference().href()
                     + (metadata.reference().locator() == null ? "" : " " + metadata.reference().locator())
               : metadata.dataObjectId() != null ? firstHref(m, metadata.dataObjectId()) : "";
         groups.get(g).add(new MetadataRow(metadata.id(), kind, metadata.label(), where));
      }
      v.put("rep", groups.get("REP"));
      v.put("pdi", groups.get("PDI"));
      v.put("dmd", groups.get("DMD"));
      v.put("other", groups.get("OTHER"));
      v.put("notReceived", a.notReceived());
      return page("xfdu", r, v);
   }

   /**
    * Emits one row for the unit, then recurses into its children with depth + 1, so a grandchild
    * is indented by two em spaces.
    */
   private static void unitRows(Xfdu.Manifest m, Xfdu.ContentUnit u, int depth,
         List<UnitRow> out) {
      var files = new ArrayList<String>();
      for (var d : u.dataObjectIds()) files.add(firstHref(m, d));
      var others = new ArrayList<String>();
      u.xfduPointers().forEach(p -> others.add(p.href()));
      out.add(new UnitRow("\u2003".repeat(depth),
            u.textInfo() == null ? (u.id() == null ? "" : u.id()) : u.textInfo(),
            u.unitType() == null ? "" : u.unitType(), files, others));
      for (var c : u.children()) unitRows(m, c, depth + 1, out);
   }

   /** The first href in the byte streams of a data object, or the id when there is none. */
   private static String firstHref(Xfdu.Manifest m, String id) {
      var d = m.dataObject(id);
      // Byte streams are tried in order and the first one with any href decides; a missing data
      // object or one without hrefs falls back to the id itself.
      if (d != null) for (var b : d.byteStreams()) if (!b.hrefs().isEmpty()) return b.hrefs().get(0);
      return id;
   }

   /** Everything every page of one AIP shows. */
   private Map<String, Object> base(OpenAip a, String language) {
      // Every package page starts from this map: the package itself, its id, its title in the
      // reader's language and the checklist verdict with its CSS class, both left empty when there
      // is no report.
      Map<String, Object> v = new LinkedHashMap<>();
      v.put("a", a);
      v.put("id", a.id());
      v.put("title", a.label(language));
      var report = a.report();
      var text = new ChecklistText(Locale.forLanguageTag(language));
      v.put("verdict", report == null ? null : text.verdict(report.verdict()));
      v.put("verdictClass", report == null ? "" : "checklist-"
            + report.verdict().name().toLowerCase(Locale.ROOT));
      return v;
   }

   // ---- The checklist -----------------------------------------------------------------------

   private ViewerServer.Response checklist(ViewerServer.Request r, OpenAip a) {
      // Without a report the page still renders, with no sections and no checked time.
      var v = base(a, r.language());
      var report = a.report();
      var text = new ChecklistText(Locale.forLanguageTag(r.language()));
      v.put("report", report);
      v.put("text", text);
      var sections = new LinkedHashMap<String, List<AipChecklist.Item>>();
      if (report != null) {
         for (var s : AipChecklist.Section.values())
            if (!report.section(s).isEmpty()) sections.put(text.section(s), report.section(s));
         v.put("checked", WHEN.format(report.checkedAt()));
      }
      v.put("sections", sections);
      v.put("references", references(a));
      v.put("repInfoVersions", repInfoVersions(a));
      return page("checklist", r, v);
   }

   /** The references of the AIP, and whether each one is in the bag. */
   private static List<Map<String, Object>> references(OpenAip a) {
      var out = new ArrayList<Map<String, Object>>();
      // An empty list when the package has no AIP resource.
      if (a.aipResource() == null) return out;
      for (var ref : AipChecklist.references(a.model(), a.aipResource())) {
         var one = new LinkedHashMap<String, Object>();
         one.put("reference", ref.reference());
         one.put("link", ref.reference().matches("(?i)^https?://.*"));
         one.put("label", ref.label());
         one.put("inBag", ref.inBag());
         out.add(one);
      }
      return out;
   }

   /** The representation information versions listed in the bag, sorted by title. */
   private static List<Map<String, Object>> repInfoVersions(OpenAip a) {
      var out = new ArrayList<Map<String, Object>>();
      try {
         // A package with no bag, or without the versions file, gives an empty list.
         if (a.bag() == null || !a.bag().has("oais-repinfo-versions.txt")) return out;
         // The versions file is read up to 16 MiB.
         var text = a.bag().text("oais-repinfo-versions.txt", 16777216L).orElse("");
         for (var l : AipChecklist.versionLines(text)) {
            var one = new LinkedHashMap<String, Object>();
            // A blank title falls back to the entry's lid.
            one.put("title", l.title().isBlank() ? l.lid() : l.title());
            one.put("latest", l.latest());
            one.put("atIngest", l.atIngest());
            one.put("since", l.since());
            one.put("corrected", l.correctedSince());
            out.add(one);
         }
      } catch (IOException | RuntimeException ignored) {
         return out;
      }
      // Case-insensitive by title, so "alpha" sorts before "Beta".
      out.sort(java.util.Comparator.comparing(
            m -> String.valueOf(m.get("title")), String.CASE_INSENSITIVE_ORDER));
      return out;
   }

   /** The checklist as one file, in the reader's own language. */
   private ViewerServer.Response checklistFile(ViewerServer.Request r, OpenAip a, String sub) {
      var report = a.report();
      if (report == null) return notFound(r);
      var text = new ChecklistText(Locale.forLanguageTag(r.language()));
      // The download name comes from the bag's name: a bag named "b1" gives "b1-checklist.pdf".
      var name = a.bag().name() + "-checklist";
      return switch (sub) {
         case "/checklist.html" -> ViewerServer.Response.file("text/html; charset=utf-8",
               ChecklistReport.html(report, text).getBytes(java.nio.charset.StandardCharsets.UTF_8),
               name + ".html")
               // Sandboxed: inline styles only, nothing loaded and nothing run.
               .with("Content-Security-Policy",
                     "default-src 'none'; style-src 'unsafe-inline'; sandbox");
         case "/checklist.json" -> ViewerServer.Response.file("application/json; charset=utf-8",
               ChecklistReport.json(report, text).getBytes(java.nio.charset.StandardCharsets.UTF_8),
               name + ".json");
         // handle only sends the three checklist paths here, so the default branch is the PDF.
         default -> ViewerServer.Response.file("application/pdf",
               ChecklistReport.pdf(report, text), name + ".pdf");
      };
   }

   // ---- Browsing and the files --------------------------------------------------------------

   private ViewerServer.Response browse(ViewerServer.Request r, OpenAip a) {
      var v = base(a, r.language());
      Catalogue.Kind kind = null;
      var k = r.param("kind");
      // The kind parameter matches an enum name in any case; a missing or unknown kind leaves
      // null, which is passed to Catalogue.entries as it stands.
      for (var c : Catalogue.Kind.values()) if (c.name().equalsIgnoreCase(k)) kind = c;
      var q = r.param("q");
      var all = Catalogue.entries(a.model(), kind, q, r.language());
      var rows = new ArrayList<Map<String, Object>>();
      // At most 1000 rows are built while the total keeps the full count: 2500 matches show 1000
      // rows and a total of 2500.
      for (var e : all.subList(0, Math.min(1000, all.size()))) {
         var row = new LinkedHashMap<String, Object>();
         row.put("link", Views.link(library, e.iri(), r.language()));
         row.put("kind", e.kind().name().toLowerCase(Locale.ROOT));
         row.put("types", String.join(", ", e.types()));
         rows.add(row);
      }
      v.put("rows", rows);
      v.put("total", all.size());
      v.put("kind", kind == null ? "" : kind.name().toLowerCase(Locale.ROOT));
      v.put("q", q == null ? "" : q);
      var kinds = new ArrayList<String>();
      for (var c : Catalogue.Kind.values()) kinds.add(c.name().toLowerCase(Locale.ROOT));
      v.put("kinds", kinds);
      return page("browse", r, v);
   }

   /** One row of the files page. */
   record FileRow(Views.Link link, String path, String format, List<Views.Link> repInfo,
                  String sha256, long size, String preview) { }

   private ViewerServer.Response files(ViewerServer.Request r, OpenAip a) {
      var v = base(a, r.language());
      var rows = new ArrayList<FileRow>();
      var m = a.model();
      // File entries come first, then message entries, each in the catalogue's order.
      for (var e : Catalogue.entries(m, Catalogue.Kind.FILE, null, r.language()))
         rows.add(fileRow(a, m.getResource(e.iri()), r.language()));
      for (var e : Catalogue.entries(m, Catalogue.Kind.MESSAGE, null, r.language()))
         rows.add(fileRow(a, m.getResource(e.iri()), r.language()));
      v.put("rows", rows);
      return page("files", r, v);
   }

   private FileRow fileRow(OpenAip a, org.apache.jena.rdf.model.Resource d, String language) {
      // Null when the descriptor object has no file in the bag.
      var path = a.filesByIri().get(d.getURI());
      var format = Texts.text(d, "http://ontology.oais.info/im/mediaType", language);
      // A format profile overrides the media type; with several, the last one read wins.
      for (var f : Views.objects(d, "http://ontology.oais.info/im/hasFormatProfile")) format = Texts.name(f, language);
      var repInfo = new ArrayList<Views.Link>();
      for (var ri : Views.objects(d, "http://ontology.oais.info/im/interpretedUsing"))
         repInfo.add(Views.link(library, ri.getURI(), language));
      var sha = Texts.text(d, "https://evvizo.info/am#sha256", language);
      // -1 marks a size that is not known: no path, or a path the bag does not hold.
      long size = path != null && a.bag().has(path)
            ? a.bag().entries().get(path).size() : -1;
      // Without a digest in the descriptor, the bag's manifest gives one.
      if (path != null && a.report() != null)
         sha = sha == null ? manifestDigest(a, path) : sha;
      // A preview link exists only when the file really is in the bag.
      var preview = path != null && a.bag().has(path)
            ? "/aip/" + a.id() + "/file?path=" + Graphs.enc(path) : null;
      return new FileRow(Views.link(library, d.getURI(), language), path, format,
            repInfo, sha, size, preview);
   }

   private static String manifestDigest(OpenAip a, String path) {
      try {
         // The manifest is read up to MAX_TAG (64 MiB); an absent manifest gives no digest.
         return a.bag().text("manifest-sha256.txt", Library.MAX_TAG)
               .map(t -> info.evvizo.aip.bagit.BagFiles.manifest(t).get(path)).orElse(null);
      } catch (IOException e) {
         return null;
      }
   }

   // ---- An object, an email, a person -------------------------------------------------------

   private ViewerServer.Response object(ViewerServer.Request r, OpenAip a) {
      // Without an iri there is nothing to show: 404.
      var iri = r.param("iri");
      if (iri == null) return notFound(r);
      var lang = r.language();
      var where = library.describing(iri);
      // The AIP the reader is looking at owns this page, whichever bag also says things
      // about the object.
      var in = where.contains(a) ? a : where.isEmpty() ? a : where.get(0);
      var res = in.model().getResource(iri);
      var v = base(a, lang);
      v.put("iri", iri);
      v.put("name", Texts.name(res, lang));
      v.put("description", Texts.description(res, lang));
      v.put("types", Catalogue.types(res).stream()
            .map(info.evvizo.aip.Vocabulary::localName).sorted().toList());
      // What every open AIP says about it, and where else it is.
      var props = new ArrayList<Views.Property>();
      // Properties are collected from every open package that describes the IRI, in library order,
      // so one object can show statements from several bags.
      for (var source : where)
         props.addAll(Views.properties(library, source.model().getResource(iri), lang));
      v.put("properties", props);
      v.put("incoming", Views.incoming(library, iri, lang));
      var aips = new ArrayList<Views.Link>();
      for (var owner : where)
         aips.add(new Views.Link(owner.label(lang), "/aip/" + owner.id(), false, owner.aip()));
      v.put("inAips", aips);
      var file = in.filesByIri().get(iri);
      // A file link only when the chosen package maps the IRI to a file that its bag holds.
      v.put("fileHref", file == null || !in.bag().has(file) ? null
            : "/aip/" + in.id() + "/file?path=" + Graphs.enc(file));
      v.put("file", file);
      v.put("emailHref", Messages.dataObject(in.model(), iri) == null ? null
            : "/aip/" + in.id() + "/email?iri=" + Graphs.enc(iri));
      v.put("graphHref", "/aip/" + in.id() + "/graph?iri=" + Graphs.enc(iri));
      // False when no open package says anything about the IRI.
      v.put("known", !where.isEmpty());
      return page("object", r, v);
   }

   private ViewerServer.Response email(ViewerServer.Request r, OpenAip a) throws IOException {
      var iri = r.param("iri");
      var lang = r.language();
      if (iri == null) return notFound(r);
      // The AIP being viewed first, then every AIP that describes the IRI.
      var found = messages.message(a, iri);
      if (found.isEmpty())
         for (var o : library.describing(iri)) {
            found = messages.message(o, iri);
            if (found.isPresent()) break;
         }
      // An IRI that is no message in any open package is shown as a plain object page.
      if (found.isEmpty()) return object(r, a);
      var msg = found.get();
      var in = msg.aip();
      var m = in.model();
      var d = m.getResource(msg.iri());
      // Built from the package holding the message, which may differ from the one in the address.
      var v = base(in, lang);
      v.put("msg", msg);

      MessageReader.Message body;
      // The whole message file is parsed here for its text, headers and parts.
      try (InputStream s = in.bag().open(msg.file())) {
         body = MessageReader.read(s);
      }
      v.put("text", body.text());
      v.put("hasHtml", body.html() != null);
      v.put("truncated", body.truncated());
      v.put("bodyHref", "/aip/" + in.id() + "/email-body?iri=" + Graphs.enc(msg.iri()));
      v.put("emlHref", "/aip/" + in.id() + "/file?path=" + Graphs.enc(msg.file()) + "&download=1");

      // The headers a reader expects to see.
      v.put("headers", List.of(
            header(lang, "email.from", msg.from() == null ? null : msg.from().label()),
            header(lang, "email.to", body.to()),
            header(lang, "email.cc", body.cc()),
            header(lang, "email.date", body.date()),
            header(lang, "email.subject", body.subject()),
            header(lang, "email.messageId", body.messageId())));

      // Attachments: containsDataObject when the descriptor says so, the parts otherwise.
      var attachments = new ArrayList<Views.Link>();
      // Attachments declared in the descriptor are linked to their file in the bag, or to their
      // object page when no file is mapped; the note holds the media type and the IRI.
      var contained = Views.objects(d, "http://ontology.oais.info/im/containsDataObject");
      for (var c : contained) {
         var file = in.filesByIri().get(c.getURI());
         var type = Texts.text(c, "http://ontology.oais.info/im/mediaType", lang);
         attachments.add(new Views.Link(Texts.name(c, lang),
               file == null ? Views.link(library, c.getURI(), lang).href()
                     : "/aip/" + in.id() + "/file?path=" + Graphs.enc(file), false,
               (type == null ? "" : type) + " " + c.getURI()));
      }
      // Only when the descriptor lists none do the MIME parts become attachments, each served by
      // its part index.
      if (contained.isEmpty())
         for (var att : body.attachments())
            attachments.add(new Views.Link(att.name(),
                  "/aip/" + in.id() + "/attachment?iri=" + Graphs.enc(msg.iri())
                        + "&n=" + att.index(),
                  false, att.mediaType()));
      v.put("attachments", attachments);

      // The thread this message is part of.
      var thread = new ArrayList<Map<String, Object>>();
      for (var t : messages.thread(msg))
         thread.add(Map.of("subject", t.subject() == null ? "" : t.subject(),
               "from", t.from() == null ? "" : t.from().label(),
               "date", t.date() == null ? "" : t.date(),
               "href", "/aip/" + t.aip().id() + "/email?iri=" + Graphs.enc(t.iri()),
               "current", t.equals(msg),
               // A forward when the subject says so, otherwise a reply.
               "reply", t.refs().isEmpty() ? ""
                     : t.subject() != null && t.subject().matches("(?i)^\\s*(fw|fwd)\\b.*")
                     ? "forward" : "reply"));
      v.put("thread", thread);
      // Each participant, linked to their page with the number of their messages.
      var people = new ArrayList<Map<String, Object>>();
      for (var p : msg.people()) {
         // The count spans every open package, not just this one.
         int count = messages.of(p.address()).size();
         // The sender is marked from, a cc recipient cc, and everyone else to.
         var role = msg.from() != null && p.equals(msg.from()) ? "email.from"
               : msg.cc().contains(p) ? "email.cc" : "email.to";
         people.add(Map.of("label", p.label(),
               "href", "/aip/" + in.id() + "/person?address=" + Graphs.enc(p.address()),
               "count", count, "role", role));
      }
      v.put("people", people);
      var record = msg.record();
      v.put("record", record == null ? null : Views.link(library, record, lang));
      v.put("recordProperties", record == null ? List.of()
            : Views.properties(library, m.getResource(record), lang));
      // Every collection that holds this message, seen from either side.
      var collections = new ArrayList<Views.Link>();
      // The collections the record names, then every open package that lists this package among
      // its members.
      if (record != null)
         for (var g : Views.objects(m.getResource(record),
               "https://www.ica.org/standards/RiC/ontology#isOrWasConstituentOf"))
            collections.add(Views.link(library, g.getURI(), lang));
      for (var other : library.all())
         if (in.aip() != null && other.members().contains(in.aip()))
            collections.add(new Views.Link(other.label(lang), "/aip/" + other.id(), false, other.aip()));
      v.put("collections", collections);
      var repInfo = new ArrayList<Views.Described>();
      for (var ri : Views.objects(d, "http://ontology.oais.info/im/interpretedUsing"))
         repInfo.add(Views.described(library, ri, lang));
      // Representation information of each holder is added unless a row's link note already equals
      // that IRI.
      for (var ci : DataObjects.holdersOf(d))
         for (var ri : Views.objects(ci, "http://ontology.oais.info/im/hasRepresentationInformation"))
            if (repInfo.stream().noneMatch(x -> ri.getURI().equals(x.link().note())))
               repInfo.add(Views.described(library, ri, lang));
      v.put("repInfo", repInfo);
      // An empty map when the holding package has no AIP resource.
      v.put("pdi", in.aipResource() == null ? Map.of() : Views.pdi(library, in.aipResource(), lang));
      v.put("graphHref", "/aip/" + in.id() + "/graph?iri=" + Graphs.enc(
            record != null ? record : msg.iri()));
      v.put("objectHref", "/aip/" + in.id() + "/object?iri=" + Graphs.enc(msg.iri()));
      return page("email", r, v);
   }

   private static Map<String, String> header(String lang, String key, String value) {
      Map<String, String> h = new LinkedHashMap<>();
      h.put("name", Templates.message(lang, key));
      h.put("value", value == null ? "" : value);
      return h;
   }

   /** The body in its own page, inside a sandbox. */
   private ViewerServer.Response emailBody(ViewerServer.Request r, OpenAip a)
         throws IOException {
      // A missing iri is looked up as "", and the lookup decides whether the page exists.
      var msg = messages.message(a, r.param("iri") == null ? "" : r.param("iri"));
      if (msg.isEmpty()) return notFound(r);
      MessageReader.Message body;
      try (InputStream s = a.bag().open(msg.get().file())) {
         body = MessageReader.read(s);
      }
      var doc = body.htmlDocument();
      // A message without an HTML body has no body page: 404.
      if (doc == null) return notFound(r);
      // The sender's images are never fetched; the sender does not learn who read the
      // message.
      return ViewerServer.Response.html(doc).with("Content-Security-Policy",
            "default-src 'none'; img-src data:; style-src 'unsafe-inline'; "
                  + "font-src data:; frame-ancestors 'self'; sandbox");
   }

   private ViewerServer.Response person(ViewerServer.Request r, OpenAip a) {
      var address = r.param("address");
      if (address == null) return notFound(r);
      var v = base(a, r.language());
      // Every message across the open packages that involves this address.
      var all = messages.of(address);
      // Try to find a name matching this address.
      String name = null;
      var rows = new ArrayList<Map<String, Object>>();
      for (var msg : all) {
         for (var p : msg.people())
            if (p.address().equals(address.toLowerCase(Locale.ROOT)) && p.name() != null && name == null)
               name = p.name();
         // Only two roles here: from when this address sent the message, otherwise to.
         var role = msg.from() != null && msg.from().address().equals(address.toLowerCase(Locale.ROOT))
               ? "email.from" : "email.to";
         rows.add(Map.of("subject", msg.subject() == null ? "" : msg.subject(),
               "date", msg.date() == null ? "" : msg.date(),
               "href", "/aip/" + msg.aip().id() + "/email?iri=" + Graphs.enc(msg.iri()),
               "role", role));
      }
      // One person may be one agent in each bag.
      var agents = new ArrayList<Views.Link>();
      // Each open package is searched for agents matching the address, so one person may show one
      // agent per bag.
      for (var o : library.all())
         for (var e : Catalogue.entries(o.model(), Catalogue.Kind.AGENT, address, r.language()))
            agents.add(Views.link(library, e.iri(), r.language()));
      v.put("address", address);
      v.put("name", name);
      v.put("rows", rows);
      v.put("agents", agents);
      return page("person", r, v);
   }

   // ---- Bytes -------------------------------------------------------------------------------

   /** Serves a file of the payload, never as HTML and always under a sandboxing policy. */
   private ViewerServer.Response file(ViewerServer.Request r, OpenAip a) throws IOException {
      var path = r.param("path");
      // The path must name an entry of this bag exactly; anything else is 404.
      if (path == null || !a.bag().has(path)) return notFound(r);
      var e = a.bag().entries().get(path);
      // Files over 512 MiB are refused with 413; the message shows MAX_FILE >> 20, that is 512.
      if (e.size() > MAX_FILE)
         return ViewerServer.Response.text(413,
               Templates.message(r.language(), "file.tooLarge", MAX_FILE >> 20));
      var bytes = a.bag().read(path, MAX_FILE);
      var name = path.substring(path.lastIndexOf('/') + 1);
      var type = typeOf(a, path, name);
      // Only download=1 forces a download.
      boolean download = "1".equals(r.param("download"));
      return served(bytes, type, name, download);
   }

   /** An email attachment, named and typed as the message lists it. */
   private ViewerServer.Response attachment(ViewerServer.Request r, OpenAip a)
         throws IOException {
      var msg = messages.message(a, r.param("iri") == null ? "" : r.param("iri"));
      int n;
      try {
         // An invalid or missing n answers 404 before the message is even looked up.
         n = Integer.parseInt(r.param("n") == null ? "" : r.param("n"));
      } catch (NumberFormatException ex) {
         return notFound(r);
      }
      if (msg.isEmpty()) return notFound(r);

      // The part list gives the name and the type, a second pass gives the bytes.
      MessageReader.Message mime;
      // First pass: the part list, for the attachment's name and type.
      try (InputStream s = a.bag().open(msg.get().file())) {
         mime = MessageReader.read(s);
      }
      var att = mime.attachments().stream().filter(x -> x.index() == n).findFirst();
      java.util.Optional<byte[]> bytes;
      // Second pass on a freshly opened stream, since the first one has been read to its end; the
      // cap of 536,870,912 bytes fits an int.
      try (InputStream s = a.bag().open(msg.get().file())) {
         bytes = MessageReader.attachment(s, n, (int) MAX_FILE);
      }
      // Either a part missing from the list or missing bytes answers 404.
      if (att.isEmpty() || bytes.isEmpty()) return notFound(r);
      return served(bytes.get(), att.get().mediaType(), att.get().name(),
            "1".equals(r.param("download")));
   }

   /** Bytes out, by their kind, without letting them become a page of this site. */
   private static ViewerServer.Response served(byte[] bytes, String type, String name, boolean download) {
      // Parameters are dropped and the type lower-cased: "Text/Plain; charset=latin1" becomes
      // "text/plain"; no type becomes application/octet-stream.
      var base = type == null ? "application/octet-stream"
            : type.split(";")[0].strip().toLowerCase(Locale.ROOT);
      var sandbox = "default-src 'none'; img-src 'self'; style-src 'unsafe-inline'; sandbox";
      // The four picture types are shown inline under the sandbox policy.
      if (!download && PICTURES.contains(base))
         return new ViewerServer.Response(200, base, bytes,
               Map.of("Content-Security-Policy", sandbox, "Content-Disposition", "inline"));
      // Listed text types and any other text/ type except text/html, text/javascript and those
      // containing "xml" are shown as plain UTF-8 text: text/css is shown as text, text/xml is
      // downloaded.
      if (!download && (TEXTS.contains(base) || base.startsWith("text/")
            && !base.equals("text/html") && !base.contains("xml") && !base.equals("text/javascript")))
         return new ViewerServer.Response(200, "text/plain; charset=utf-8", bytes,
               Map.of("Content-Security-Policy", sandbox, "Content-Disposition", "inline"));
      // Everything else, and every forced download, is sent as an octet-stream attachment under
      // its name.
      return ViewerServer.Response.file("application/octet-stream", bytes, name)
            .with("Content-Security-Policy", sandbox);
   }

   private static final Set<String> PICTURES = Set.of(
         "image/png", "image/jpeg", "image/gif", "image/webp");
   private static final Set<String> TEXTS = Set.of("text/plain", "text/csv",
         "text/tab-separated-values", "application/json", "text/markdown");

   private static String typeOf(OpenAip a, String path, String name) {
      // The declared type is worth more than the name when the descriptor said one.
      for (var e : a.filesByIri().entrySet())
         if (e.getValue().equals(path)) {
            var t = Texts.text(a.model().getResource(e.getKey()), "http://ontology.oais.info/im/mediaType", "en");
            if (t != null) return t;
         }
      // Otherwise the extension decides; .ttl, .csv and .md are treated as plain text and any
      // other name as octet-stream.
      var n = name.toLowerCase(Locale.ROOT);
      if (n.endsWith(".png")) return "image/png";
      if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
      if (n.endsWith(".gif")) return "image/gif";
      if (n.endsWith(".txt") || n.endsWith(".ttl") || n.endsWith(".csv") || n.endsWith(".md"))
         return "text/plain";
      return "application/octet-stream";
   }

   // ---- Graphs ------------------------------------------------------------------------------

   private ViewerServer.Response graphPage(ViewerServer.Request r, OpenAip a) {
      var v = base(a, r.language());
      // Without an iri the graph centres on the package's own AIP identifier.
      var iri = r.param("iri") == null ? a.aip() : r.param("iri");
      var depth = depth(r);
      v.put("iri", iri);
      v.put("depth", depth);
      v.put("depths", List.of(1, 2, 3, 4, 5));
      v.put("focus", iri == null ? "" : Views.link(library, iri, r.language()).text());
      // The browser page fetches its data from graph.json with the same focus and depth.
      v.put("apiUrl", "/aip/" + a.id() + "/graph.json?iri=" + Graphs.enc(iri == null ? "" : iri)
            + "&depth=" + depth);
      return page("graph", r, v);
   }

   private ViewerServer.Response graphJson(ViewerServer.Request r) throws IOException {
      var iri = r.param("iri");
      // A missing or blank iri gives 404 rather than an empty graph.
      if (iri == null || iri.isBlank()) return notFound(r);
      var g = Graphs.around(library, iri, depth(r), r.language());
      // The graph object is serialised to JSON bytes by Jackson.
      return new ViewerServer.Response(200, "application/json; charset=utf-8",
            new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsBytes(g), Map.of());
   }

   private static int depth(ViewerServer.Request r) {
      try {
         // Clamped to 1..5: "9" gives 5, "0" gives 1. A missing or non-numeric value throws
         // NumberFormatException, a RuntimeException, and gives 2.
         return Math.max(1, Math.min(5, Integer.parseInt(r.param("depth"))));
      } catch (RuntimeException e) {
         return 2;
      }
   }

   // ---- Static resources --------------------------------------------------------------------

   private ViewerServer.Response staticFile(String rest) throws IOException {
      // Only letters, digits, dot, underscore, slash and hyphen are allowed, and no "..", so the
      // name cannot climb out of META-INF/resources.
      if (!rest.matches("[A-Za-z0-9._/-]+") || rest.contains(".."))
         return ViewerServer.Response.text(404, "Not found");
      // One name maps to the network library's script inside its webjar; every other name is
      // looked up under META-INF/resources.
      var resource = rest.equals("vis-network.min.js")
            ? "META-INF/resources/webjars/vis-network/9.1.2/standalone/umd/vis-network.min.js"
            : "META-INF/resources/" + rest;
      // Only CSS, JavaScript, SVG and PNG are served; any other extension answers 404.
      String type = rest.endsWith(".css") ? "text/css; charset=utf-8"
            : rest.endsWith(".js") ? "text/javascript; charset=utf-8"
            : rest.endsWith(".svg") ? "image/svg+xml"
            : rest.endsWith(".png") ? "image/png" : null;
      if (type == null) return ViewerServer.Response.text(404, "Not found");
      try (var in = Viewer.class.getClassLoader().getResourceAsStream(resource)) {
         if (in == null) return ViewerServer.Response.text(404, "Not found");
         // Sent with no-store, so the browser does not cache the resource between runs.
         return new ViewerServer.Response(200, type, in.readAllBytes(), Map.of(
               "Cache-Control", "no-store"));
      }
   }
}
