/*
 * Holds a transaction savepoint that is either named or numbered, with a nummer of zero marking
 * the named kind. Each public getter serves only one kind and throws SQLState HY024 for the other;
 * name() hands package code the stored name without that check.
 */
package org.brivoro.ksql.jdbc;

import java.sql.SQLException;
import java.sql.Savepoint;

/** Ein {@code Savepoint}. */
public final class SQLServerSavepoint implements Savepoint {

  private final String name;

  /** Null für einen benannten Sicherungspunkt. */
  private final int nummer;

  SQLServerSavepoint(String name, int nummer) {
    this.name = name;
    this.nummer = nummer;
  }

  String name() {
    return name;
  }

  @Override
  public int getSavepointId() throws SQLException {
    if (nummer == 0) {
      throw new SQLServerException("Ein benannter Sicherungspunkt hat keine Nummer", "HY024", 0,
          null);
    }
    return nummer;
  }

  @Override
  public String getSavepointName() throws SQLException {
    if (nummer != 0) {
      throw new SQLServerException("Ein unbenannter Sicherungspunkt hat keinen Namen", "HY024", 0,
          null);
    }
    return name;
  }
}
