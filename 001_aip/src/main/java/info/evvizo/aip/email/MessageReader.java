package info.evvizo.aip.email;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one RFC 822 message with Jakarta Mail. The body parts are the first plain text part and the
 * first HTML part that are not attachments; every other leaf part is an attachment, numbered in
 * the order a depth-first walk meets it.
 */
public final class MessageReader {

   /** The longest body text kept. */
   private static final int MAX_TEXT = 1_000_000;
   /** The most bytes of inline pictures put into the HTML document. */
   private static final long MAX_INLINE = 10L * 1024 * 1024;
   private static final Pattern CID = Pattern.compile("(?i)src\\s*=\\s*([\"'])cid:([^\"']*)\\1");

   private MessageReader() { }

   /** One attachment: its number, its file name and its media type without parameters. */
   public record Attachment(int index, String name, String mediaType) { }

   /** What a reader is shown of a message. */
   public record Message(String subject, String date, String to, String cc, String messageId,
                         String text, boolean truncated, String html, String htmlDocument,
                         List<Attachment> attachments) { }

   /** The parts of one message, with the two chosen as its body. */
   private record Parts(MimeMessage message, List<Part> leaves, Part plain, Part html) {

      List<Part> attachments() {
         var out = new ArrayList<Part>();
         for (var p : leaves) if (p != plain && p != html) out.add(p);
         return out;
      }
   }

   public static Message read(InputStream in) throws IOException {
      try {
         var parts = parse(in);
         var m = parts.message();
         String text = "";
         String html = parts.html() == null ? null : text(parts.html());
         if (parts.plain() != null) text = text(parts.plain());
         else if (html != null) text = plain(html);
         boolean truncated = text.length() > MAX_TEXT;
         if (truncated) text = text.substring(0, MAX_TEXT);
         var attachments = new ArrayList<Attachment>();
         int i = 0;
         for (var p : parts.attachments()) {
            var name = name(p);
            attachments.add(new Attachment(i, name == null ? "part-" + i : name, mediaType(p)));
            i++;
         }
         return new Message(decoded(m.getHeader("Subject", null)), m.getHeader("Date", null),
               addresses(m.getHeader("To", ",")), addresses(m.getHeader("Cc", ",")),
               m.getHeader("Message-ID", null), text, truncated, html,
               html == null ? null : document(html, parts.leaves()), attachments);
      } catch (MessagingException e) {
         throw new IOException(e.getMessage(), e);
      }
   }

   /** The decoded bytes of attachment {@code n}, or empty when there is none or it has more than max. */
   public static Optional<byte[]> attachment(InputStream in, int n, int max) throws IOException {
      try {
         var all = parse(in).attachments();
         if (n < 0 || n >= all.size()) return Optional.empty();
         try (var s = all.get(n).getInputStream()) {
            var bytes = s.readNBytes(max + 1);
            return bytes.length > max ? Optional.empty() : Optional.of(bytes);
         }
      } catch (MessagingException e) {
         throw new IOException(e.getMessage(), e);
      }
   }

   private static Parts parse(InputStream in) throws MessagingException, IOException {
      var m = new MimeMessage(Session.getInstance(new Properties()), in);
      var leaves = new ArrayList<Part>();
      leaves(m, leaves);
      Part plain = null;
      Part html = null;
      for (var p : leaves) {
         if (attached(p)) continue;
         if (plain == null && p.isMimeType("text/plain")) plain = p;
         else if (html == null && p.isMimeType("text/html")) html = p;
      }
      return new Parts(m, leaves, plain, html);
   }

   private static void leaves(Part p, List<Part> out) throws MessagingException, IOException {
      if (p.isMimeType("multipart/*") && p.getContent() instanceof Multipart mp) {
         for (int i = 0; i < mp.getCount(); i++) leaves(mp.getBodyPart(i), out);
      } else {
         out.add(p);
      }
   }

   private static boolean attached(Part p) throws MessagingException {
      return Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || p.getFileName() != null;
   }

   private static String name(Part p) {
      try {
         var n = p.getFileName();
         return n == null ? null : MimeUtility.decodeText(n);
      } catch (MessagingException | UnsupportedEncodingException e) {
         return null;
      }
   }

   private static String mediaType(Part p) throws MessagingException {
      try {
         return new ContentType(p.getContentType()).getBaseType().toLowerCase(Locale.ROOT);
      } catch (MessagingException | RuntimeException e) {
         return "application/octet-stream";
      }
   }

   /** The text of a part in its own charset; an unknown charset is read as UTF-8. */
   private static String text(Part p) throws MessagingException, IOException {
      Charset charset = StandardCharsets.UTF_8;
      try {
         var cs = new ContentType(p.getContentType()).getParameter("charset");
         if (cs != null) charset = Charset.forName(MimeUtility.javaCharset(cs));
      } catch (MessagingException | RuntimeException ignored) { }
      try (var s = p.getInputStream()) {
         return new String(s.readAllBytes(), charset);
      }
   }

   /** HTML with its tags taken out, for a message that has no plain text part. */
   private static String plain(String html) {
      return html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1\\s*>", "")
            .replaceAll("(?i)<br\\s*/?>|</p\\s*>", "\n").replaceAll("<[^>]*>", "")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&amp;", "&").strip();
   }

   /** A whole HTML document whose cid: pictures are data: URIs of the message's own parts. */
   private static String document(String html, List<Part> leaves) throws MessagingException, IOException {
      var doc = html.toLowerCase(Locale.ROOT).contains("<html") ? html
            : "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>";
      var out = new StringBuilder();
      var m = CID.matcher(doc);
      long used = 0;
      while (m.find()) {
         String data = null;
         for (var p : leaves)
            if (p instanceof MimePart mp && ("<" + m.group(2) + ">").equals(mp.getContentID())
                  && p.isMimeType("image/*")) {
               try (var s = p.getInputStream()) {
                  var bytes = s.readNBytes((int) (MAX_INLINE - used + 1));
                  if (used + bytes.length <= MAX_INLINE) {
                     used += bytes.length;
                     data = "data:" + mediaType(p) + ";base64," + Base64.getEncoder().encodeToString(bytes);
                  }
               }
               break;
            }
         m.appendReplacement(out, Matcher.quoteReplacement(data == null ? m.group()
               : "src=" + m.group(1) + data + m.group(1)));
      }
      m.appendTail(out);
      return out.toString();
   }

   /** A header's text, unfolded and with its encoded words decoded; as given when they can't be. */
   public static String decoded(String header) {
      if (header == null) return null;
      try {
         return MimeUtility.decodeText(MimeUtility.unfold(header));
      } catch (UnsupportedEncodingException e) {
         return header;
      }
   }

   private static String addresses(String header) {
      if (header == null) return null;
      try {
         var list = new ArrayList<String>();
         for (var a : InternetAddress.parseHeader(header, false)) list.add(a.toUnicodeString());
         return String.join(", ", list);
      } catch (AddressException e) {
         return decoded(header);
      }
   }
}
