// Replacement for the oneM2M client library's FilterUsage values.
package org.eclipse.om2m.commons.constants;

import java.math.BigInteger;

public class FilterUsage {
	public static final BigInteger DISCOVERY_CRITERIA = BigInteger.ONE;
}
