package info.evvizo.aip.check;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import info.evvizo.aip.bagit.ExpansionLimits;

/**
 * {@code java -jar aip.jar [-o folder] bag...}: each bag (a folder or a .zip) is checked with the
 * dissemination record beside it, and its report printed; with {@code -o} the report is also
 * written there as {@code <bag>-checklist.html}, {@code .json} and {@code .pdf}. The exit code is
 * the worst verdict's: 0 complete, 1 with gaps, 2 not valid (or not readable as a bag).
 */
public final class Check {

    /** Who the reports say checked the bags. */
    static final String CHECKED_BY = "AIP checklist (command line)";

    private Check() {
    }

    public static void main(final String[] args) {
        System.exit(run(List.of(args), Locale.getDefault(),
            new PrintStream(System.out, true, StandardCharsets.UTF_8), System.err));
    }

    /** Check the bags the arguments name; the exit code. */
    static int run(final List<String> args, final Locale locale, final PrintStream out,
        final PrintStream err) {
        Path folder = null;
        final var bags = new ArrayList<Path>();
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i).equals("-o") && i + 1 < args.size()) {
                folder = Path.of(args.get(++i));
            } else {
                bags.add(Path.of(args.get(i)));
            }
        }
        if (bags.isEmpty()) {
            err.println("usage: java -jar aip.jar [-o folder] bag-folder-or-zip...");
            return AipChecklist.Verdict.NOT_VALID.exitCode();
        }
        final var text = new ChecklistText(locale);
        int worst = 0;
        for (final Path bag : bags) {
            try {
                final var report = AipChecklist.check(bag, ExpansionLimits.DEFAULT,
                    new AipChecklist.Options(CHECKED_BY, Set.of(),
                        AipChecklist.disseminationBeside(bag)));
                print(report, text, out);
                if (folder != null) {
                    Files.createDirectories(folder);
                    final String name = report.bag() + "-checklist";
                    Files.writeString(folder.resolve(name + ".html"),
                        ChecklistReport.html(report, text));
                    Files.writeString(folder.resolve(name + ".json"),
                        ChecklistReport.json(report, text));
                    Files.write(folder.resolve(name + ".pdf"), ChecklistReport.pdf(report, text));
                }
                worst = Math.max(worst, report.verdict().exitCode());
            } catch (final IOException e) {
                err.println(bag + ": " + e);
                worst = AipChecklist.Verdict.NOT_VALID.exitCode();
            }
        }
        return worst;
    }

    /** The verdict, then each section's items: result, title and reason. */
    private static void print(final AipChecklist.Report report, final ChecklistText text,
        final PrintStream out) {
        out.println(report.bag() + ": " + text.verdict(report.verdict()));
        for (final AipChecklist.Section s : AipChecklist.Section.values()) {
            final List<AipChecklist.Item> items = report.section(s);
            if (items.isEmpty()) {
                continue;
            }
            out.println("  " + text.section(s));
            for (final AipChecklist.Item i : items) {
                out.println("    [" + text.result(i.result()) + "] " + text.title(i) + ": "
                    + text.why(i));
                i.details().forEach(d -> out.println("        " + d));
            }
        }
    }
}
