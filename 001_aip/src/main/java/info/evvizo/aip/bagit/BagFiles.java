package info.evvizo.aip.bagit;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The tag files of a bag as RFC 8493 writes them. */
public final class BagFiles {

    /** The manifest algorithms, as they appear in {@code manifest-<alg>.txt}, in the order tried. */
    public static final List<String> ALGORITHMS = List.of("sha256", "sha512", "sha1", "md5");

    /** One line of fetch.txt; a negative length is unknown. */
    public record Fetch(String url, long length, String path) { }

    /** A digest of a stream: the algorithm, the lower-case hex and the bytes read. */
    public record Digest(String algorithm, String hex, long bytes) { }

    private static final Pattern LINES = Pattern.compile("\r\n|\r|\n");
    private static final Pattern ESCAPE = Pattern.compile("%(0[aAdD]|25)");
    private static final Pattern DRIVE = Pattern.compile("^[A-Za-z]:.*", Pattern.DOTALL);

    private BagFiles() {
    }

    /** The labels of bagit.txt or bag-info.txt; the first of a repeated label is kept. */
    public static Map<String, String> info(final String text) {
        final Map<String, String> out = new LinkedHashMap<>();
        // The label whose value a continuation line extends; null after an ignored line.
        String current = null;
        for (final String line : LINES.split(text, -1)) {
            if (!line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                if (current != null && !line.isBlank()) {
                    out.put(current, out.get(current) + " " + line.strip());
                }
                continue;
            }
            final int colon = line.indexOf(':');
            if (colon < 0) {
                current = null;
                continue;
            }
            final String label = line.substring(0, colon).strip();
            current = out.containsKey(label) ? null : label;
            if (current != null) {
                out.put(label, line.substring(colon + 1).strip());
            }
        }
        return out;
    }

    /** A manifest: bag path to the digest written for it; the first line of a path is kept. */
    public static Map<String, String> manifest(final String text) {
        final Map<String, String> out = new LinkedHashMap<>();
        for (final String line : LINES.split(text)) {
            if (line.isBlank()) {
                continue;
            }
            final String[] f = line.strip().split("[ \t]+", 2);
            if (f.length < 2) {
                continue;
            }
            String path = f[1];
            if (path.startsWith("*")) {
                path = path.substring(1);
            }
            out.putIfAbsent(path(path), f[0]);
        }
        return out;
    }

    /** The lines of fetch.txt: url, length (or -), path. */
    public static List<Fetch> fetch(final String text) {
        final List<Fetch> out = new ArrayList<>();
        for (final String line : LINES.split(text)) {
            final String[] f = line.strip().split("[ \t]+", 3);
            if (line.isBlank() || f.length < 3) {
                continue;
            }
            long length;
            try {
                length = Long.parseLong(f[1]);
            } catch (final NumberFormatException e) {
                length = -1;
            }
            out.add(new Fetch(f[0], length, path(f[2])));
        }
        return out;
    }

    /** A listed path as a bag path: %0A, %0D and %25 decoded, a leading ./ dropped. */
    private static String path(final String listed) {
        final Matcher m = ESCAPE.matcher(listed);
        final StringBuilder s = new StringBuilder();
        while (m.find()) {
            final String c = m.group(1).toUpperCase(Locale.ROOT);
            m.appendReplacement(s, Matcher.quoteReplacement(
                c.equals("0A") ? "\n" : c.equals("0D") ? "\r" : "%"));
        }
        m.appendTail(s);
        return s.toString().startsWith("./") ? s.substring(2) : s.toString();
    }

    /** True unless {@link Bag#open} would refuse the name. */
    public static boolean safe(final String path) {
        return refusal(path) == null;
    }

    /** Why a name is refused, or null when it is a safe bag path. */
    static Bag.Reason refusal(final String name) {
        if (name == null || name.isEmpty()) {
            return Bag.Reason.EMPTY;
        }
        if (name.startsWith("/")) {
            return Bag.Reason.ABSOLUTE;
        }
        if (DRIVE.matcher(name).matches()) {
            return Bag.Reason.DRIVE;
        }
        if (name.indexOf('\\') >= 0) {
            return Bag.Reason.BACKSLASH;
        }
        if (name.chars().anyMatch(c -> c < 0x20 || c == 0x7F)) {
            return Bag.Reason.CONTROL;
        }
        Bag.Reason empty = null;
        for (final String segment : name.split("/", -1)) {
            if (segment.equals("..")) {
                return Bag.Reason.PARENT;
            }
            if (segment.isEmpty() || segment.equals(".")) {
                empty = Bag.Reason.EMPTY;
            }
        }
        return empty;
    }

    /** Digest a stream to its end, without closing it. */
    public static Digest digest(final InputStream in, final String algorithm) throws IOException {
        final String jdk = switch (algorithm) {
            case "md5" -> "MD5";
            case "sha1" -> "SHA-1";
            case "sha224", "sha256", "sha384", "sha512" -> "SHA-" + algorithm.substring(3);
            default -> throw new IllegalArgumentException("unknown digest algorithm: " + algorithm);
        };
        final MessageDigest md;
        try {
            md = MessageDigest.getInstance(jdk);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        final byte[] buffer = new byte[65536];
        long bytes = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            md.update(buffer, 0, n);
            bytes += n;
        }
        return new Digest(algorithm, HexFormat.of().formatHex(md.digest()), bytes);
    }
}
