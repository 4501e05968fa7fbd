/*
 * The connection's DatabaseMetaData. Facts come from the driver, the connection and its settings.
 * The catalog methods ask the server through INFORMATION_SCHEMA with prepared statements (the
 * names and patterns go as parameters) and alias the columns to the names the JDBC javadoc gives;
 * DATA_TYPE is mapped from the type name with the driver's own table (Sqltypen) in the query. What
 * the server keeps no catalog of (privileges, UDTs, pseudo columns …) and the driver's own type
 * list come back as fixed sets built in memory.
 */
package org.brivoro.ksql.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.brivoro.ksql.jdbc.tds.Spalte;
import org.brivoro.ksql.jdbc.tds.Typen;

/**
 * Die Metadaten einer {@link SQLServerConnection}: Fähigkeiten des Treibers und Kataloganfragen an den Server.
 */
public final class SQLServerDatabaseMetaData implements DatabaseMetaData {

    /**
     * Short names for the driver's TDS type codes; fest declares its in-memory columns with them
     * and picks each column's length from them.
     */
    private static final int NVARCHAR = Typen.NVARCHAR, INT = Typen.INT4, SMALLINT = Typen.INT2, BIT = Typen.BIT;

    /** Die Typen der Typliste: Name, Länge, Präfix/Suffix der Literale, Parameter der Anlage, Skala bis. */
    private static final String[][] TYPEN = {
            {"bit", "1", null, null, null, "0"}, {"tinyint", "3", null, null, null, "0"},
            {"smallint", "5", null, null, null, "0"}, {"int", "10", null, null, null, "0"},
            {"bigint", "19", null, null, null, "0"}, {"real", "24", null, null, null, "0"},
            {"float", "53", null, null, null, "0"}, {"decimal", "38", null, null, "precision,scale", "38"},
            {"numeric", "38", null, null, "precision,scale", "38"}, {"money", "19", "$", null, null, "4"},
            {"smallmoney", "10", "$", null, null, "4"}, {"date", "10", "'", "'", null, "0"},
            {"time", "16", "'", "'", "scale", "7"}, {"datetime", "23", "'", "'", null, "3"},
            {"smalldatetime", "16", "'", "'", null, "0"}, {"datetime2", "27", "'", "'", "scale", "7"},
            {"datetimeoffset", "34", "'", "'", "scale", "7"}, {"char", "8000", "'", "'", "length", "0"},
            {"varchar", "8000", "'", "'", "max length", "0"}, {"nchar", "4000", "N'", "'", "length", "0"},
            {"nvarchar", "4000", "N'", "'", "max length", "0"}, {"binary", "8000", "0x", null, "length", "0"},
            {"varbinary", "8000", "0x", null, "max length", "0"}, {"uniqueidentifier", "36", "'", "'", null, "0"},
            {"xml", "0", "N'", "'", null, "0"}};

    /**
     * Each catalog query and each in-memory result set runs through this connection, so the result
     * sets belong to it.
     */
    private final SQLServerConnection verbindung;
    /**
     * getURL and getUserName read only these settings and make no round trip to the server.
     */
    private final Einstellungen einstellungen;

    /**
     * Created by the connection with its own settings. Nothing here is cached, so every answer
     * reflects the connection's state at the time of the call.
     */
    SQLServerDatabaseMetaData(SQLServerConnection verbindung, Einstellungen einstellungen) {
        this.verbindung = verbindung;
        this.einstellungen = einstellungen;
    }

    /** Ein Ausdruck, der den Typnamen der Spalte {@code spalte} auf seinen JDBC-Code abbildet. */
    private static String typcode(String spalte) {
        // Besides the server's names, the list holds aliases such as boolean, integer and double
        // precision. Each one gets its own branch, so a type name that reads this way also gets a
        // code.
        var namen = List.of("bit", "boolean", "tinyint", "smallint", "int", "integer", "bigint",
                "real", "float", "double precision", "decimal", "numeric", "money", "smallmoney", "date", "time",
                "datetime", "smalldatetime", "datetime2", "datetimeoffset", "char", "varchar", "nchar", "nvarchar",
                "json", "text", "ntext", "binary", "timestamp", "varbinary", "image", "uniqueidentifier", "xml",
                "sql_variant");
        // LOWER makes the match ignore case. With spalte DATA_TYPE the expression starts CASE
        // LOWER(DATA_TYPE) WHEN 'bit' THEN … and is inlined into the query text.
        var fall = new StringBuilder("CASE LOWER(" + spalte + ")");
        for (var name : namen) {
            // The JDBC code is worked out here in Java by Sqltypen.jdbcTyp and written into the
            // SQL as a number literal, so the server needs no mapping table of its own.
            fall.append(" WHEN '").append(name).append("' THEN ").append(Sqltypen.jdbcTyp(name));
        }
        // Any name not in the list, such as a user-defined type, gets Types.OTHER.
        return fall.append(" ELSE ").append(Types.OTHER).append(" END").toString();
    }

    /** Muster und Namen: null gilt für alle. */
    private static String muster(String wert) {
        // The catalog, schema and name patterns pass through here: "%" makes LIKE match every
        // non-null value, so a null argument puts no limit on that column.
        return wert == null ? "%" : wert;
    }

    /** Schickt eine Kataloganfrage mit ihren Werten als Parameter; die Anweisung schließt mit der Menge. */
    private ResultSet frage(String sql, String... werte) throws SQLException {
        // A prepared statement sends names and patterns as parameters, so a quote in a name cannot
        // change the query. Each ? in sql must have exactly one value in werte, in the same order.
        var anweisung = verbindung.prepareStatement(sql);
        for (int i = 0; i < werte.length; i++) {
            anweisung.setString(i + 1, werte[i]);
        }
        // With closeOnCompletion, closing the returned result set also closes its statement, so
        // callers only have to close the result set.
        anweisung.closeOnCompletion();
        return anweisung.executeQuery();
    }

