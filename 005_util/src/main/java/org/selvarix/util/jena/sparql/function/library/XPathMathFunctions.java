/*
 * Binds the XPath math function IRIs to Jena's function implementations in the global
 * FunctionRegistry, so SPARQL queries can call math:sqrt and the like once register has run.
 */
package org.selvarix.util.jena.sparql.function.library;

import org.apache.jena.sparql.function.FunctionRegistry;
import org.apache.jena.sparql.function.library.Math_atan2;
import org.apache.jena.sparql.function.library.Math_exp;
import org.apache.jena.sparql.function.library.Math_exp10;
import org.apache.jena.sparql.function.library.Math_log;
import org.apache.jena.sparql.function.library.Math_log10;
import org.apache.jena.sparql.function.library.Math_pow;
import org.apache.jena.sparql.function.library.pi;
import org.apache.jena.sparql.function.library.sqrt;
import org.apache.jena.sparql.function.library.leviathan.cos;
import org.apache.jena.sparql.function.library.leviathan.cos1;
import org.apache.jena.sparql.function.library.leviathan.sin;
import org.apache.jena.sparql.function.library.leviathan.sin1;
import org.apache.jena.sparql.function.library.leviathan.tan;
import org.apache.jena.sparql.function.library.leviathan.tan1;

public class XPathMathFunctions {

	private static final String NS = "http://www.w3.org/2005/xpath-functions/math#";

	public static void register() {
		// The registry is the process-wide default, so the bindings hold for every later query in
		// this JVM. put replaces any earlier entry for the same IRI, so repeated calls leave the
		// same bindings.
		FunctionRegistry registry = FunctionRegistry.get();
		registry.put(NS + "pi", pi.class);
		registry.put(NS + "exp", Math_exp.class);
		registry.put(NS + "exp10", Math_exp10.class);
		registry.put(NS + "log", Math_log.class);
		registry.put(NS + "log10", Math_log10.class);
		registry.put(NS + "pow", Math_pow.class);
		registry.put(NS + "sqrt", sqrt.class);
		registry.put(NS + "sin", sin.class);
		registry.put(NS + "cos", cos.class);
		registry.put(NS + "tan", tan.class);
		// The inverse functions map to the leviathan classes sin1, cos1 and tan1, while atan2 uses
		// the two-argument Math_atan2.
		registry.put(NS + "asin", sin1.class);
		registry.put(NS + "acos", cos1.class);
		registry.put(NS + "atan", tan1.class);
		registry.put(NS + "atan2", Math_atan2.class);
	}
}
