/*
 * Tries out the OWL prefix rewrite on fixed N3 text followed by a SPARQL result table: main prints
 * the sample, then prints it again with each OWL namespace URI in angle brackets replaced by an
 * owl: name. The filter method here collects ":"-subject statements the way JenaSemWebMultiParms
 * does, but without the OWL rewrite.
 */
package welrivo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestRegex {

    public static void main(String[] args) {
        String rdfStr = 
":rollo  a         foaf:Person ;\n" +
"        :born     \"2005-0-20\"^^xsd:date ;\n" +
"        :livesIn  :Texas ;\n" +
"        foaf:age  22 .\n" +
"\n" +
":rolloWallet  a  rdf:Bag ;\n" +
"        rdf:_1  \"cash\" ;\n" +
"        rdf:_2  \"ID\" .\n" +
"\n" +
"rdf:freddy  foaf:age  16 .\n" +
"\n" +
":california  a  <http://www.w3.org/2002/07/owl#FOOBAR> .\n" +
"\n" +
":marla  a         foaf:Person ;\n" +
"        :livesIn  :california ;\n" +
"        foaf:age  20 .\n" +
"\n" +
":texas  a       :State .\n" +
"  ---------------- RESULTS of SPARQL QUERY --------------------\n" +
"---------------------------------------------\n" +
"| who                                 | age |\n" +
"=============================================\n" +
"| <http://www.sample-data.example/#rollo> | 22  |\n" +
"---------------------------------------------";
        System.out.println(rdfStr);
        System.out.println("AFTER -------\n");
        String owlNS = "http://www.w3.org/2002/07/owl#";
        // In the sample only the :california line changes, its object becoming owl:FOOBAR; the
        // table rows hold no OWL URI and print unchanged.
        System.out.println(replaceNamespaceWithPrefix(owlNS, "owl:", rdfStr));
	}
	

    public static String replaceNamespaceWithPrefix(String ns, String prefix, String n3Str) {          
        String regexStr = "<" + ns + "(.*?)>";
        return  n3Str.replaceAll(regexStr,  prefix + "$1");
    } 
    
    public static List<String> filterForNamespace(String prefix, String n3Str) {
        // The leading newline lets the first statement, ":rollo" in the sample, match the "\n"
        // that starts the pattern.
        n3Str = "\n" + n3Str;
        //Filter for the namespace (using regex); a statement ends at the period that closes its line
        String regexStr =  "\n" + prefix + ".*?\\.(?=\\s*$)";
        Matcher m = Pattern.compile(regexStr, Pattern.DOTALL | Pattern.MULTILINE).matcher(n3Str);
        List<String> matches = new ArrayList<String>();
        
        while (m.find())
        {
            matches.add(m.group());
        }    
        return matches;
    }    
   
}