    /** Eine feste Menge aus dem Speicher; Spalten nach Name und TDS-Typ. */
    private ResultSet fest(String[] namen, int[] typen, List<Object[]> zeilen) throws SQLException {
        // Builds the column descriptions that SQLServerResultSet.fest needs so it can serve rows
        // held in memory as if they came from the server.
        var spalten = new Spalte[namen.length];
        for (int i = 0; i < namen.length; i++) {
            var spalte = new Spalte();
            spalte.name = namen[i];
            spalte.typ = typen[i];
            // NVARCHAR columns get 256, INT 4, SMALLINT 2 and every other type, here BIT, gets 1.
            spalte.laenge = typen[i] == NVARCHAR ? 256 : typen[i] == INT ? 4 : typen[i] == SMALLINT ? 2 : 1;
            spalte.merkmale = 1;
            spalten[i] = spalte;
        }
        // The cast yields the driver's own statement type for SQLServerResultSet.fest. As in
        // frage, closeOnCompletion lets the statement close along with the result set.
        var befehl = (SQLServerStatement) verbindung.createStatement();
        befehl.closeOnCompletion();
        return SQLServerResultSet.fest(befehl, spalten, zeilen);
    }

    /** Eine leere Menge mit Textspalten dieser Namen. */
    private ResultSet leer(String... namen) throws SQLException {
        // Every column is NVARCHAR and there are no rows, so the caller gets the column names JDBC
        // lists for the method and an empty result.
        var typen = new int[namen.length];
        Arrays.fill(typen, NVARCHAR);
        return fest(namen, typen, List.of());
    }

    // ---- Kataloganfragen

    @Override
    public ResultSet getCatalogs() throws SQLException {
        // DISTINCT gives each database once, even though SCHEMATA has one row per schema.
        return frage("SELECT DISTINCT CATALOG_NAME AS TABLE_CAT FROM INFORMATION_SCHEMA.SCHEMATA ORDER BY TABLE_CAT");
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        // Two null arguments become "%" patterns, so every schema of every catalog is listed.
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String katalog, String schemaMuster) throws SQLException {
        // The result columns are named TABLE_SCHEM and TABLE_CATALOG and ordered by catalog, then
        // schema, as JDBC defines getSchemas.
        return frage("SELECT SCHEMA_NAME AS TABLE_SCHEM, CATALOG_NAME AS TABLE_CATALOG FROM INFORMATION_SCHEMA.SCHEMATA"
                + " WHERE CATALOG_NAME LIKE ? AND SCHEMA_NAME LIKE ? ORDER BY TABLE_CATALOG, TABLE_SCHEM",
                muster(katalog), muster(schemaMuster));
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        // Only TABLE and VIEW are offered, the two values that the CASE in getTables can produce
        // from INFORMATION_SCHEMA.TABLES.
        return fest(new String[] {"TABLE_TYPE"}, new int[] {NVARCHAR},
                List.of(new Object[] {"TABLE"}, new Object[] {"VIEW"}));
    }

    @Override
    public ResultSet getTables(String katalog, String schemaMuster, String tabellenMuster, String[] arten)
            throws SQLException {
        // The JDBC type TABLE stands for BASE TABLE in INFORMATION_SCHEMA; no types means all.
        var art = "CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END";
        // The NULL columns are cast to fixed types so the result keeps every column JDBC defines
        // for getTables, with a stable type even though they never carry a value.
        var sql = new StringBuilder("SELECT TABLE_CATALOG AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME, "
                + art + " AS TABLE_TYPE, CAST(NULL AS nvarchar(254)) AS REMARKS, CAST(NULL AS nvarchar(128)) AS TYPE_CAT,"
                + " CAST(NULL AS nvarchar(128)) AS TYPE_SCHEM, CAST(NULL AS nvarchar(128)) AS TYPE_NAME,"
                + " CAST(NULL AS nvarchar(128)) AS SELF_REFERENCING_COL_NAME, CAST(NULL AS nvarchar(128))"
                + " AS REF_GENERATION FROM INFORMATION_SCHEMA.TABLES"
                + " WHERE TABLE_CATALOG LIKE ? AND TABLE_SCHEMA LIKE ? AND TABLE_NAME LIKE ?");
        // The values go in the order of the ? placeholders: catalog, schema and name first, then
        // one value per requested type.
        var werte = new ArrayList<>(List.of(muster(katalog), muster(schemaMuster), muster(tabellenMuster)));
        // A null array adds no filter. The filter uses the same CASE expression as the select
        // list, so a caller asking for "TABLE" matches rows stored as BASE TABLE.
        if (arten != null) {
            sql.append(" AND ").append(art).append(" IN (");
            for (int i = 0; i < arten.length; i++) {
                sql.append(i > 0 ? ", ?" : "?");
                werte.add(arten[i]);
            }
            // For {"TABLE", "VIEW"} this gives IN (?, ?). An empty array gives IN (NULL), which no
            // row satisfies, so that call returns no tables.
            sql.append(arten.length == 0 ? "NULL)" : ")");
        }
        // ORDER BY may use the select-list aliases, so TABLE_TYPE sorts by the mapped value: TABLE
        // before VIEW.
        sql.append(" ORDER BY TABLE_TYPE, TABLE_CAT, TABLE_SCHEM, TABLE_NAME");
        return frage(sql.toString(), werte.toArray(new String[0]));
    }

    @Override
    public ResultSet getColumns(String katalog, String schemaMuster, String tabellenMuster, String spaltenMuster)
            throws SQLException {
        // COLUMN_SIZE uses the first length that is not null: nvarchar(50) gives 50, decimal(10,2)
        // its precision 10, datetime2(7) its fractional precision 7. NULLABLE is 1 for YES and
        // otherwise 0. IS_AUTOINCREMENT is YES only when IS_IDENTITY says YES, and
        // IS_GENERATEDCOLUMN is always NO.
        return frage("SELECT TABLE_CATALOG AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, "
                + typcode("DATA_TYPE") + " AS DATA_TYPE, DATA_TYPE AS TYPE_NAME,"
                + " CAST(COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, DATETIME_PRECISION) AS int) AS COLUMN_SIZE,"
                + " CAST(NULL AS int) AS BUFFER_LENGTH, CAST(NUMERIC_SCALE AS int) AS DECIMAL_DIGITS,"
                + " CAST(NUMERIC_PRECISION_RADIX AS int) AS NUM_PREC_RADIX,"
                + " CASE IS_NULLABLE WHEN 'YES' THEN 1 ELSE 0 END AS NULLABLE, CAST(NULL AS nvarchar(254)) AS REMARKS,"
                + " COLUMN_DEFAULT AS COLUMN_DEF, CAST(NULL AS int) AS SQL_DATA_TYPE, CAST(NULL AS int) AS SQL_DATETIME_SUB,"
                + " CAST(CHARACTER_OCTET_LENGTH AS int) AS CHAR_OCTET_LENGTH, CAST(ORDINAL_POSITION AS int)"
                + " AS ORDINAL_POSITION, IS_NULLABLE, CAST(NULL AS nvarchar(128)) AS SCOPE_CATALOG,"
                + " CAST(NULL AS nvarchar(128)) AS SCOPE_SCHEMA, CAST(NULL AS nvarchar(128)) AS SCOPE_TABLE,"
                + " CAST(NULL AS smallint) AS SOURCE_DATA_TYPE,"
                + " CASE IS_IDENTITY WHEN 'YES' THEN 'YES' ELSE 'NO' END AS IS_AUTOINCREMENT"
                + ", 'NO' AS IS_GENERATEDCOLUMN FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_CATALOG LIKE ? AND TABLE_SCHEMA LIKE ? AND TABLE_NAME LIKE ? AND COLUMN_NAME LIKE ?"
                + " ORDER BY TABLE_CAT, TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION",
                muster(katalog), muster(schemaMuster), muster(tabellenMuster), muster(spaltenMuster));
    }

