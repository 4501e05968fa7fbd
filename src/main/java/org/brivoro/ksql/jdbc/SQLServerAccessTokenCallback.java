/*
 * Lets an application supply its own access token for a given SPN and STS.
 */
package org.brivoro.ksql.jdbc;

/**
 * Erlaubt Anwendungen, ein eigenes Zugriffstoken zu liefern.
 */
@FunctionalInterface
public interface SQLServerAccessTokenCallback {
	
	SqlAuthenticationToken getAccessToken(String spn, String sts); 
}
