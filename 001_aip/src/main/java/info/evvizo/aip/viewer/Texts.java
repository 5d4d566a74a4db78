package info.evvizo.aip.viewer;

import info.evvizo.aip.Vocabulary;

import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Resource;

import java.util.List;
import java.util.Locale;

/**
 * The best literal of a property for a language: one tagged with that language, else an untagged
 * one, else an English one, else the first in any other language.
 */
final class Texts {

   private static final List<String> NAMES = List.of(
         "http://www.w3.org/2000/01/rdf-schema#label",
         "https://www.ica.org/standards/RiC/ontology#title",
         "https://www.ica.org/standards/RiC/ontology#name",
         "http://purl.org/dc/elements/1.1/title",
         "http://purl.org/dc/terms/title",
         "http://www.w3.org/2004/02/skos/core#prefLabel");
   private static final List<String> DESCRIPTIONS = List.of(
         "http://www.w3.org/2000/01/rdf-schema#comment",
         "http://purl.org/dc/terms/description",
         "http://purl.org/dc/elements/1.1/description",
         "https://www.ica.org/standards/RiC/ontology#generalDescription",
         "http://www.w3.org/2004/02/skos/core#definition");

   private Texts() { }

   /** The best literal's text, or null. */
   static String text(Resource r, String property, String language) {
      var l = best(r, property, language);
      return l == null ? null : l.getLexicalForm();
   }

   /** A name for the resource: its best label, else the end of its IRI; never null. */
   static String name(Resource r, String language) {
      for (var p : NAMES) {
         var t = text(r, p, language);
         if (t != null && !t.isBlank()) return t;
      }
      if (!r.isURIResource()) return "";
      var local = Vocabulary.localName(r.getURI());
      return local == null || local.isEmpty() ? r.getURI() : local;
   }

   /** Its best description, or null. */
   static String description(Resource r, String language) {
      for (var p : DESCRIPTIONS) {
         var t = text(r, p, language);
         if (t != null) return t;
      }
      return null;
   }

   private static Literal best(Resource r, String property, String language) {
      if (r.getModel() == null) return null;
      Literal best = null;
      int rank = 4;
      var want = language.toLowerCase(Locale.ROOT);
      for (var s : r.listProperties(r.getModel().createProperty(property)).toList()) {
         if (!s.getObject().isLiteral()) continue;
         var l = s.getLiteral();
         var tag = l.getLanguage().toLowerCase(Locale.ROOT);
         int k = tag.equals(want) || tag.startsWith(want + "-") ? 0 : tag.isEmpty() ? 1
               : tag.equals("en") || tag.startsWith("en-") ? 2 : 3;
         if (k < rank) {
            best = l;
            rank = k;
         }
      }
      return best;
   }
}