    /** Die Spalten der Schlüssel einer Art von Einschränkung. */
    private static final String SCHLUESSELSPALTEN = " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc"
            + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.CONSTRAINT_CATALOG = tc.CONSTRAINT_CATALOG"
            + " AND k.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = tc.CONSTRAINT_NAME";

    @Override
    public ResultSet getPrimaryKeys(String katalog, String schema, String tabelle) throws SQLException {
        // Only the catalog and schema pass through muster. The table name is compared with =, so
        // it is taken literally, not as a pattern. KEY_SEQ is the column's position in the key,
        // cast to smallint.
        return frage("SELECT k.TABLE_CATALOG AS TABLE_CAT, k.TABLE_SCHEMA AS TABLE_SCHEM, k.TABLE_NAME, k.COLUMN_NAME,"
                + " CAST(k.ORDINAL_POSITION AS smallint) AS KEY_SEQ, k.CONSTRAINT_NAME AS PK_NAME" + SCHLUESSELSPALTEN
                + " WHERE tc.CONSTRAINT_TYPE = 'PRIMARY KEY' AND k.TABLE_CATALOG LIKE ? AND k.TABLE_SCHEMA LIKE ?"
                + " AND k.TABLE_NAME = ? ORDER BY COLUMN_NAME", muster(katalog), muster(schema), tabelle);
    }

    /**
     * NON_UNIQUE is the inverse of IS_UNIQUE. When eindeutig is true an extra filter keeps only
     * unique indexes. TYPE is always tableIndexOther, ASC_OR_DESC is always 'A', and CARDINALITY
     * and PAGES stay null; ungefaehr does not change the query.
     */
    @Override
    public ResultSet getIndexInfo(String katalog, String schema, String tabelle, boolean eindeutig, boolean ungefaehr)
            throws SQLException {
        // INFORMATION_SCHEMA.INDEX_COLUMNS lists the columns of every index and whether it is unique.
        return frage("SELECT ic.TABLE_CATALOG AS TABLE_CAT, ic.TABLE_SCHEMA AS TABLE_SCHEM, ic.TABLE_NAME,"
                + " CAST(CASE WHEN ic.IS_UNIQUE = 1 THEN 0 ELSE 1 END AS bit) AS NON_UNIQUE,"
                + " ic.TABLE_CATALOG AS INDEX_QUALIFIER, ic.INDEX_NAME,"
                + " CAST(" + tableIndexOther + " AS smallint) AS TYPE, CAST(ic.ORDINAL_POSITION AS smallint)"
                + " AS ORDINAL_POSITION, ic.COLUMN_NAME, 'A' AS ASC_OR_DESC, CAST(NULL AS bigint) AS CARDINALITY,"
                + " CAST(NULL AS bigint) AS PAGES, CAST(NULL AS nvarchar(128)) AS FILTER_CONDITION"
                + " FROM INFORMATION_SCHEMA.INDEX_COLUMNS ic WHERE ic.TABLE_CATALOG LIKE ?"
                + " AND ic.TABLE_SCHEMA LIKE ? AND ic.TABLE_NAME = ?" + (eindeutig ? " AND ic.IS_UNIQUE = 1" : "")
                + " ORDER BY NON_UNIQUE, INDEX_NAME, ORDINAL_POSITION",
                muster(katalog), muster(schema), tabelle);
    }

