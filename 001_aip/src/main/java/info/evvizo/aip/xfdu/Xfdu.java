/*
 * Parses an XFDU manifest from bytes into immutable records: the content units of the information
 * package map with their nested units, the metadata objects of each metadata section, and the data
 * objects with the file locations of their byte streams. read builds a namespace-aware DOM and
 * then walks only direct children, picked by local name through children and first, reading
 * attributes through attr. A missing attribute becomes null and a missing section an empty list. A
 * parse failure, or a root element not named XFDU, throws IllegalArgumentException.
 */
package info.evvizo.aip.xfdu;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The parts of an XFDU manifest the viewer shows. Elements are matched by their local name in any
 * namespace, since manifests often leave the children unqualified.
 */
public final class Xfdu {

   private Xfdu() { }

   /** The whole manifest. */
   public record Manifest(String objId, String packageType, List<ContentUnit> units,
                          List<MetadataObject> metadata, List<DataObject> dataObjects) {

      /** The data object with this ID, or null. */
      public DataObject dataObject(String id) {
         // Linear scan in document order, so with duplicate IDs the first wins; objects without an
         // ID never match, so a null id gives null.
         for (var d : dataObjects) if (d.id() != null && d.id().equals(id)) return d;
         return null;
      }
   }

   /** One unit of the information package map, with the units nested in it. */
   public record ContentUnit(String id, String unitType, String textInfo, List<String> dataObjectIds,
                             List<Reference> xfduPointers, List<ContentUnit> children) { }

   /** One metadata object of the metadata section. */
   public record MetadataObject(String id, String classification, String otherClass, String category,
                                String otherCategory, String label, Reference reference,
                                String dataObjectId) { }

   /** A reference to a file, and where inside it. */
   public record Reference(String href, String locator) { }

   /** One data object with its byte streams. */
   public record DataObject(String id, List<ByteStream> byteStreams) { }

   /** The file locations of one byte stream. */
   public record ByteStream(List<String> hrefs) { }

   /** Reads a manifest; anything that is not a well-formed XFDU document is refused. */
   public static Manifest read(byte[] xml) {
      Element root;
      try {
         var f = DocumentBuilderFactory.newInstance();
         f.setNamespaceAware(true);
         // With any DOCTYPE refused, entity declarations and external DTDs never reach the parser;
         // such a document fails to parse and read throws IllegalArgumentException.
         f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
         f.setExpandEntityReferences(false);
         var b = f.newDocumentBuilder();
         b.setErrorHandler(null);
         root = b.parse(new ByteArrayInputStream(xml)).getDocumentElement();
      } catch (ParserConfigurationException | SAXException | IOException e) {
         throw new IllegalArgumentException(e.getMessage(), e);
      }
      // The local name is compared, so an XFDU root in any namespace or none is accepted, while
      // any other root, a METS one for example, is refused.
      if (!"XFDU".equals(local(root))) throw new IllegalArgumentException("not an XFDU manifest");
      var units = new ArrayList<ContentUnit>();
      // Only contentUnit elements directly under a map become top-level units, and unit recurses
      // for deeper ones; several maps are concatenated in order.
      for (var map : children(root, "informationPackageMap"))
         for (var u : children(map, "contentUnit")) units.add(unit(u));
      var metadata = new ArrayList<MetadataObject>();
      for (var s : children(root, "metadataSection"))
         for (var o : children(s, "metadataObject")) {
            var ref = first(o, "metadataReference");
            var wrap = first(o, "metadataWrap");
            // The label is the first textInfo found on the object, then on its metadataReference,
            // then on its metadataWrap; an object with none of its own but a wrap with
            // textInfo="Provenance" is labelled "Provenance".
            var label = attr(o, "textInfo");
            if (label == null && ref != null) label = attr(ref, "textInfo");
            if (label == null && wrap != null) label = attr(wrap, "textInfo");
            // Only the first dataObjectPointer of a metadata object is kept.
            var pointer = first(o, "dataObjectPointer");
            metadata.add(new MetadataObject(attr(o, "ID"), attr(o, "classification"),
                  attr(o, "otherClass"), attr(o, "category"), attr(o, "otherCategory"), label,
                  ref == null ? null : reference(ref),
                  pointer == null ? null : attr(pointer, "dataObjectID")));
         }
      var dataObjects = new ArrayList<DataObject>();
      for (var s : children(root, "dataObjectSection"))
         for (var d : children(s, "dataObject")) {
            var streams = new ArrayList<ByteStream>();
            for (var b : children(d, "byteStream")) {
               var hrefs = new ArrayList<String>();
               // A fileLocation without href is skipped, yet its byte stream is still added,
               // possibly with an empty list.
               for (var l : children(b, "fileLocation"))
                  if (attr(l, "href") != null) hrefs.add(attr(l, "href"));
               streams.add(new ByteStream(hrefs));
            }
            dataObjects.add(new DataObject(attr(d, "ID"), streams));
         }
      return new Manifest(attr(root, "objID"), attr(root, "packageType"), units, metadata, dataObjects);
   }

   /**
    * One content unit and, recursively, every contentUnit nested in it; the recursion is as deep
    * as the document nests.
    */
   private static ContentUnit unit(Element u) {
      var ids = new ArrayList<String>();
      for (var p : children(u, "dataObjectPointer"))
         if (attr(p, "dataObjectID") != null) ids.add(attr(p, "dataObjectID"));
      var pointers = new ArrayList<Reference>();
      // Each XFDUPointer becomes a Reference even when it has no href, which is then null.
      for (var p : children(u, "XFDUPointer")) pointers.add(reference(p));
      var nested = new ArrayList<ContentUnit>();
      for (var c : children(u, "contentUnit")) nested.add(unit(c));
      return new ContentUnit(attr(u, "ID"), attr(u, "unitType"), attr(u, "textInfo"), ids, pointers, nested);
   }

   private static Reference reference(Element e) {
      return new Reference(attr(e, "href"), attr(e, "locator"));
   }

   /**
    * The node name is the fallback when DOM gives no local name, as for nodes built without
    * namespace awareness.
    */
   private static String local(Node n) {
      return n.getLocalName() == null ? n.getNodeName() : n.getLocalName();
   }

   /** An attribute without a namespace, or of any namespace with that local name; null when absent. */
   private static String attr(Element e, String name) {
      // hasAttribute matches the qualified name, so an unprefixed attribute wins; otherwise the
      // scan finds a prefixed one such as xlink:href by its local name href, the first in the
      // attribute map's order.
      if (e.hasAttribute(name)) return e.getAttribute(name);
      var all = e.getAttributes();
      for (int i = 0; i < all.getLength(); i++)
         if (name.equals(local(all.item(i)))) return all.item(i).getNodeValue();
      return null;
   }

   /**
    * Only direct element children are searched; text, comments and grandchildren are skipped.
    */
   private static List<Element> children(Element e, String name) {
      var out = new ArrayList<Element>();
      for (var n = e.getFirstChild(); n != null; n = n.getNextSibling())
         if (n instanceof Element c && name.equals(local(c))) out.add(c);
      return out;
   }

   private static Element first(Element e, String name) {
      var c = children(e, name);
      return c.isEmpty() ? null : c.get(0);
   }
}
