package org.brivoro.ksql.jdbc;

import java.sql.SQLWarning;

import org.brivoro.ksql.jdbc.tds.Meldung;

/** Eine herabgestufte Fehlermeldung des Kanals. */
public final class SQLServerWarning extends SQLWarning {

   private static final long serialVersionUID = 1;

   private final SQLServerError fehler;

   SQLServerWarning(Meldung meldung) {
      // SQLState 01000 is the general warning; the vendor code is the server's message number.
      super(meldung.text(), "01000", meldung.nummer());
      // Keeps the complete message for getSQLServerError.
      fehler = new SQLServerError(meldung);
   }

   /**
    * Die Meldung des Servers als Fehlerobjekt.
    */
   public SQLServerError getSQLServerError() {
      return fehler;
   }
}
