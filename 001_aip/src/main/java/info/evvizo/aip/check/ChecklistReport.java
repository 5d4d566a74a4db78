/*
 * Renders one checklist report three ways: as a single HTML string, as pretty-printed JSON, or as
 * the bytes of a PDF. The HTML and PDF forms share the header pairs from fields and walk the
 * sections in enum order, skipping any section with no items. The JSON form instead lists every
 * item flat, each tagged with its section name. All reader-facing words come from ChecklistText.
 * The nested PdfWriter keeps one open page stream and a falling y cursor, and it must be closed
 * before the document is saved.
 */
package info.evvizo.aip.check;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/** The report's verdict, fields and items, section by section, as HTML, JSON or PDF. */
public final class ChecklistReport {

    /**
     * The zone is fixed to UTC so that the printed time and its literal UTC suffix agree whatever
     * the machine's own zone is.
     */
    private static final DateTimeFormatter AT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);

    private ChecklistReport() {
    }

    /** One self-contained page: an inline style, no script, image, link or outside URL. */
    public static String html(final AipChecklist.Report report, final ChecklistText text) {
        final var s = new StringBuilder();
        // The style colours only results named PASS, WARNING and FAIL, because each result's enum
        // name becomes the class of its span; any other result shows in the default colour.
        s.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
            .append(esc(text.text("report.title") + ": " + report.bag())).append("</title>\n<style>")
            .append("body{font-family:sans-serif;margin:2em;max-width:60em}")
            .append("dt{font-weight:bold}.PASS{color:#060}.WARNING{color:#a60}.FAIL{color:#b00}")
            .append("li.item{margin-bottom:.6em}ul.lines{font-size:90%;color:#444}")
            .append("</style></head><body>\n<h1>").append(esc(text.verdict(report.verdict())))
            .append("</h1>\n<dl>\n");
        // Every field name and value passes through esc, so text from the bag cannot open a tag on
        // the page.
        for (final String[] f : fields(report, text)) {
            s.append("<dt>").append(esc(f[0])).append("</dt><dd>").append(esc(f[1])).append("</dd>\n");
        }
        s.append("</dl>\n");
        for (final AipChecklist.Section section : AipChecklist.Section.values()) {
            final List<AipChecklist.Item> items = report.section(section);
            if (items.isEmpty()) {
                continue;
            }
            s.append("<h2>").append(esc(text.section(section))).append("</h2>\n<ul>\n");
            for (final AipChecklist.Item i : items) {
                // An enum constant's name is a Java identifier and holds no quote or angle
                // bracket, so it goes into the class attribute without esc.
                s.append("<li class=\"item\"><span class=\"").append(i.result().name()).append("\">")
                    .append(esc(text.result(i.result()))).append("</span> <strong>")
                    .append(esc(text.title(i))).append("</strong>: ").append(esc(text.why(i)));
                // Details come before evidence, and each becomes a nested list under its own
                // heading; lines leaves out a list that has no entries.
                lines(s, text.text("report.details"), i.details());
                lines(s, text.text("report.evidence"), i.evidence());
                s.append("</li>\n");
            }
            s.append("</ul>\n");
        }
        return s.append("</body></html>\n").toString();
    }

    private static void lines(final StringBuilder s, final String heading, final List<String> lines) {
        if (lines.isEmpty()) {
            return;
        }
        s.append("<ul class=\"lines\"><li><em>").append(esc(heading)).append("</em></li>");
        lines.forEach(l -> s.append("<li>").append(esc(l)).append("</li>"));
        s.append("</ul>");
    }

    /** The report as JSON, with the texts in the reader's language beside the codes. */
    public static String json(final AipChecklist.Report report, final ChecklistText text) {
        // A LinkedHashMap keeps insertion order, so the JSON keys appear in this order. The time
        // here is written with toString rather than with the AT pattern used by the other two
        // forms.
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("bag", report.bag());
        out.put("aip", report.aip());
        out.put("label", report.label());
        out.put("collection", report.collection());
        out.put("checkedAt", report.checkedAt().toString());
        out.put("checkedBy", report.checkedBy());
        out.put("verdict", report.verdict().name());
        out.put("verdictText", text.verdict(report.verdict()));
        final var items = new ArrayList<Map<String, Object>>();
        // Unlike the HTML and PDF forms, every item goes into one flat array, and its section is
        // carried as a field.
        for (final AipChecklist.Item i : report.items()) {
            final Map<String, Object> one = new LinkedHashMap<>();
            one.put("id", i.id());
            one.put("section", i.section().name());
            one.put("conformance", i.conformance());
            one.put("result", i.result().name());
            one.put("title", text.title(i));
            one.put("text", text.why(i));
            one.put("args", i.args());
            one.put("evidence", i.evidence());
            one.put("details", i.details());
            items.add(one);
        }
        out.put("items", items);
        try {
            // Jackson's checked exception is wrapped, so callers such as Check.run see only their
            // own IOException.
            return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(out);
        } catch (final JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The report as an A4 PDF in Helvetica. */
    public static byte[] pdf(final AipChecklist.Report report, final ChecklistText text) {
        try (PDDocument doc = new PDDocument()) {
            // No page exists yet; the first call to line opens one.
            final var w = new PdfWriter(doc);
            w.line(text.verdict(report.verdict()), true, 0);
            for (final String[] f : fields(report, text)) {
                w.line(f[0] + ": " + f[1], false, 0);
            }
            for (final AipChecklist.Section section : AipChecklist.Section.values()) {
                final List<AipChecklist.Item> items = report.section(section);
                if (items.isEmpty()) {
                    continue;
                }
                // An empty string wraps to a single empty line, so this only moves the cursor down
                // one leading (13 points) before each section.
                w.line("", false, 0);
                w.line(text.section(section), true, 0);
                for (final AipChecklist.Item i : items) {
                    w.line("[" + text.result(i.result()) + "] " + text.title(i), true, 0);
                    w.line(text.why(i), false, 10);
                    for (final String l : i.details()) {
                        w.line(l, false, 20);
                    }
                    if (!i.evidence().isEmpty()) {
                        w.line(text.text("report.evidence") + ": " + String.join(", ", i.evidence()),
                            false, 20);
                    }
                }
            }
            // The last page's content stream is still open and has to be closed before save writes
            // the document.
            w.close();
            final var out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The report's fields, name and value. */
    private static List<String[]> fields(final AipChecklist.Report r, final ChecklistText text) {
        final var out = new ArrayList<String[]>();
        out.add(new String[] {text.text("report.bag"), r.bag()});
        out.add(new String[] {text.text("report.aip"), String.valueOf(r.aip())});
        if (r.label() != null) {
            out.add(new String[] {text.text("report.label"), r.label()});
        }
        out.add(new String[] {text.text("report.collection"),
            text.text(r.collection() ? "report.yes" : "report.no")});
        out.add(new String[] {text.text("report.checkedAt"), AT.format(r.checkedAt())});
        if (r.checkedBy() != null) {
            out.add(new String[] {text.text("report.checkedBy"), r.checkedBy()});
        }
        return out;
    }

    private static String esc(final String s) {
        // The ampersand is replaced first; otherwise the entities added afterwards would be
        // escaped again, so that < would become &amp;lt; and not &lt;.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Lines of text on A4 pages, wrapped at the margins, a new page when one is full. */
    private static final class PdfWriter {
        /**
         * All sizes are in PDF points. On A4 (about 595 by 842 points) an unindented line may be
         * about 495 points wide.
         */
        private static final float MARGIN = 50;
        private static final float SIZE = 10;
        private static final float LEADING = 13;
        private final PDDocument doc;
        private final PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        private final PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        private PDPageContentStream page;
        private float y;

        PdfWriter(final PDDocument doc) {
            this.doc = doc;
        }

        /**
         * Each wrapped piece is drawn at the cursor, and then y drops by 13. A page starts at y of
         * about 792, and a new page opens once y falls below 50, so a page holds 58 lines.
         */
        void line(final String text, final boolean heading, final float indent) throws IOException {
            final PDType1Font font = heading ? bold : regular;
            final float width = PDRectangle.A4.getWidth() - 2 * MARGIN - indent;
            for (final String l : wrap(encodable(font, text), font, width)) {
                if (page == null || y < MARGIN) {
                    newPage();
                }
                page.beginText();
                page.setFont(font, SIZE);
                page.newLineAtOffset(MARGIN + indent, y);
                page.showText(l);
                page.endText();
                y -= LEADING;
            }
        }

        private void newPage() throws IOException {
            // The previous page's stream is closed before the next page gets its own, so only one
            // stream is open at a time.
            close();
            final PDPage p = new PDPage(PDRectangle.A4);
            doc.addPage(p);
            page = new PDPageContentStream(doc, p);
            y = PDRectangle.A4.getHeight() - MARGIN;
        }

        void close() throws IOException {
            if (page != null) {
                page.close();
                page = null;
            }
        }

        /** Every code point the font cannot encode becomes ?. */
        private static String encodable(final PDType1Font font, final String text) {
            final var s = new StringBuilder();
            text.codePoints().forEach(c -> {
                final String one = new String(Character.toChars(c));
                try {
                    font.encode(one);
                    s.append(one);
                } catch (final IllegalArgumentException | IOException e) {
                    s.append('?');
                }
            });
            return s.toString();
        }

        /**
         * Wrapping is greedy: words are added while the trial line fits. Splitting on single
         * spaces with limit -1 keeps empty words, so runs of spaces survive. Empty text still
         * yields one empty line.
         */
        private static List<String> wrap(final String text, final PDType1Font font, final float width)
            throws IOException {
            final var out = new ArrayList<String>();
            var line = new StringBuilder();
            for (final String word : text.split(" ", -1)) {
                final String tried = line.length() == 0 ? word : line + " " + word;
                if (width(font, tried) <= width) {
                    line = new StringBuilder(tried);
                    continue;
                }
                if (line.length() > 0) {
                    out.add(line.toString());
                }
                // A word wider than the line is cut where it reaches the margin.
                line = new StringBuilder();
                for (final char c : word.toCharArray()) {
                    // The first character always goes onto an empty line, even one wider than the
                    // margin, so the loop always makes progress.
                    if (line.length() > 0 && width(font, line.toString() + c) > width) {
                        out.add(line.toString());
                        line = new StringBuilder();
                    }
                    line.append(c);
                }
            }
            out.add(line.toString());
            return out;
        }

        private static float width(final PDType1Font font, final String s) throws IOException {
            // getStringWidth gives thousandths of an em; dividing by 1000 and scaling by the
            // 10-point size gives points, so 5000 units come to 50 points.
            return font.getStringWidth(s) / 1000 * SIZE;
        }
    }
}
