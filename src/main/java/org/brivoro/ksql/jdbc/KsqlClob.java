/*
 * Holds character data in a StringBuilder for both the Clob and NClob interfaces; setString can
 * overwrite and extend it, and truncate can shorten it. Positions count from 1 as in JDBC. The
 * static helpers at the end convert and check those positions and build the range and freed
 * errors, and KsqlBlob uses them too. After free the builder is null, and each method that goes
 * through offen throws HY010. The writer and stream setters buffer their text and apply it through
 * setString only when closed.
 */
package org.brivoro.ksql.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLException;

/**
 * {@code java.sql.Clob}/{@code NClob} über einem veränderbaren Text im
 * Speicher.
 */
final class KsqlClob implements NClob {

    /**
     * Null once free has run.
     */
    private StringBuilder wert;

    KsqlClob(String wert) {
        this.wert = new StringBuilder(wert);
    }

    @Override
    public long length() throws SQLException {
        return offen().length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        // As in KsqlBlob.getBytes, a length past the end is cut short: for "abcde", pos 4 and
        // length 10 give "de".
        int anfang = anfang(pos, offen().length(), length);
        return wert.substring(anfang, anfang + Math.min(length, wert.length() - anfang));
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return new StringReader(offen().toString());
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        int anfang = anfang(pos, offen().length(), length);
        // This overload instead rejects a length that runs past the end.
        if (length > wert.length() - anfang) {
            throw ausserhalb();
        }
        return new StringReader(wert.substring(anfang, anfang + (int) length));
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        // Characters outside ASCII become the US-ASCII replacement byte, a question mark.
        return new ByteArrayInputStream(offen().toString()
                .getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public long position(String pattern, long start) throws SQLException {
        // offen runs before wert.length() is read, so a freed value fails with HY010 and not with
        // a NullPointerException; the index of the hit is then shifted to count from 1.
        int treffer = offen().indexOf(pattern, anfang(start, wert.length(), 0));
        return treffer < 0 ? -1 : treffer + 1;
    }

    @Override
    public long position(Clob pattern, long start) throws SQLException {
        return position(pattern.getSubString(1, (int) pattern.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        return setString(pos, str, 0, str.length());
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        int anfang = anfang(pos, offen().length(), len);
        if (offset < 0 || len < 0 || offset + len > str.length()) {
            throw ausserhalb();
        }
        // Overwrites as many characters as remain and appends the rest: "abcde" with pos 4 and
        // "XYZ" gives "abcXYZ".
        wert.replace(anfang, Math.min(anfang + len, wert.length()), str.substring(offset, offset + len));
        return len;
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        var writer = setCharacterStream(pos);
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Keeps only the low 7 bits of each byte, so 0xC3 is written as 0x43, the letter
                // C.
                writer.write(b & 0x7F);
            }

            @Override
            public void close() throws IOException {
                // Closing the writer is the step that applies the buffered text to this value.
                writer.close();
            }
        };
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        offen();
        KsqlClob clob = this;
        // Checked against the length when the writer is opened; on close the text is written from
        // that offset.
        int von = anfang(pos, wert.length(), 0);
        // Der geschriebene Text wird erst beim Schliessen übernommen.
        return new StringWriter() {
            @Override
            public void close() {
                try {
                    clob.setString(von + 1, toString());
                } catch (SQLException e) {
                    // This close declares no checked exception, so an SQLException, for instance
                    // after free, is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    @Override
    public void truncate(long len) throws SQLException {
        if (len < 0 || len > offen().length()) {
            throw ausserhalb();
        }
        // Only shrinks, since longer lengths were rejected above.
        wert.setLength((int) len);
    }

    @Override
    public void free() {
        wert = null;
    }

    private StringBuilder offen() throws SQLException {
        if (wert == null) {
            throw freigegeben();
        }
        return wert;
    }

    /** Anfang in Java-Indizierung aus der JDBC-Position ab 1; prüft Position und Länge. */
    static int anfang(long pos, int size, long count) throws SQLException {
        // pos may be one past the end so that writes can append: with size 5, pos 6 gives index 5
        // and pos 7 fails. count is only checked for being negative, and callers check where it
        // ends.
        if (pos < 1 || pos > size + 1L || count < 0) {
            throw ausserhalb();
        }
        return (int) (pos - 1);
    }

    static SQLException ausserhalb() {
        // SQLState 22011 is the standard substring error; the vendor code is 0.
        return new SQLServerException("Position oder Länge ausserhalb des Werts", "22011", 0, null);
    }

    static SQLException freigegeben() {
        // HY010 is the function sequence error state, raised for any use after free.
        return new SQLServerException("Der Wert ist freigegeben (free)", "HY010", 0, null);
    }
}
