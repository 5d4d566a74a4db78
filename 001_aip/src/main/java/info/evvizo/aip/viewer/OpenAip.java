package info.evvizo.aip.viewer;

import info.evvizo.aip.bagit.Bag;
import info.evvizo.aip.check.AipChecklist;
import info.evvizo.aip.xfdu.Xfdu;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * What {@link Library#open} read from one bag. The report is null when the check could not run, the
 * XFDU manifest null when the bag has none; the model is empty when the bag has no readable
 * description.
 */
record OpenAip(String id, Path file, Bag bag, Map<String, String> info, Model model, String aip,
               Resource aipResource, boolean collection, AipChecklist.Report report,
               Map<String, String> filesByIri, List<String> members, Xfdu.Manifest xfdu,
               String xfduPath, List<String> notReceived) {

   /** The name of the AIP in the language, else the report's label, else the file name. */
   public String label(String language) {
      if (aipResource != null && AipChecklist.label(aipResource) != null)
         return Texts.name(aipResource, language);
      if (report != null && report.label() != null) return report.label();
      return file.getFileName().toString();
   }

   /** Whether the package is described by its XFDU manifest alone. */
   public boolean xfduOnly() {
      return xfdu != null && !bag.has("data/aip.ttl");
   }
}
