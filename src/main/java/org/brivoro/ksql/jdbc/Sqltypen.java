package org.brivoro.ksql.jdbc;

import java.sql.Types;
import java.util.Locale;

/** Abbildung der T-SQL-Typnamen auf JDBC-Typcodes. */
final class Sqltypen
{
    private Sqltypen()
    {
    }

    /** Ein T-SQL-Typname (optional mit Längenangabe) -> JDBC-Code; unbekannt -> OTHER. */
    static int jdbcTyp(String name)
    {
        String basis = name.toLowerCase(Locale.ROOT);
        int klammer = basis.indexOf('(');
        // A length suffix is cut off, e.g. "VARCHAR (20)" becomes "varchar"; without '(' the name
        // is not trimmed. A suffix that does not end the name ("nvarchar(20) ARRAY") stays, so the
        // composite type is read as a whole below.
        if(klammer >= 0 && basis.endsWith(")"))
            basis = basis.substring(0, klammer).trim();
        switch(basis)
        {
            case "bit", "bool": return Types.BIT;
            case "boolean": return Types.BOOLEAN;
            case "tinyint": return Types.TINYINT;
            case "smallint": return Types.SMALLINT;
            case "int", "integer": return Types.INTEGER;
            case "bigint": return Types.BIGINT;
            case "real": return Types.REAL;
            case "float", "double", "double precision": return Types.DOUBLE;
            case "decimal", "dec": return Types.DECIMAL;
            case "numeric": return Types.NUMERIC;
            case "money": return -148; // herstellerspezifisch
            case "smallmoney": return -146; // herstellerspezifisch
            case "date": return Types.DATE;
            case "time": return Types.TIME;
            case "datetime": return -151; // herstellerspezifisch
            case "smalldatetime": return -150; // herstellerspezifisch
            case "datetime2": return Types.TIMESTAMP;
            case "datetimeoffset": return -155; // herstellerspezifisch
            case "char": return Types.CHAR;
            case "varchar": return Types.VARCHAR;
            case "nchar": return Types.NCHAR;
            case "nvarchar", "json": return Types.NVARCHAR;
            case "text": return Types.LONGVARCHAR;
            case "ntext": return Types.LONGNVARCHAR;
            // In T-SQL, timestamp is the row-version type, which is why it maps to binary.
            case "binary", "timestamp": return Types.BINARY;
            case "varbinary": return Types.VARBINARY;
            case "image": return Types.LONGVARBINARY;
            case "uniqueidentifier": return Types.CHAR;
            case "xml": return Types.SQLXML;
            case "sql_variant": return -156; // herstellerspezifisch
            default:
            {
                // zusammengesetzte Typen: Typname als Typangabe lesen.
                Typangabe rohtyp = Typangabe.lies(name);
                // Only these kinds are passed on; they are handled directly by the Typangabe
                // switch, so the two overloads never recurse back and forth. A null or any other
                // kind gives OTHER.
                if(rohtyp != null && (rohtyp.art == Typangabe.Art.INTERVALL || rohtyp.art == Typangabe.Art.DEZIMALGLEITKOMMA
                        || rohtyp.art == Typangabe.Art.ZEILE || rohtyp.art == Typangabe.Art.FELD
                        || rohtyp.art == Typangabe.Art.MULTIMENGE))
                    return jdbcTyp(rohtyp);
                return Types.OTHER;
            }
        }
    }

    /** JDBC-Code einer Typangabe. */
    static int jdbcTyp(Typangabe rohtyp)
    {
        return switch(rohtyp.art)
        {
            case INTERVALL -> -1001; // herstellerspezifisch
            case DEZIMALGLEITKOMMA -> Types.DECIMAL;
            case ZEILE -> Types.STRUCT;
            case FELD, MULTIMENGE -> Types.ARRAY;
            // A leading n selects the national variant, e.g. "nchar(5)" gives NVARCHAR.
            case TEXT -> rohtyp.text.toLowerCase(Locale.ROOT).startsWith("n") ? Types.NVARCHAR : Types.VARCHAR;
            // Only the first word is looked up, e.g. "double precision" becomes "double" and
            // "int(10)" becomes "int".
            default -> jdbcTyp(rohtyp.text.split("[ (]")[0]);
        };
    }
}
