package info.evvizo.aip.viewer;

import io.pebbletemplates.pebble.PebbleEngine;
import io.pebbletemplates.pebble.extension.AbstractExtension;
import io.pebbletemplates.pebble.extension.Function;
import io.pebbletemplates.pebble.loader.ClasspathLoader;
import io.pebbletemplates.pebble.template.EvaluationContext;
import io.pebbletemplates.pebble.template.PebbleTemplate;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Renders a page by its name; {@code msg(key, args…)} in a template gives a message. */
final class Templates {

   /** The languages of the viewer; English is the fallback. */
   static final List<String> LANGUAGES = Collections.unmodifiableList(Arrays.asList("en", "de"));

   private final PebbleEngine engine;

   Templates() {
      var loader = new ClasspathLoader();
      loader.setPrefix("info/evvizo/aip/viewer/templates");
      loader.setSuffix(".peb");
      engine = new PebbleEngine.Builder().loader(loader).extension(new AbstractExtension() {
         @Override
         public Map<String, Function> getFunctions() {
            return Map.of("msg", new Message());
         }
      }).build();
   }

   /** The page, with the language and the languages added to its variables. */
   String render(String template, String language, Map<String, Object> variables) {
      var v = new HashMap<>(variables);
      v.put("lang", language);
      v.put("languages", LANGUAGES);
      var out = new StringWriter();
      try {
         engine.getTemplate(template).evaluate(out, v, Locale.forLanguageTag(language));
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      return out.toString();
   }

   /** A message in the language, its arguments put in; a missing key gives the key itself. */
   static String message(String language, String key, Object... args) {
      var bundle = ResourceBundle.getBundle("info.evvizo.aip.viewer.messages", Locale.forLanguageTag(language));
      try {
         return new MessageFormat(bundle.getString(key), bundle.getLocale()).format(args);
      } catch (MissingResourceException e) {
         return key;
      }
   }

   /** The template function msg: the first argument is the key, the rest its arguments. */
   private static final class Message implements Function {

      @Override
      public List<String> getArgumentNames() {
         return null;
      }

      @Override
      public Object execute(Map<String, Object> args, PebbleTemplate self, EvaluationContext context,
            int lineNumber) {
         var rest = new ArrayList<Object>();
         for (int i = 1; args.containsKey(Integer.toString(i)); i++) rest.add(args.get(Integer.toString(i)));
         return message(context.getLocale().toLanguageTag(), String.valueOf(args.get("0")), rest.toArray());
      }
   }
}
