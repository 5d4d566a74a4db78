package info.evvizo.aip.bagit;

/**
 * The most entries and the most uncompressed bytes a zip may expand to; {@link Bag#open} throws
 * past either. A folder bag applies the entry cap only.
 */
public record ExpansionLimits(int maxEntries, long maxBytes) {

    /** 100,000 entries and 64 GiB, the size of the largest upload the viewer takes. */
    public static final ExpansionLimits DEFAULT = new ExpansionLimits(100_000, 64L << 30);
}