    /** Fremdschlüssel, wahlweise nach der Primär- und der Fremdtabelle gefiltert. */
    private ResultSet schluessel(String[] primaer, String[] fremd, String ordnung) throws SQLException {
        // The %s is filled in once with UPDATE_RULE and once with DELETE_RULE. CASCADE 0, RESTRICT
        // 1, SET NULL 2 and SET DEFAULT 4 are the JDBC importedKey codes, and any other rule, such
        // as NO ACTION, becomes 3.
        var regel = "CAST(CASE rc.%s WHEN 'CASCADE' THEN 0 WHEN 'SET NULL' THEN 2 WHEN 'SET DEFAULT' THEN 4"
                + " WHEN 'RESTRICT' THEN 1 ELSE 3 END AS smallint)";
        // f holds the referencing columns and p the referenced key's columns. Matching
        // p.ORDINAL_POSITION with f.POSITION_IN_UNIQUE_CONSTRAINT pairs each foreign key column
        // with the key column it points to, so a two-column key gives two rows, not four. WHERE 1
        // = 1 lets every filter that follows start with AND.
        var sql = new StringBuilder("SELECT p.TABLE_CATALOG AS PKTABLE_CAT, p.TABLE_SCHEMA AS PKTABLE_SCHEM,"
                + " p.TABLE_NAME AS PKTABLE_NAME, p.COLUMN_NAME AS PKCOLUMN_NAME, f.TABLE_CATALOG AS FKTABLE_CAT,"
                + " f.TABLE_SCHEMA AS FKTABLE_SCHEM, f.TABLE_NAME AS FKTABLE_NAME, f.COLUMN_NAME AS FKCOLUMN_NAME,"
                + " CAST(f.ORDINAL_POSITION AS smallint) AS KEY_SEQ, " + regel.formatted("UPDATE_RULE")
                + " AS UPDATE_RULE, " + regel.formatted("DELETE_RULE") + " AS DELETE_RULE, f.CONSTRAINT_NAME AS FK_NAME,"
                + " rc.UNIQUE_CONSTRAINT_NAME AS PK_NAME, CAST(" + importedKeyNotDeferrable + " AS smallint)"
                + " AS DEFERRABILITY FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE f ON f.CONSTRAINT_CATALOG = rc.CONSTRAINT_CATALOG"
                + " AND f.CONSTRAINT_SCHEMA = rc.CONSTRAINT_SCHEMA AND f.CONSTRAINT_NAME = rc.CONSTRAINT_NAME"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE p ON p.CONSTRAINT_CATALOG = rc.UNIQUE_CONSTRAINT_CATALOG"
                + " AND p.CONSTRAINT_SCHEMA = rc.UNIQUE_CONSTRAINT_SCHEMA AND p.CONSTRAINT_NAME = rc.UNIQUE_CONSTRAINT_NAME"
                + " AND p.ORDINAL_POSITION = f.POSITION_IN_UNIQUE_CONSTRAINT WHERE 1 = 1");
        // The values are added primary side first, then foreign side, the same order in which
        // their placeholders are appended.
        var werte = new ArrayList<String>();
        // Each side is an alias and its catalog, schema and table triple, or null for a side that
        // is not filtered.
        for (var seite : new Object[][] {{"p", primaer}, {"f", fremd}}) {
            // instanceof is false for null, so a side without a triple adds neither placeholders
            // nor values. getImportedKeys therefore filters only f, getExportedKeys only p, and
            // getCrossReference both, with six values.
            if (seite[1] instanceof String[] tabelle) {
                sql.append(" AND %1$s.TABLE_CATALOG LIKE ? AND %1$s.TABLE_SCHEMA LIKE ? AND %1$s.TABLE_NAME = ?"
                        .formatted(seite[0]));
                werte.addAll(List.of(muster(tabelle[0]), muster(tabelle[1]), tabelle[2]));
            }
        }
        // Callers choose the sort order: imported keys by the referenced table, exported and
        // cross-referenced keys by the referencing table, each then by KEY_SEQ.
        return frage(sql.append(" ORDER BY ").append(ordnung).toString(), werte.toArray(new String[0]));
    }

    @Override
    public ResultSet getImportedKeys(String katalog, String schema, String tabelle) throws SQLException {
        // Filters on the referencing side only, so every key the table points from is listed.
        return schluessel(null, new String[] {katalog, schema, tabelle},
                "PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ");
    }

    @Override
    public ResultSet getExportedKeys(String katalog, String schema, String tabelle) throws SQLException {
        // Filters on the referenced side only, so every foreign key that points at this table is
        // listed.
        return schluessel(new String[] {katalog, schema, tabelle}, null,
                "FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");
    }

    @Override
    public ResultSet getCrossReference(String primaerKatalog, String primaerSchema, String primaerTabelle,
            String fremdKatalog, String fremdSchema, String fremdTabelle) throws SQLException {
        // Both sides are filtered, so only keys from the foreign table to the primary table
        // remain.
        return schluessel(new String[] {primaerKatalog, primaerSchema, primaerTabelle},
                new String[] {fremdKatalog, fremdSchema, fremdTabelle}, "FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");
    }

    /** Prozeduren oder Funktionen aus INFORMATION_SCHEMA.ROUTINES. */
    private ResultSet routinen(String art, String katalog, String schemaMuster, String muster, String typ)
            throws SQLException {
        // The prefix turns the columns into PROCEDURE_CAT, PROCEDURE_NAME and so on, or
        // FUNCTION_CAT and so on, as the two JDBC methods name them.
        var kopf = art.equals("PROCEDURE") ? "PROCEDURE" : "FUNCTION";
        // Only the getProcedures layout has the three reserved columns between the name and
        // REMARKS, so they are left out for functions.
        var mitte = art.equals("PROCEDURE")
                ? " CAST(NULL AS int) AS RESERVED1, CAST(NULL AS int) AS RESERVED2, CAST(NULL AS int) AS RESERVED3,"
                : "";
        // art is bound to ROUTINE_TYPE = ?, so one query serves both kinds. typ, the JDBC
        // result-kind constant, goes into the text as a number literal because it is a fixed
        // integer and never user input.
        return frage("SELECT ROUTINE_CATALOG AS " + kopf + "_CAT, ROUTINE_SCHEMA AS " + kopf + "_SCHEM, ROUTINE_NAME AS "
                + kopf + "_NAME," + mitte + " CAST(NULL AS nvarchar(254)) AS REMARKS, CAST(" + typ + " AS smallint) AS "
                + kopf + "_TYPE, SPECIFIC_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = ?"
                + " AND ROUTINE_CATALOG LIKE ? AND ROUTINE_SCHEMA LIKE ? AND ROUTINE_NAME LIKE ?"
                + " ORDER BY " + kopf + "_CAT, " + kopf + "_SCHEM, " + kopf + "_NAME, SPECIFIC_NAME",
                art, muster(katalog), muster(schemaMuster), muster(muster));
    }

    @Override
    public ResultSet getProcedures(String katalog, String schemaMuster, String prozedurMuster) throws SQLException {
        // Every procedure is reported as procedureResultUnknown, since INFORMATION_SCHEMA does not
        // say whether it returns a result.
        return routinen("PROCEDURE", katalog, schemaMuster, prozedurMuster, Integer.toString(procedureResultUnknown));
    }

    @Override
    public ResultSet getFunctions(String katalog, String schemaMuster, String funktionsMuster) throws SQLException {
        // Every function is reported as functionResultUnknown for the same reason.
        return routinen("FUNCTION", katalog, schemaMuster, funktionsMuster, Integer.toString(functionResultUnknown));
    }

