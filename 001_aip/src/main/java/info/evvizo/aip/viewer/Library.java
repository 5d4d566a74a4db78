/*
 * Holds the AIPs that are open, shared by the viewer's threads; each method that reads or changes
 * the list or counter is synchronized on the instance. open skips a file already open, then opens
 * the bag, reads bag-info, runs the checklist against the identifiers of the other open AIPs, and
 * parses data/aip.ttl. It then picks the AIP's IRI, maps data objects to bag files, collects
 * members and the first readable XFDU manifest, and registers an OpenAip under the next id. A
 * failure is noted in problems instead of being thrown.
 */
package info.evvizo.aip.viewer;

import info.evvizo.aip.bagit.Bag;
import info.evvizo.aip.bagit.BagFiles;
import info.evvizo.aip.bagit.ExpansionLimits;
import info.evvizo.aip.check.AipChecklist;
import info.evvizo.aip.xfdu.Xfdu;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFParser;
import org.apache.jena.vocabulary.RDF;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

/** Opens bags, keeps them open until they are closed, and notes why a bag could not be opened. */
final class Library {

   /**
    * 64 MiB, that is 67,108,864 bytes: the most read from a tag file or a manifest.
    */
   static final long MAX_TAG = 64L * 1024 * 1024;

   private final List<OpenAip> open = new ArrayList<>();
   private final List<String> problems = new ArrayList<>();
   /**
    * Ids start at 1 and are not reused, so a closed AIP's id finds nothing later.
    */
   private int next = 1;

   synchronized List<String> problems() {
      // Copies, so callers can iterate without holding the lock.
      return new ArrayList<>(problems);
   }

   synchronized List<OpenAip> all() {
      return new ArrayList<>(open);
   }

   synchronized Optional<OpenAip> get(String id) {
      return open.stream().filter(a -> a.id().equals(id)).findFirst();
   }

   /** The open AIPs whose description says something about the IRI. */
   synchronized List<OpenAip> describing(String iri) {
      var out = new ArrayList<OpenAip>();
      for (var a : open)
         if (a.model().contains(a.model().getResource(iri), null, (RDFNode) null)) out.add(a);
      return out;
   }

   synchronized void close(String id) {
      var a = get(id);
      if (a.isEmpty()) return;
      // Removed before closing, so a failed close still leaves it gone from the viewer.
      open.remove(a.get());
      try {
         a.get().bag().close();
      } catch (IOException ignored) {
         // Nothing more is read from it.
      }
   }

