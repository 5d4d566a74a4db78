/*
 * Declares an empty class with no fields or methods, under deprecation-warning suppression.
 */
package org.apache.jena.sparql.resultset;

@SuppressWarnings("deprecation")
public class ResultSetCompare1
{
}