    /** Die Parameter von Prozeduren oder Funktionen aus INFORMATION_SCHEMA.PARAMETERS. */
    private ResultSet parameter(String art, String katalog, String schemaMuster, String muster, String spaltenMuster)
            throws SQLException {
        // Same prefix rule as in routinen, giving PROCEDURE_* or FUNCTION_* column names.
        var kopf = art.equals("PROCEDURE") ? "PROCEDURE" : "FUNCTION";
        // Parameter modes: IN 1, INOUT 2, OUT 4 (both for procedures and functions); the function's result is 5.
        var modus = "CAST(CASE WHEN p.ORDINAL_POSITION = 0 THEN 5 WHEN p.PARAMETER_MODE = 'IN' THEN 1"
                + " WHEN p.PARAMETER_MODE = 'INOUT' THEN 2 WHEN p.PARAMETER_MODE = 'OUT' THEN 4 ELSE 0 END AS smallint)";
        // Uses the same rule as COLUMN_SIZE in getColumns and serves as both PRECISION and LENGTH,
        // so a varchar(20) parameter reports 20 for both.
        var groesse = "CAST(COALESCE(p.CHARACTER_MAXIMUM_LENGTH, p.NUMERIC_PRECISION, p.DATETIME_PRECISION) AS int)";
        // PRECISION is quoted because it is a reserved word in T-SQL. The procedure layout gets
        // three extra columns before CHAR_OCTET_LENGTH. IS_NULLABLE is the empty string, which
        // JDBC reads as unknown. A missing parameter name becomes '', so the default pattern "%"
        // still matches rows without a name.
        var sql = "SELECT r.ROUTINE_CATALOG AS " + kopf + "_CAT, r.ROUTINE_SCHEMA AS " + kopf + "_SCHEM, r.ROUTINE_NAME AS "
                + kopf + "_NAME, p.PARAMETER_NAME AS COLUMN_NAME, " + modus + " AS COLUMN_TYPE, " + typcode("p.DATA_TYPE")
                + " AS DATA_TYPE, p.DATA_TYPE AS TYPE_NAME, " + groesse + " AS \"PRECISION\", " + groesse
                + " AS LENGTH, CAST(p.NUMERIC_SCALE AS smallint) AS SCALE,"
                + " CAST(p.NUMERIC_PRECISION_RADIX AS smallint) AS RADIX, CAST(" + procedureNullableUnknown
                + " AS smallint) AS NULLABLE, CAST(NULL AS nvarchar(254)) AS REMARKS,"
                + (art.equals("PROCEDURE") ? " CAST(NULL AS nvarchar(254)) AS COLUMN_DEF, CAST(NULL AS int)"
                        + " AS SQL_DATA_TYPE, CAST(NULL AS int) AS SQL_DATETIME_SUB," : "")
                + " CAST(p.CHARACTER_OCTET_LENGTH AS int) AS CHAR_OCTET_LENGTH, CAST(p.ORDINAL_POSITION AS int)"
                + " AS ORDINAL_POSITION, '' AS IS_NULLABLE, r.SPECIFIC_NAME FROM INFORMATION_SCHEMA.ROUTINES r"
                + " JOIN INFORMATION_SCHEMA.PARAMETERS p ON p.SPECIFIC_CATALOG = r.SPECIFIC_CATALOG"
                + " AND p.SPECIFIC_SCHEMA = r.SPECIFIC_SCHEMA AND p.SPECIFIC_NAME = r.SPECIFIC_NAME"
                + " WHERE r.ROUTINE_TYPE = ? AND r.ROUTINE_CATALOG LIKE ? AND r.ROUTINE_SCHEMA LIKE ?"
                + " AND r.ROUTINE_NAME LIKE ? AND COALESCE(p.PARAMETER_NAME, '') LIKE ?"
                + " ORDER BY " + kopf + "_CAT, " + kopf + "_SCHEM, " + kopf + "_NAME, r.SPECIFIC_NAME, ORDINAL_POSITION";
        // Six values for the six placeholders: the routine type, then the catalog, schema, routine
        // and parameter patterns.
        return frage(sql, art, muster(katalog), muster(schemaMuster), muster(muster), muster(spaltenMuster));
    }

    @Override
    public ResultSet getProcedureColumns(String katalog, String schemaMuster, String prozedurMuster,
            String spaltenMuster) throws SQLException {
        // Reuses the function query with the procedure layout and procedure column names.
        return parameter("PROCEDURE", katalog, schemaMuster, prozedurMuster, spaltenMuster);
    }

    @Override
    public ResultSet getFunctionColumns(String katalog, String schemaMuster, String funktionsMuster,
            String spaltenMuster) throws SQLException {
        return parameter("FUNCTION", katalog, schemaMuster, funktionsMuster, spaltenMuster);
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        // One row per TYPEN entry, in the order of that table.
        var zeilen = new ArrayList<Object[]>();
        for (var t : TYPEN) {
            // Only numbers have a radix and a sign; tinyint and bit are unsigned.
            boolean zahl = t[0].matches("bit|tinyint|smallint|int|bigint|real|float|decimal|numeric|money|smallmoney");
            // UNSIGNED_ATTRIBUTE is true for non-numbers and for bit and tinyint. FIXED_PREC_SCALE
            // is true for money and smallmoney. NUM_PREC_RADIX is 10 only for numbers. For decimal
            // the row reads 38, null, null, "precision,scale", scale 0 to 38, radix 10.
            zeilen.add(new Object[] {t[0], Sqltypen.jdbcTyp(t[0]), Integer.valueOf(t[1]), t[2], t[3], t[4],
                    (short) typeNullable, false, (short) typeSearchable, !zahl || t[0].matches("bit|tinyint"),
                    t[0].endsWith("money"), false, t[0], (short) 0, Short.valueOf(t[5]), null, null, zahl ? 10 : null});
        }
        // The 18 names and the 18 type codes must stay aligned with each other and with the 18
        // values in each row.
        return fest(new String[] {"TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX",
                "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE",
                "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE",
                "SQL_DATETIME_SUB", "NUM_PREC_RADIX"},
                new int[] {NVARCHAR, INT, INT, NVARCHAR, NVARCHAR, NVARCHAR, SMALLINT, BIT, SMALLINT, BIT, BIT, BIT,
                        NVARCHAR, SMALLINT, SMALLINT, INT, INT, INT}, zeilen);
    }

    /**
     * The privilege, UDT and pseudo-column methods do not ask the server; they return a result
     * with JDBC's column names and no rows.
     */
    @Override
    public ResultSet getColumnPrivileges(String katalog, String schema, String tabelle, String spaltenMuster)
            throws SQLException {
        return leer("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE",
                "IS_GRANTABLE");
    }

    @Override
    public ResultSet getTablePrivileges(String katalog, String schemaMuster, String tabellenMuster)
            throws SQLException {
        return leer("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE");
    }