   /** Opens the bag at the file; what was opened, or nothing when it could not be. */
   synchronized List<OpenAip> open(Path file) {
      // getFileName is null for a root path; then the whole path names the bag in problems.
      var name = file.getFileName() == null ? file.toString() : file.getFileName().toString();
      try {
         var real = file.toRealPath();
         // The same file opened again, even through another path or a link, returns the AIP
         // already open, with no new id.
         for (var a : open) if (a.file().toRealPath().equals(real)) return List.of(a);
      } catch (IOException ignored) {
         // Bag.open says what is wrong with it.
      }
      Bag bag = null;
      try {
         bag = Bag.open(file, ExpansionLimits.DEFAULT);
         // Without bag-info.txt the map is empty, so each info.get below returns null.
         var info = bag.text("bag-info.txt", MAX_TAG).map(BagFiles::info).orElse(Map.of());
         var others = new LinkedHashSet<String>();
         for (var a : open) if (a.aip() != null) others.add(a.aip());
         AipChecklist.Report report;
         try {
            report = AipChecklist.check(bag, new AipChecklist.Options(Viewer.CHECKED_BY, others,
                  AipChecklist.disseminationFor(file, info.get("External-Identifier"))));
         } catch (IOException | RuntimeException e) {
            report = null;
            // A failed check leaves report null, but the bag still opens.
            problems.add(name + ": " + e.getMessage());
         }
         var model = model(bag);
         var aip = info.get("External-Identifier");
         // Falls back to a URI subject typed as an OAIS AIP, then to one typed as a collection.
         if (aip == null) aip = first(model, "http://ontology.oais.info/im/ArchivalInformationPackage");
         if (aip == null) aip = first(model, "https://evvizo.info/am#ArchivalInformationCollection");
         Resource aipResource = aip == null ? null : model.getResource(aip);
         // True only when the chosen resource itself carries the collection type.
         boolean collection = aipResource != null && aipResource.hasProperty(RDF.type,
               model.createResource("https://evvizo.info/am#ArchivalInformationCollection"));
         var filesByIri = new LinkedHashMap<String, String>();
         model.listStatements(null, model.createProperty("http://ontology.oais.info/im/hasStorageLocation"),
               (RDFNode) null).forEachRemaining(s -> {
                  // Only locations under RELATIVE, the base the Turtle is parsed with, map to
                  // files: RELATIVE + "mail/1.eml" becomes "data/mail/1.eml". putIfAbsent keeps
                  // the first location seen for each subject.
                  if (s.getObject().isURIResource() && s.getSubject().isURIResource()
                        && s.getResource().getURI().startsWith(AipChecklist.RELATIVE))
                     filesByIri.putIfAbsent(s.getSubject().getURI(),
                           "data/" + s.getResource().getURI().substring(AipChecklist.RELATIVE.length()));
               });
         var members = new TreeSet<String>();
         if (aipResource != null)
            aipResource.listProperties(model.createProperty("https://evvizo.info/am#hasMemberAip"))
                  .forEachRemaining(s -> {
                     if (s.getObject().isURIResource()) members.add(s.getResource().getURI());
                  });
         Xfdu.Manifest xfdu = null;
         String xfduPath = null;
         // Sorted, so the choice is the same each time: the first file named xfdu.xml or
         // manifest.xml in any case and any folder that reads without error; one that fails is
         // noted and the next is tried.
         for (var path : new TreeSet<>(bag.entries().keySet())) {
            var base = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
            if (!base.equals("xfdu.xml") && !base.equals("manifest.xml")) continue;
            try {
               xfdu = Xfdu.read(bag.read(path, MAX_TAG));
               xfduPath = path;
               break;
            } catch (IOException | IllegalArgumentException e) {
               problems.add(name + ": " + path + ": " + e.getMessage());
            }
         }
         var a = new OpenAip(Integer.toString(next++), file, bag, info, model, aip, aipResource, collection,
               report, filesByIri, new ArrayList<>(members), xfdu, xfduPath, notReceived(bag, xfdu, xfduPath));
         open.add(a);
         return List.of(a);
      } catch (IOException | RuntimeException e) {
         // The bag is closed and nothing is added to open.
         problems.add(name + ": " + e.getMessage());
         if (bag != null)
            try {
               bag.close();
            } catch (IOException ignored) {
               // It was not opened for long.
            }
         return List.of();
      }
   }

   /** data/aip.ttl, or an empty model when it is absent or cannot be read. */
   private static Model model(Bag bag) {
      var m = ModelFactory.createDefaultModel();
      if (!bag.has("data/aip.ttl")) return m;
      try {
         RDFParser.source(new ByteArrayInputStream(bag.read("data/aip.ttl", AipChecklist.MAX_TURTLE)))
               .lang(Lang.TURTLE).base(AipChecklist.RELATIVE).parse(m);
         return m;
      } catch (IOException | RuntimeException e) {
         // A fresh model, because m may already hold part of the file.
         return ModelFactory.createDefaultModel();
      }
   }

   private static String first(Model m, String type) {
      return m.listSubjectsWithProperty(RDF.type, m.createResource(type)).filterKeep(RDFNode::isURIResource)
            .nextOptional().map(Resource::getURI).orElse(null);
   }

   /** The files the manifest lists inside the package that the bag does not hold. */
   private static List<String> notReceived(Bag bag, Xfdu.Manifest xfdu, String xfduPath) {
      var out = new TreeSet<String>();
      if (xfdu == null) return new ArrayList<>(out);
      // hrefs are relative to the manifest's folder: for "meta/xfdu.xml" the folder is "meta/".
      var folder = xfduPath.contains("/") ? xfduPath.substring(0, xfduPath.lastIndexOf('/') + 1) : "";
      for (var d : xfdu.dataObjects())
         for (var b : d.byteStreams())
            for (var href : b.hrefs()) {
               // An href with a scheme, such as "http:", points outside the bag and is skipped.
               if (href.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) continue;
               // For example, "meta/" + "../data/a.txt" becomes "data/a.txt".
               var path = normalise(folder + href);
               if (!bag.has(path)) out.add(path);
            }
      return new ArrayList<>(out);
   }

   /** A bag path with its "." and ".." segments resolved. */
   private static String normalise(String path) {
      var parts = new ArrayList<String>();
      for (var s : path.split("/")) {
         if (s.isEmpty() || s.equals(".")) continue;
         if (s.equals("..")) {
            // ".." at the top is dropped, so "../x" becomes "x" and no path climbs above the bag
            // root; empty segments from doubled or leading slashes go too.
            if (!parts.isEmpty()) parts.remove(parts.size() - 1);
         } else {
            parts.add(s);
         }
      }
      return String.join("/", parts);
   }
}
