/*
 * Sorts every URI subject of an RDF model into exactly one kind and lists or counts them. kind
 * tries its rules in a fixed order (message, stored file, event type, agent type, Representation
 * Information, RiC record, else other), so a subject that fits several rules takes the earliest.
 * counts and entries both walk the model's URI subjects and call kind on each one. entries then
 * keeps the subjects of the wanted kind that match a lower-case search text and sorts them by
 * display name.
 */
package info.evvizo.aip.viewer;

import info.evvizo.aip.Vocabulary;
import info.evvizo.aip.check.AipChecklist;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Every URI subject of a model has one kind: the first rule of {@link #kind} that matches. */
final class Catalogue {

   /**
    * counts indexes its array by ordinal, so reordering these constants changes what each slot of
    * that array means.
    */
   enum Kind { FILE, MESSAGE, RECORD, AGENT, EVENT, REPINFO, OTHER }

   /** One subject, its kind and the local names of its types. */
   record Entry(String iri, Kind kind, List<String> types) { }

   private static final String OAIS = "http://ontology.oais.info/im/";
   private static final String RICO = "https://www.ica.org/standards/RiC/ontology#";
   /**
    * Compared with the local names of a subject's types, so a type with any of these local names
    * counts, whatever its namespace.
    */
   private static final Set<String> AGENTS = Set.of("Agent", "Person", "Organization", "Organisation",
         "CorporateBody", "Group", "Family", "SoftwareAgent");

   private Catalogue() { }

   /** How many subjects there are of each kind, by the kind's ordinal. */
   static int[] counts(Model m) {
      // One slot per kind; blank-node subjects are left out and never counted.
      var n = new int[Kind.values().length];
      for (var r : m.listSubjects().filterKeep(Resource::isURIResource).toList()) n[kind(r).ordinal()]++;
      return n;
   }

   /** The subjects of a kind (every kind when null) that match q, by name. */
   static List<Entry> entries(Model m, Kind kind, String q, String language) {
      var out = new ArrayList<Entry>();
      var names = new HashMap<String, String>();
      // A null or blank q gives an empty want, which keeps every subject of the kind.
      var want = q == null ? "" : q.strip().toLowerCase(Locale.ROOT);
      for (var r : m.listSubjects().filterKeep(Resource::isURIResource).toList()) {
         var k = kind(r);
         if (kind != null && k != kind) continue;
         var name = Texts.name(r, language);
         if (!want.isEmpty() && !matches(r, name, want)) continue;
         // The name is kept so the sort below uses the same name the match used, without computing
         // it again.
         names.put(r.getURI(), name);
         out.add(new Entry(r.getURI(), k, types(r).stream().map(Vocabulary::localName).sorted().toList()));
      }
      // Case-insensitive by name, then by IRI to break ties, so "alpha" sorts before "Beta" and
      // equal names still have a fixed order.
      out.sort(Comparator.comparing((Entry e) -> names.get(e.iri()), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(Entry::iri));
      return out;
   }

   /** The IRIs of the resource's types. */
   static List<String> types(Resource r) {
      var out = new ArrayList<String>();
      // Blank-node types are skipped.
      for (var s : r.listProperties(RDF.type).toList())
         if (s.getObject().isURIResource()) out.add(s.getResource().getURI());
      return out;
   }

   private static boolean matches(Resource r, String name, String want) {
      // Matches the IRI, the display name, or any literal value of the subject's own statements;
      // for example, want "smith" matches a literal "J. Smith".
      if (r.getURI().toLowerCase(Locale.ROOT).contains(want) || name.toLowerCase(Locale.ROOT).contains(want))
         return true;
      for (var s : r.listProperties().toList())
         if (s.getObject().isLiteral()
               && s.getLiteral().getLexicalForm().toLowerCase(Locale.ROOT).contains(want)) return true;
      return false;
   }

   static Kind kind(Resource r) {
      if (Messages.isMessage(r)) return Kind.MESSAGE;
      var m = r.getModel();
      // Any storage location makes the subject a file, even when it is also typed as an agent or
      // event; only a message rule wins over it.
      if (r.hasProperty(m.createProperty(OAIS + "hasStorageLocation"))) return Kind.FILE;
      var types = types(r);
      if (types.stream().anyMatch(AipChecklist.EVENTS::contains)) return Kind.EVENT;
      var names = types.stream().map(Vocabulary::localName).toList();
      if (names.stream().anyMatch(AGENTS::contains)) return Kind.AGENT;
      // Also Representation Information when another node points at r with interpretedUsing or
      // hasRepresentationInformation, even if r has no type.
      if (names.stream().anyMatch(n -> n.contains("RepresentationInformation") || n.equals("FormatProfile"))
            || m.contains(null, m.createProperty(OAIS + "interpretedUsing"), r)
            || m.contains(null, m.createProperty(OAIS + "hasRepresentationInformation"), r))
         return Kind.REPINFO;
      if (types.contains(RICO + "Record") || types.contains(RICO + "RecordSet")
            || types.contains(RICO + "RecordPart")) return Kind.RECORD;
      return Kind.OTHER;
   }
}
