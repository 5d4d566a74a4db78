package info.evvizo.aip.check;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The checklist's words, from the bundle {@code checklist_<lang>.properties}; English when the
 *  language has none. */
public final class ChecklistText {

    private static final String BUNDLE = "info.evvizo.aip.check.checklist";

    private final Locale locale;
    private final ResourceBundle bundle;

    public ChecklistText(final Locale locale) {
        ResourceBundle b;
        try {
            // Without the default locale's fallback, a language with no bundle gets English, not
            // whatever the machine speaks.
            b = ResourceBundle.getBundle(BUNDLE, locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        } catch (final MissingResourceException e) {
            b = ResourceBundle.getBundle(BUNDLE, Locale.ENGLISH,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        }
        this.bundle = b;
        this.locale = b.getLocale();
    }

    public String verdict(final AipChecklist.Verdict v) {
        return text("verdict." + v.name());
    }

    public String section(final AipChecklist.Section s) {
        return text("section." + s.name());
    }

    public String result(final AipChecklist.Result r) {
        return text("result." + r.name());
    }

    /** The item's title; its id when the bundle has none. */
    public String title(final AipChecklist.Item i) {
        return bundle.containsKey("item." + i.id()) ? bundle.getString("item." + i.id()) : i.id();
    }

    /** The reason as a sentence, with its arguments. */
    public String why(final AipChecklist.Item i) {
        final String key = "why." + i.why();
        if (!bundle.containsKey(key)) {
            return (i.why() + " " + String.join(", ", i.args())).strip();
        }
        return new MessageFormat(bundle.getString(key), locale).format(i.args().toArray());
    }

    /** A word of the report's frame (field names, headings); the key when the bundle has none. */
    String text(final String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
