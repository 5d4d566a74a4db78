package info.evvizo.aip.bagit;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A bag, as a folder or as a zip. Every name is checked before it is used: a refused name is kept
 * in {@link #unsafe()} and never opened, and a zip entry outside the bag's root in
 * {@link #outside()}.
 */
public final class Bag implements Closeable {

    /** One file of the bag: its bag path and its uncompressed length. */
    public record Entry(String path, long size) { }

    /** A name the opener refused, and why. */
    public record Unsafe(String name, Reason why) { }

    /** Why a name was refused. */
    public enum Reason {
        /** A leading /. */
        ABSOLUTE,
        /** A drive letter such as C:. */
        DRIVE,
        /** A .. segment. */
        PARENT,
        /** A backslash. */
        BACKSLASH,
        /** A control character. */
        CONTROL,
        /** An empty name, or an empty or . segment. */
        EMPTY,
        /** A symbolic link. */
        LINK,
        /** A second entry with the same bag path. */
        DUPLICATE
    }

    private final Path source;
    /** The folder holding the bag, or null for a zip. */
    private final Path folder;
    private final ZipFile zip;
    /** The zip entry of each bag path; empty for a folder. */
    private final Map<String, ZipEntry> zipEntries = new TreeMap<>();
    private final Map<String, Entry> entries = new TreeMap<>();
    private final List<Unsafe> unsafe = new ArrayList<>();
    private final List<String> outside = new ArrayList<>();

    private Bag(final Path source, final Path folder, final ZipFile zip) {
        this.source = source;
        this.folder = folder;
        this.zip = zip;
    }

    /** Open a folder or a .zip file as a bag, within the limits. */
    public static Bag open(final Path file, final ExpansionLimits limits) throws IOException {
        if (Files.isDirectory(file)) {
            final Bag bag = new Bag(file, file, null);
            bag.walk(limits);
            return bag;
        }
        if (!file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            throw new IOException(file + ": neither a folder nor a .zip file");
        }
        if (!Files.isRegularFile(file)) {
            throw new NoSuchFileException(file.toString());
        }
        final Bag bag = new Bag(file, null, new ZipFile(file.toFile(), StandardCharsets.UTF_8));
        try {
            bag.list(limits);
        } catch (final IOException | RuntimeException e) {
            bag.close();
            throw e;
        }
        return bag;
    }

    /** Whether an upload of this name could be opened: a .zip name, or an existing folder. */
    public static boolean openable(final Path p) {
        return p.getFileName() != null
            && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")
            || Files.isDirectory(p);
    }

    private void walk(final ExpansionLimits limits) throws IOException {
        Files.walkFileTree(folder, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(final Path p, final BasicFileAttributes a)
                throws IOException {
                final String name = folder.relativize(p).toString().replace(p.getFileSystem()
                    .getSeparator(), "/");
                final Reason why = a.isSymbolicLink() ? Reason.LINK : BagFiles.refusal(name);
                if (why != null) {
                    unsafe.add(new Unsafe(name, why));
                } else if (a.isRegularFile()) {
                    entries.put(name, new Entry(name, a.size()));
                }
                if (entries.size() + unsafe.size() > limits.maxEntries()) {
                    throw new IOException(source + ": more than " + limits.maxEntries() + " entries");
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void list(final ExpansionLimits limits) throws IOException {
        final List<ZipEntry> all = new ArrayList<>(zip.stream().toList());
        if (all.size() > limits.maxEntries()) {
            throw new IOException(source + ": more than " + limits.maxEntries() + " entries");
        }
        long total = 0;
        for (final ZipEntry e : all) {
            total += Math.max(0, e.getSize());
        }
        if (total > limits.maxBytes()) {
            throw new IOException(source + ": expands to more than " + limits.maxBytes() + " bytes");
        }
        final String root = root(all);
        for (final ZipEntry e : all) {
            final String name = e.getName();
            if (e.isDirectory()) {
                continue;
            }
            final Reason why = BagFiles.refusal(name);
            if (why != null) {
                unsafe.add(new Unsafe(name, why));
            } else if (!name.startsWith(root)) {
                outside.add(name);
            } else if (entries.containsKey(name.substring(root.length()))) {
                unsafe.add(new Unsafe(name, Reason.DUPLICATE));
            } else {
                final String path = name.substring(root.length());
                entries.put(path, new Entry(path, Math.max(0, e.getSize())));
                zipEntries.put(path, e);
            }
        }
        Collections.sort(outside);
    }

    /** The folder holding the shallowest bagit.txt; else the one top folder, else the top. */
    private static String root(final List<ZipEntry> all) {
        String root = null;
        final var tops = new TreeSet<String>();
        for (final ZipEntry e : all) {
            final String name = e.getName();
            final int slash = name.indexOf('/');
            tops.add(slash < 0 ? "" : name.substring(0, slash + 1));
            if (!e.isDirectory() && BagFiles.safe(name)
                && (name.equals("bagit.txt") || name.endsWith("/bagit.txt"))) {
                final String folder = name.substring(0, name.length() - "bagit.txt".length());
                if (root == null || depth(folder) < depth(root)) {
                    root = folder;
                }
            }
        }
        if (root != null) {
            return root;
        }
        return tops.size() == 1 ? tops.first() : "";
    }

    private static long depth(final String folder) {
        return folder.chars().filter(c -> c == '/').count();
    }

    /** The source's name without a trailing .zip; a folder's own name. */
    public String name() {
        final Path n = source.toAbsolutePath().normalize().getFileName();
        final String name = n == null ? "" : n.toString();
        return zip != null && name.toLowerCase(Locale.ROOT).endsWith(".zip")
            ? name.substring(0, name.length() - 4) : name;
    }

    /** The path the bag was opened from. */
    public Path source() {
        return source;
    }

    /** A file's text as UTF-8, or empty when the bag has no such file. */
    public Optional<String> text(final String path, final long max) throws IOException {
        if (!has(path)) {
            return Optional.empty();
        }
        final String t = new String(read(path, max), StandardCharsets.UTF_8);
        return Optional.of(t.startsWith("\uFEFF") ? t.substring(1) : t);
    }

    /** A file's whole content; more than max bytes is an IOException. */
    public byte[] read(final String path, final long max) throws IOException {
        if (!has(path)) {
            throw new NoSuchFileException(path);
        }
        if (entries.get(path).size() > max) {
            throw new IOException(path + ": more than " + max + " bytes");
        }
        try (InputStream in = open(path)) {
            // A zip's declared size may lie: the bytes read are counted too.
            final int cap = (int) Math.min(max, Integer.MAX_VALUE - 9);
            final byte[] bytes = in.readNBytes(cap + 1);
            if (bytes.length > cap) {
                throw new IOException(path + ": more than " + max + " bytes");
            }
            return bytes;
        }
    }

    /** A stream of one file; the caller closes it. */
    public InputStream open(final String path) throws IOException {
        if (!has(path)) {
            throw new NoSuchFileException(path);
        }
        return zip == null ? Files.newInputStream(folder.resolve(path))
            : zip.getInputStream(zipEntries.get(path));
    }

    /** Whether the bag holds this file. */
    public boolean has(final String path) {
        return path != null && entries.containsKey(path);
    }

    /** The files under data/, sorted by path. */
    public List<Entry> payload() {
        return entries.values().stream().filter(e -> e.path().startsWith("data/")).toList();
    }

    /** Every accepted file of the bag by bag path, sorted. */
    public Map<String, Entry> entries() {
        return Collections.unmodifiableMap(entries);
    }

    /** The names refused, in the order met. */
    public List<Unsafe> unsafe() {
        return Collections.unmodifiableList(unsafe);
    }

    /** The zip entries beside the bag's root, sorted; empty for a folder. */
    public List<String> outside() {
        return Collections.unmodifiableList(outside);
    }

    @Override
    public void close() throws IOException {
        if (zip != null) {
            zip.close();
        }
    }
}
