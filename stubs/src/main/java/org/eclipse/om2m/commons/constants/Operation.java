// Replacement for the oneM2M client library's Operation codes (the ones the enricher sends).
package org.eclipse.om2m.commons.constants;

import java.math.BigInteger;

public class Operation {
	public static final BigInteger CREATE = BigInteger.valueOf(1);
	public static final BigInteger RETRIEVE = BigInteger.valueOf(2);
	public static final BigInteger DELETE = BigInteger.valueOf(4);
}
