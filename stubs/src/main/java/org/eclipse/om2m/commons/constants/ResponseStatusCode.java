// Replacement for the oneM2M client library's ResponseStatusCode values (those the enricher and the CSE stand-in use).
package org.eclipse.om2m.commons.constants;

import java.math.BigInteger;

public class ResponseStatusCode {
	public static final BigInteger OK = BigInteger.valueOf(2000);
	public static final BigInteger CREATED = BigInteger.valueOf(2001);
	public static final BigInteger DELETED = BigInteger.valueOf(2002);
	public static final BigInteger BAD_REQUEST = BigInteger.valueOf(4000);
	public static final BigInteger NOT_FOUND = BigInteger.valueOf(4004);
	public static final BigInteger OPERATION_NOT_ALLOWED = BigInteger.valueOf(4005);
	public static final BigInteger CONFLICT = BigInteger.valueOf(4105);
}