    @Override
    public ResultSet getBestRowIdentifier(String katalog, String schema, String tabelle, int bereich, boolean nullbar)
            throws SQLException {
        // getBestRowIdentifier and getVersionColumns share the same eight columns and both return
        // no rows.
        return leer("SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS",
                "PSEUDO_COLUMN");
    }

    @Override
    public ResultSet getVersionColumns(String katalog, String schema, String tabelle) throws SQLException {
        return leer("SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS",
                "PSEUDO_COLUMN");
    }

    @Override
    public ResultSet getUDTs(String katalog, String schemaMuster, String typMuster, int[] arten) throws SQLException {
        // The pattern and type arguments are ignored; the result always has no rows.
        return leer("TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE", "REMARKS", "BASE_TYPE");
    }

    @Override
    public ResultSet getSuperTypes(String katalog, String schemaMuster, String typMuster) throws SQLException {
        return leer("TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SUPERTYPE_CAT", "SUPERTYPE_SCHEM", "SUPERTYPE_NAME");
    }

    @Override
    public ResultSet getSuperTables(String katalog, String schemaMuster, String tabellenMuster) throws SQLException {
        return leer("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "SUPERTABLE_NAME");
    }

    @Override
    public ResultSet getAttributes(String katalog, String schemaMuster, String typMuster, String attributMuster)
            throws SQLException {
        return leer("TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME", "DATA_TYPE", "ATTR_TYPE_NAME", "ATTR_SIZE",
                "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE",
                "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG",
                "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE");
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        // No client info properties are listed, so the result has only its four column names.
        return leer("NAME", "MAX_LEN", "DEFAULT_VALUE", "DESCRIPTION");
    }

    @Override
    public ResultSet getPseudoColumns(String katalog, String schemaMuster, String tabellenMuster,
            String spaltenMuster) throws SQLException {
        return leer("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE",
                "DECIMAL_DIGITS", "NUM_PREC_RADIX", "COLUMN_USAGE", "REMARKS", "CHAR_OCTET_LENGTH", "IS_NULLABLE");
    }

    // ---- Treiber, Server und Verbindung

    @Override
    public Connection getConnection() {
        return verbindung;
    }

    @Override
    public String getURL() {
        // Rebuilt from the settings; secrets stay out.
        var url = new StringBuilder(Einstellungen.PRAEFIX).append("//")
                .append(einstellungen.text("serverName", "localhost"));
        // A named instance is written as server\instance before the port.
        var instanz = einstellungen.text("instanceName", "");
        if (!instanz.isEmpty()) {
            url.append('\\').append(instanz);
        }
        // Without a portNumber setting, the driver's default port Einstellungen.KSQL_PORT is used.
        url.append(':').append(einstellungen.text("portNumber", Integer.toString(Einstellungen.KSQL_PORT)));
        // Every remaining setting is appended as ;key=value. The server, port and instance are
        // skipped because they are already in the URL, and the password, key store secret and
        // access token are skipped so no secret appears in the result.
        einstellungen.werte.forEach((schluessel, wert) -> {
            if (!List.of("serverName", "portNumber", "instanceName", "password", "keyStoreSecret", "accessToken")
                    .contains(schluessel)) {
                // A value containing a semicolon is put in braces with each } doubled, so a;b}c
                // becomes {a;b}}c} and the URL can still be split at the separators.
                url.append(';').append(schluessel).append('=')
                        .append(wert.contains(";") ? "{" + wert.replace("}", "}}") + "}" : wert);
            }
        });
        return url.toString();
    }

    @Override
    public String getUserName() {
        // Returns the user setting from the URL or properties, or an empty string when none was
        // given.
        return einstellungen.text("user", "");
    }

    @Override
    public String getDatabaseProductName() {
        // isKsql tells which server the connection reached during login, and the product name
        // follows it.
        return verbindung.isKsql() ? "BrivoroSQL" : "SQL Server";
    }

    @Override
    public String getDatabaseProductVersion() {
        // The version string as the server reported it at login.
        return verbindung.getServerVersion();
    }

    /** Ein Teil der Fassung des Servers ({@code 16.00.1000}). */
    private int fassung(int teil) {
        try {
            // For "16.00.1000", teil 0 gives 16 and teil 1 gives 0, because parseInt reads "00" as
            // 0.
            return Integer.parseInt(verbindung.getServerVersion().split("\\.")[teil]);
        } catch (RuntimeException e) {
            // A missing version, a missing part or a part that is not a number all yield 0 instead
            // of an exception.
            return 0;
        }
    }

    @Override
    public int getDatabaseMajorVersion() {
        return fassung(0);
    }

    @Override
    public int getDatabaseMinorVersion() {
        return fassung(1);
    }

    @Override
    public String getDriverName() {
        return "Brivoro KSQL JDBC";
    }

    @Override
    public String getDriverVersion() {
        // Built from the same two constants as the two methods below, so "1.2" pairs with major 1
        // and minor 2.
        return SQLServerDriver.MAJOR + "." + SQLServerDriver.MINOR;
    }

    @Override
    public int getDriverMajorVersion() {
        return SQLServerDriver.MAJOR;
    }

    @Override
    public int getDriverMinorVersion() {
        return SQLServerDriver.MINOR;
    }

    @Override
    public int getJDBCMajorVersion() {
        // Together with the minor version 3, this reports JDBC 4.3.
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() {
        return 3;
    }

    @Override
    public boolean isReadOnly() {
        // Reports the connection's current read-only flag each time it is called.
        return verbindung.isReadOnly();
    }

    @Override
    public int getDefaultTransactionIsolation() {
        // A new connection starts in READ COMMITTED, the server's default level.
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int stufe) {
        // TRANSACTION_NONE and any other value return false. The driver's SNAPSHOT constant counts
        // as supported alongside the four JDBC levels.
        return stufe == Connection.TRANSACTION_READ_UNCOMMITTED || stufe == Connection.TRANSACTION_READ_COMMITTED
                || stufe == Connection.TRANSACTION_REPEATABLE_READ || stufe == Connection.TRANSACTION_SERIALIZABLE
                || stufe == SQLServerConnection.TRANSACTION_SNAPSHOT;
    }

    @Override
    public boolean supportsResultSetType(int art) {
        try {
            // pruefe throws for any combination of cursor type and concurrency it rejects.
            // Read-only concurrency is used so only the type is tested.
            Servercursor.pruefe(art, ResultSet.CONCUR_READ_ONLY);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public boolean supportsResultSetConcurrency(int art, int nebenlaeufigkeit) {
        try {
            Servercursor.pruefe(art, nebenlaeufigkeit);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public boolean supportsResultSetHoldability(int haltbarkeit) {
        // HOLD_CURSORS_OVER_COMMIT is the only holdability accepted, matching
        // getResultSetHoldability.
        return haltbarkeit == ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public int getResultSetHoldability() {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public boolean supportsMultipleOpenResults() {
        // Several result sets can be open at once only on a connection that uses MARS.
        return verbindung.isMars();
    }

    // A scroll-sensitive (keyset or dynamic) cursor sees others' updates and deletes; own changes are seen by all.
    @Override
    public boolean ownUpdatesAreVisible(int art) {
        return art != ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public boolean ownDeletesAreVisible(int art) {
        return art != ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public boolean ownInsertsAreVisible(int art) {
        return art != ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public boolean othersUpdatesAreVisible(int art) {
        // Only keyset (scroll-sensitive) and dynamic cursors see changes made by others;
        // forward-only and insensitive cursors do not.
        return art == ResultSet.TYPE_SCROLL_SENSITIVE || art == SQLServerResultSet.TYPE_SS_SCROLL_DYNAMIC;
    }

    @Override
    public boolean othersDeletesAreVisible(int art) {
        return art == ResultSet.TYPE_SCROLL_SENSITIVE || art == SQLServerResultSet.TYPE_SS_SCROLL_DYNAMIC;
    }

    @Override
    public boolean othersInsertsAreVisible(int art) {
        // A keyset cursor has its key set fixed when it opens, so only a dynamic cursor sees rows
        // others insert later.
        return art == SQLServerResultSet.TYPE_SS_SCROLL_DYNAMIC;
    }

    @Override
    public boolean updatesAreDetected(int art) {
        return false;
    }

    @Override
    public boolean deletesAreDetected(int art) {
        // Only scroll-sensitive result sets report a deleted row through rowDeleted.
        return art == ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    @Override
    public boolean insertsAreDetected(int art) {
        return false;
    }

    @Override
    public RowIdLifetime getRowIdLifetime() {
        // The server has no ROWID type, so getRowId is not supported.
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() {
        return false;
    }

    @Override
    public boolean generatedKeyAlwaysReturned() {
        // Generated keys come back for every statement that asks for them, not only when the
        // statement has a matching form.
        return true;
    }

    @Override
    public boolean supportsGetGeneratedKeys() {
        return true;
    }

    @Override
    public boolean supportsSavepoints() {
        return true;
    }

    @Override
    public boolean supportsBatchUpdates() {
        return true;
    }

    @Override
    public boolean supportsNamedParameters() {
        // Callable statements accept parameters by name as well as by position.
        return true;
    }

    @Override
    public boolean supportsMultipleResultSets() {
        return true;
    }

    @Override
    public boolean supportsTransactions() {
        return true;
    }

    @Override
    public boolean supportsStoredProcedures() {
        return true;
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() {
        return true;
    }

    @Override
    public boolean supportsStatementPooling() {
        // Statements are not pooled or reused between prepareStatement calls.
        return false;
    }

    @Override
    public int getSQLStateType() {
        // SQLStates follow the SQL standard (sqlStateSQL), not X/Open.
        return sqlStateSQL;
    }

    @Override
    public boolean locatorsUpdateCopy() {
        // Under JDBC this means changes made through a LOB locator go to a copy, not straight into
        // the database.
        return true;
    }

    // ---- SQL-Dialekt

    @Override
    public String getIdentifierQuoteString() {
        // Double quotes delimit identifiers, as in "Order Details".
        return "\"";
    }

    @Override
    public String getSQLKeywords() {
        // A comma-separated list of the server's keywords that are not SQL:2003 keywords, as JDBC
        // asks for.
        return "BACKUP,BREAK,BROWSE,BULK,CHECKPOINT,CLUSTERED,COMPUTE,CONTAINSTABLE,DATABASE,DBCC,DENY,DISK,"
                + "DISTRIBUTED,DUMP,ERRLVL,EXIT,FILE,FILLFACTOR,FREETEXT,FREETEXTTABLE,HOLDLOCK,IDENTITY_INSERT,"
                + "IDENTITYCOL,KILL,LINENO,LOAD,NOCHECK,NONCLUSTERED,OFFSETS,OPENDATASOURCE,OPENQUERY,OPENROWSET,"
                + "OPENXML,PERCENT,PIVOT,PLAN,PRINT,PROC,RAISERROR,READTEXT,RECONFIGURE,REPLICATION,RESTORE,REVERT,"
                + "ROWCOUNT,ROWGUIDCOL,RULE,SAVE,SETUSER,SHUTDOWN,STATISTICS,TEXTSIZE,TOP,TRAN,TRUNCATE,TSEQUAL,"
                + "UNPIVOT,UPDATETEXT,USE,WAITFOR,WRITETEXT";
    }

    @Override
    public String getNumericFunctions() {
        return "ABS,ACOS,ASIN,ATAN,ATN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,PI,POWER,RADIANS,RAND,ROUND,SIGN,"
                + "SIN,SQRT,SQUARE,TAN";
    }

    @Override
    public String getStringFunctions() {
        return "ASCII,CHAR,CHARINDEX,CONCAT,DIFFERENCE,LEFT,LEN,LOWER,LTRIM,NCHAR,PATINDEX,REPLACE,REPLICATE,REVERSE,"
                + "RIGHT,RTRIM,SOUNDEX,SPACE,STR,STUFF,SUBSTRING,UPPER";
    }

    @Override
    public String getSystemFunctions() {
        // These and the function lists above name the JDBC escape functions that can be written
        // inside {fn …}.
        return "DATABASE,IFNULL,USER";
    }

    @Override
    public String getTimeDateFunctions() {
        return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,"
                + "TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
    }

    @Override
    public String getSearchStringEscape() {
        return "\\";
    }

    @Override
    public String getExtraNameCharacters() {
        // Characters allowed in unquoted names besides letters, digits and underscore.
        return "$#@";
    }

    @Override
    public String getSchemaTerm() {
        return "schema";
    }

    @Override
    public String getProcedureTerm() {
        return "stored procedure";
    }

    @Override
    public String getCatalogTerm() {
        return "database";
    }

    @Override
    public boolean isCatalogAtStart() {
        // With the "." separator, fully qualified names read catalog.schema.table.
        return true;
    }

    @Override
    public String getCatalogSeparator() {
        return ".";
    }

    // Identifiers are kept as written and compared without regard to case, quoted or not.
    @Override
    public boolean supportsMixedCaseIdentifiers() {
        return false;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() {
        return false;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() {
        return false;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() {
        return true;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() {
        return false;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() {
        return false;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() {
        return false;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() {
        return true;
    }

    @Override
    public boolean allProceduresAreCallable() {
        return true;
    }

    @Override
    public boolean allTablesAreSelectable() {
        return true;
    }

    @Override
    public boolean nullsAreSortedHigh() {
        return false;
    }

    @Override
    public boolean nullsAreSortedLow() {
        // NULL counts as lower than any value, so it comes first in ascending order and last in
        // descending order.
        return true;
    }

    @Override
    public boolean nullsAreSortedAtStart() {
        return false;
    }

    @Override
    public boolean nullsAreSortedAtEnd() {
        return false;
    }

    @Override
    public boolean usesLocalFiles() {
        return false;
    }

    @Override
    public boolean usesLocalFilePerTable() {
        return false;
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() {
        return true;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() {
        return true;
    }

    @Override
    public boolean supportsColumnAliasing() {
        return true;
    }

    @Override
    public boolean nullPlusNonNullIsNull() {
        // Adding, concatenating or comparing NULL with a non-null value gives NULL.
        return true;
    }

    @Override
    public boolean supportsConvert() {
        return true;
    }

    @Override
    public boolean supportsConvert(int von, int nach) {
        // Claims every conversion pair is supported, whatever the two type codes are.
        return true;
    }

    @Override
    public boolean supportsTableCorrelationNames() {
        return true;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() {
        return false;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() {
        return true;
    }

    @Override
    public boolean supportsOrderByUnrelated() {
        return true;
    }

    @Override
    public boolean supportsGroupBy() {
        return true;
    }

    @Override
    public boolean supportsGroupByUnrelated() {
        return true;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() {
        return true;
    }

    @Override
    public boolean supportsLikeEscapeClause() {
        return true;
    }

    @Override
    public boolean supportsMultipleTransactions() {
        return true;
    }

    @Override
    public boolean supportsNonNullableColumns() {
        return true;
    }

    @Override
    public boolean supportsMinimumSQLGrammar() {
        return true;
    }

    @Override
    public boolean supportsCoreSQLGrammar() {
        return true;
    }

    @Override
    public boolean supportsExtendedSQLGrammar() {
        return false;
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() {
        return true;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() {
        return false;
    }

    @Override
    public boolean supportsANSI92FullSQL() {
        return false;
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() {
        return true;
    }

    @Override
    public boolean supportsOuterJoins() {
        return true;
    }

    @Override
    public boolean supportsFullOuterJoins() {
        return true;
    }

    @Override
    public boolean supportsLimitedOuterJoins() {
        return true;
    }

    @Override
    public boolean supportsSchemasInDataManipulation() {
        return true;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() {
        return true;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() {
        return true;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() {
        return true;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() {
        return true;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() {
        return true;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() {
        return true;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() {
        return true;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() {
        return true;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() {
        return true;
    }

    @Override
    public boolean supportsPositionedDelete() {
        return false;
    }

    @Override
    public boolean supportsPositionedUpdate() {
        return false;
    }

    @Override
    public boolean supportsSelectForUpdate() {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInComparisons() {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInExists() {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInIns() {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() {
        return true;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() {
        return true;
    }

    @Override
    public boolean supportsUnion() {
        return true;
    }

    @Override
    public boolean supportsUnionAll() {
        return true;
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() {
        // Cursors are not kept open across commit or rollback, while statements are.
        return false;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() {
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() {
        return true;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() {
        return true;
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() {
        return true;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() {
        return false;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() {
        return false;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() {
        return false;
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() {
        return false;
    }

    @Override
    public boolean supportsRefCursors() {
        return false;
    }

    @Override
    public boolean supportsSharding() {
        return false;
    }

    // ---- Grenzen (0: keine oder unbekannt)

    @Override
    public int getMaxBinaryLiteralLength() {
        // 0 here and in the other limits means no limit or an unknown one.
        return 0;
    }

    @Override
    public int getMaxCharLiteralLength() {
        return 0;
    }

    @Override
    public int getMaxColumnNameLength() {
        return 128;
    }

    @Override
    public int getMaxColumnsInGroupBy() {
        return 0;
    }

    @Override
    public int getMaxColumnsInIndex() {
        return 16;
    }

    @Override
    public int getMaxColumnsInOrderBy() {
        return 0;
    }

    @Override
    public int getMaxColumnsInSelect() {
        return 4096;
    }

    @Override
    public int getMaxColumnsInTable() {
        return 1024;
    }

    @Override
    public int getMaxConnections() {
        return 0;
    }

    @Override
    public int getMaxCursorNameLength() {
        return 0;
    }

    @Override
    public int getMaxIndexLength() {
        // JDBC counts this limit in bytes, covering all columns of an index key together.
        return 900;
    }

    @Override
    public int getMaxSchemaNameLength() {
        return 128;
    }

    @Override
    public int getMaxProcedureNameLength() {
        return 128;
    }

    @Override
    public int getMaxCatalogNameLength() {
        return 128;
    }

    @Override
    public int getMaxRowSize() {
        // The largest row in bytes. doesMaxRowSizeIncludeBlobs returns false, so LOB data does not
        // count toward it.
        return 8060;
    }

    @Override
    public int getMaxStatementLength() {
        return 0;
    }

    @Override
    public int getMaxStatements() {
        return 0;
    }

    @Override
    public int getMaxTableNameLength() {
        return 128;
    }

    @Override
    public int getMaxTablesInSelect() {
        return 256;
    }

    @Override
    public int getMaxUserNameLength() {
        return 128;
    }

    @Override
    public <T> T unwrap(Class<T> klasse) throws SQLException {
        // Only this object can be unwrapped: any class or interface it implements, such as
        // DatabaseMetaData, works, and anything else throws.
        if (klasse.isInstance(this)) {
            return klasse.cast(this);
        }
        throw new SQLException("Keine Umhüllung von " + klasse.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> klasse) {
        // Gives true for exactly the classes unwrap accepts, so the two methods always agree.
        return klasse.isInstance(this);
    }
}
