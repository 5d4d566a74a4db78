package info.evvizo.aip.viewer;

import info.evvizo.aip.check.AipChecklist;
import info.evvizo.aip.email.MessageReader;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MailDateFormat;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Pattern;

/** Reads only the headers of each message; the body is read by the page that shows it. */
final class Messages {

   /** One person as a message names them; the address is in lower case. */
   record Person(String name, String address) {

      public String label() {
         return name == null ? address : name + " <" + address + ">";
      }
   }

   /** One message: the data object it is, its file in the bag, and its headers. */
   record Message(OpenAip aip, String iri, String file, String record, Person from, List<Person> to,
                  List<Person> cc, String subject, String date, String messageId, List<String> refs) {

      /** The sender, then To, then Cc, each once. */
      public List<Person> people() {
         var out = new LinkedHashSet<Person>();
         if (from != null) out.add(from);
         out.addAll(to);
         out.addAll(cc);
         return new ArrayList<>(out);
      }
   }

   private static final Pattern ID = Pattern.compile("<[^>]*>");

   private final Library library;
   /** The messages of each open AIP, by its id, read once. */
   private final Map<String, List<Message>> cache = new HashMap<>();

   Messages(Library library) {
      this.library = library;
   }

   /** The message the IRI is, or that it points at, in this AIP's bag. */
   Optional<Message> message(OpenAip aip, String iri) {
      var d = dataObject(aip.model(), iri);
      if (d == null) return Optional.empty();
      var file = aip.filesByIri().get(d.getURI());
      if (file == null || !aip.bag().has(file)) return Optional.empty();
      InternetHeaders h;
      try (var in = aip.bag().open(file)) {
         h = new InternetHeaders(in);
      } catch (IOException | MessagingException e) {
         return Optional.empty();
      }
      var refs = new LinkedHashSet<String>();
      for (var name : List.of("In-Reply-To", "References")) {
         var v = h.getHeader(name, " ");
         if (v != null) for (var m = ID.matcher(v); m.find(); ) refs.add(m.group());
      }
      var from = people(h.getHeader("From", ","));
      return Optional.of(new Message(aip, d.getURI(), file, record(d),
            from.isEmpty() ? null : from.get(0), people(h.getHeader("To", ",")),
            people(h.getHeader("Cc", ",")), MessageReader.decoded(h.getHeader("Subject", null)),
            date(h.getHeader("Date", null)), h.getHeader("Message-ID", null), new ArrayList<>(refs)));
   }

   /** Every message linked to this one by its identifiers, in either direction, by date. */
   List<Message> thread(Message m) {
      var all = all();
      var in = new LinkedHashSet<Message>();
      in.add(m);
      boolean grew = true;
      while (grew) {
         grew = false;
         for (var x : all)
            if (!in.contains(x) && in.stream().anyMatch(y -> linked(x, y) || linked(y, x))) {
               in.add(x);
               grew = true;
            }
      }
      return byDate(new ArrayList<>(in));
   }

   /** Every message that names the address, by date. */
   List<Message> of(String address) {
      var a = address.toLowerCase(Locale.ROOT);
      var out = new ArrayList<Message>();
      for (var m : all()) if (m.people().stream().anyMatch(p -> p.address().equals(a))) out.add(m);
      return byDate(out);
   }

   /** The message data object of the IRI: itself, or the first one its statements point at. */
   static Resource dataObject(Model m, String iri) {
      var r = m.getResource(iri);
      if (isMessage(r)) return r;
      for (var s : r.listProperties().toList())
         if (s.getObject().isURIResource() && isMessage(s.getResource())) return s.getResource();
      return null;
   }

   /** A URI resource typed message/rfc822, or stored as a .eml file. */
   static boolean isMessage(Resource r) {
      if (!r.isURIResource()) return false;
      var type = Texts.text(r, "http://ontology.oais.info/im/mediaType", "en");
      var file = AipChecklist.fileOf(r);
      return type != null && type.strip().equalsIgnoreCase("message/rfc822")
            || file != null && file.toLowerCase(Locale.ROOT).endsWith(".eml");
   }

   private static boolean linked(Message reply, Message to) {
      return to.messageId() != null && reply.refs().contains(to.messageId().strip());
   }

   private static List<Message> byDate(List<Message> messages) {
      messages.sort(Comparator.comparing(Message::date, Comparator.nullsLast(Comparator.naturalOrder())));
      return messages;
   }

   /** The messages of every open AIP. */
   private synchronized List<Message> all() {
      var open = library.all();
      cache.keySet().retainAll(open.stream().map(OpenAip::id).toList());
      var out = new ArrayList<Message>();
      for (var a : open)
         out.addAll(cache.computeIfAbsent(a.id(), id -> {
            var list = new ArrayList<Message>();
            for (var e : Catalogue.entries(a.model(), Catalogue.Kind.MESSAGE, null, "en"))
               message(a, e.iri()).ifPresent(list::add);
            return list;
         }));
      return out;
   }

   /** The RiC record of the data object, or null. */
   private static String record(Resource d) {
      var m = d.getModel();
      var record = m.createResource("https://www.ica.org/standards/RiC/ontology#Record");
      for (var s : m.listStatements(null, null, d).toList())
         if (s.getSubject().isURIResource() && s.getSubject().hasProperty(RDF.type, record))
            return s.getSubject().getURI();
      return null;
   }

   private static List<Person> people(String header) {
      var out = new ArrayList<Person>();
      if (header == null) return out;
      try {
         for (var a : InternetAddress.parseHeader(header, false))
            if (a.getAddress() != null)
               out.add(new Person(a.getPersonal(), a.getAddress().toLowerCase(Locale.ROOT)));
      } catch (MessagingException ignored) {
         // An unreadable address list names nobody.
      }
      return out;
   }

   private static String date(String header) {
      if (header == null) return null;
      try {
         var f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
         f.setTimeZone(TimeZone.getTimeZone("UTC"));
         return f.format(new MailDateFormat().parse(header.strip()));
      } catch (ParseException e) {
         return header.strip();
      }
   }
}
