package org.brivoro.ksql.jdbc.tds;

import java.io.IOException;

/** Ausnahme für eine unlesbare Antwort des Servers. */
public final class TdsFehler extends IOException {

  private static final long serialVersionUID = 1L;

  /**
   * Callers pass only the detail. The message always starts with the fixed German prefix.
   */
  public TdsFehler(final String was) {
    super("Die Antwort des Servers ist unlesbar: " + was);
  }
}
