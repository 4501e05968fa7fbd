/*
 * Holds an access token string together with its expiry as epoch milliseconds, and returns that
 * expiry as a fresh Date on each call.
 */
package org.brivoro.ksql.jdbc;

import java.io.Serializable;
import java.util.Date;

/**
 * Ein Zugriffstoken samt seinem Ablaufzeitpunkt.
 */
public class SqlAuthenticationToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String token;
    private final long ablauf;

    public SqlAuthenticationToken(String token, long ablaufMillis) {
        this.token = token;
        this.ablauf = ablaufMillis;
    }

    public SqlAuthenticationToken(String token, Date ablauf) {
        // A null Date is stored as 0, so getExpiresOn then reports the start of the epoch.
        this(token, ablauf == null ? 0 : ablauf.getTime());
    }

    public Date getExpiresOn() {
        return new Date(ablauf);
    }

    public String getAccessToken() {
        return token;
    }

    @Override
    public String toString() {
        return "SqlAuthenticationToken(ablauf " + getExpiresOn() + ")";
    }
}
