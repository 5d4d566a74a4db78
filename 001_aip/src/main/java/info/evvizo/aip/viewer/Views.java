package info.evvizo.aip.viewer;

import info.evvizo.aip.Vocabulary;

import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Turns resources into what a page shows: links within the viewer, or out of it, and statements. */
final class Views {

   private Views() { }

   /** A link; a null href is shown as plain text, an external one leaves this server. */
   record Link(String text, String href, boolean external, String note) { }

   /** A resource with its description, which may be null. */
   record Described(Link link, String description) { }

   /** One statement: its property, and either a literal's text or a link to a resource. */
   record Property(Link property, String text, Link link) { }

   /** The URI objects of a property, in model order. */
   static List<Resource> objects(Resource r, String property) {
      var out = new ArrayList<Resource>();
      for (var s : r.listProperties(r.getModel().createProperty(property)).toList())
         if (s.getObject().isURIResource()) out.add(s.getResource());
      return out;
   }

   /** Where an IRI is shown: an open AIP, an object of an open AIP, a web page, or nowhere. */
   static Link link(Library library, String iri, String language) {
      if (iri == null) return new Link("", null, false, null);
      for (var a : library.all())
         if (iri.equals(a.aip())) return new Link(a.label(language), "/aip/" + a.id(), false, iri);
      var where = library.describing(iri);
      if (!where.isEmpty()) {
         var a = where.get(0);
         return new Link(Texts.name(a.model().getResource(iri), language),
               "/aip/" + a.id() + "/object?iri=" + Graphs.enc(iri), false, iri);
      }
      if (iri.startsWith("http://") || iri.startsWith("https://")) return new Link(iri, iri, true, iri);
      return new Link(iri, null, false, iri);
   }

   static Described described(Library library, Resource r, String language) {
      return new Described(link(library, r.getURI(), language), Texts.description(r, language));
   }

   /** Every statement about the resource, by property and then by value. */
   static List<Property> properties(Library library, Resource r, String language) {
      var statements = r.listProperties().toList();
      statements.sort(Comparator.comparing((Statement s) -> s.getPredicate().getURI())
            .thenComparing(s -> value(s.getObject())));
      var out = new ArrayList<Property>();
      for (var s : statements) {
         var o = s.getObject();
         out.add(new Property(property(s), o.isLiteral() ? o.asLiteral().getLexicalForm()
               : o.isAnon() ? Texts.name(o.asResource(), language) : null,
               o.isURIResource() ? link(library, o.asResource().getURI(), language) : null));
      }
      return out;
   }

   /** Every statement of the open AIPs that points at the IRI. */
   static List<Property> incoming(Library library, String iri, String language) {
      var out = new LinkedHashSet<Property>();
      for (var a : library.all()) {
         var m = a.model();
         for (var s : m.listStatements(null, null, m.getResource(iri)).toList())
            if (s.getSubject().isURIResource())
               out.add(new Property(property(s), null, link(library, s.getSubject().getURI(), language)));
      }
      return new ArrayList<>(out);
   }

   /** The Preservation Description Information of an AIP, by the kind of each part. */
   static Map<String, List<Described>> pdi(Library library, Resource aip, String language) {
      var out = new LinkedHashMap<String, List<Described>>();
      for (var pdi : objects(aip, "http://ontology.oais.info/im/hasPreservationDescriptiveInformation"))
         for (var s : pdi.listProperties().toList())
            if (s.getObject().isURIResource())
               out.computeIfAbsent(readable(Vocabulary.localName(s.getPredicate().getURI())),
                     k -> new ArrayList<>()).add(described(library, s.getResource(), language));
      return out;
   }

   private static Link property(Statement s) {
      var p = s.getPredicate().getURI();
      return new Link(Vocabulary.localName(p), null, false, p);
   }

   private static String value(RDFNode o) {
      return o.isLiteral() ? o.asLiteral().getLexicalForm() : o.isURIResource() ? o.asResource().getURI() : "";
   }

   /** hasFixityInformation gives "Fixity Information". */
   private static String readable(String local) {
      var s = local.startsWith("has") && local.length() > 3 ? local.substring(3) : local;
      return s.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
   }
}
