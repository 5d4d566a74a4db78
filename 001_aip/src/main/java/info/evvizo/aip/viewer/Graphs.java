/*
 * Builds a node-and-edge graph around one IRI from every open AIP's model. around starts from the
 * IRI's resource in each model and walks level by level, following statements both out of and into
 * each frontier resource while skipping rdf:type. step records each edge and sends an end it has
 * not met before to the next level. Nodes are keyed by id, so a resource found in several models
 * appears once.
 */
package info.evvizo.aip.viewer;

import info.evvizo.aip.Vocabulary;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** A breadth-first walk over the statements between resources, in both directions. */
final class Graphs {

   record Graph(List<Node> nodes, List<Edge> edges) { }

   /**
    * group is the lower-cased Catalogue kind; href is null for blank nodes.
    */
   record Node(String id, String label, String group, String href) { }

   record Edge(String from, String to, String label) { }

   private Graphs() { }

   /** URL-encodes a query name or value. */
   static String enc(String s) {
      // Form encoding, so a space becomes "+".
      return URLEncoder.encode(s, StandardCharsets.UTF_8);
   }

   /** The resources within depth steps of the IRI, and the statements between them. */
   static Graph around(Library library, String iri, int depth, String language) {
      var aips = library.all();
      var nodes = new LinkedHashMap<String, Node>();
      var edges = new LinkedHashSet<Edge>();
      var frontier = new ArrayList<Resource>();
      for (var a : aips) frontier.add(a.model().getResource(iri));
      // frontier holds one resource per open AIP, so it is empty only when no AIP is open.
      if (frontier.isEmpty()) return new Graph(List.of(new Node(iri, iri, "other", null)), List.of());
      var where = library.describing(iri);
      // The label comes from the first AIP that describes the IRI, else from the first open model.
      nodes.put(iri, node(library, where.isEmpty() ? frontier.get(0)
            : where.get(0).model().getResource(iri), language));
      // Depth 0 gives the start node alone; depth 1 adds its direct neighbours. The walk stops
      // early once a level finds nothing new.
      for (int level = 0; level < depth && !frontier.isEmpty(); level++) {
         var next = new ArrayList<Resource>();
         for (var r : frontier) {
            var m = r.getModel();
            // Literals are not nodes, so only resource objects are followed.
            for (var s : m.listStatements(r, null, (org.apache.jena.rdf.model.RDFNode) null).toList())
               if (s.getObject().isResource() && !s.getPredicate().equals(RDF.type))
                  step(library, language, nodes, edges, next, r, s.getResource(), s.getPredicate().getURI());
            for (var s : m.listStatements(null, null, r).toList())
               if (!s.getPredicate().equals(RDF.type))
                  step(library, language, nodes, edges, next, s.getSubject(), r, s.getPredicate().getURI());
         }
         frontier = next;
      }
      return new Graph(new ArrayList<>(nodes.values()), new ArrayList<>(edges));
   }

   /** One edge; the end not yet seen joins the next level, in every model that knows it. */
   private static void step(Library library, String language, LinkedHashMap<String, Node> nodes,
         LinkedHashSet<Edge> edges, List<Resource> next, Resource from, Resource to, String predicate) {
      // Added even when both ends are already known, so links between nodes that are already in
      // the graph are kept; the set drops an edge met again in another model.
      edges.add(new Edge(id(from), id(to), Vocabulary.localName(predicate)));
      for (var r : List.of(from, to)) {
         if (nodes.containsKey(id(r))) continue;
         nodes.put(id(r), node(library, r, language));
         // A blank node exists only in its own model; a URI node is followed in every open model.
         if (r.isAnon()) next.add(r);
         else for (var a : library.all()) next.add(a.model().getResource(r.getURI()));
      }
   }

   private static String id(Resource r) {
      return r.isAnon() ? "_:" + r.getId().getLabelString() : r.getURI();
   }

   private static Node node(Library library, Resource r, String language) {
      return new Node(id(r), Texts.name(r, language), Catalogue.kind(r).name().toLowerCase(Locale.ROOT),
            r.isAnon() ? null : Views.link(library, r.getURI(), language).href());
   }
}
