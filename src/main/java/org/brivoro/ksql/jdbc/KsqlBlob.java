/*
 * Holds binary data in one byte array that setBytes can enlarge and only truncate can shorten.
 * Positions count from 1 as in JDBC, and each method checks them through KsqlClob.anfang, which
 * also accepts length plus 1 as an append position. Range errors come from KsqlClob.ausserhalb
 * with state 22011. Once free has run, each method except free throws the HY010 error through
 * offen.
 */
package org.brivoro.ksql.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * {@code java.sql.Blob} über einem veränderbaren Byte-Feld im Speicher.
 */
final class KsqlBlob implements Blob {

    /**
     * Replaced by a new array when setBytes grows the value or truncate shrinks it; null marks a
     * freed value.
     */
    private byte[] wert;

    KsqlBlob(byte[] wert) {
        this.wert = wert;
    }

    @Override
    public long length() throws SQLException {
        return offen().length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        // Reads past the end are cut short, not rejected: with 5 bytes, pos 4 and length 10 give
        // start 3 and return the last 2 bytes.
        int anfang = KsqlClob.anfang(pos, offen().length, length);
        return Arrays.copyOfRange(wert, anfang, anfang + Math.min(length, wert.length - anfang));
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(offen());
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        int anfang = KsqlClob.anfang(pos, offen().length, length);
        // Unlike getBytes, this overload rejects a length that runs past the end.
        if (length > wert.length - anfang) {
            throw KsqlClob.ausserhalb();
        }
        return new ByteArrayInputStream(wert, anfang, (int) length);
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        // Tests each start offset in turn and returns the hit counted from 1; an empty pattern
        // matches at start itself.
        for (int i = KsqlClob.anfang(start, offen().length, 0); i + pattern.length <= wert.length; i++) {
            if (Arrays.equals(wert, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i + 1;
            }
        }
        return -1;
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        // Reads the whole pattern Blob into an array before searching.
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        int anfang = KsqlClob.anfang(pos, offen().length, len);
        if (offset < 0 || len < 0 || offset + len > bytes.length) {
            throw KsqlClob.ausserhalb();
        }
        // A write that reaches past the end first enlarges the array, so pos may be length plus 1
        // to append.
        if (anfang + len > wert.length) {
            wert = Arrays.copyOf(wert, anfang + len);
        }
        System.arraycopy(bytes, offset, wert, anfang, len);
        return len;
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        offen();
        KsqlBlob blob = this;
        // The start is checked against the length when the stream is opened, not when it is
        // closed.
        int von = KsqlClob.anfang(pos, wert.length, 0);
        // Die geschriebenen Bytes werden erst beim Schliessen übernommen.
        return new ByteArrayOutputStream() {
            @Override
            public void close() {
                try {
                    blob.setBytes(von + 1, toByteArray());
                } catch (SQLException e) {
                    // This close declares no checked exception, so a failure such as a value freed
                    // in the meantime leaves as an unchecked exception.
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    @Override
    public void truncate(long len) throws SQLException {
        if (len < 0 || len > offen().length) {
            throw KsqlClob.ausserhalb();
        }
        // Only shrinks, because a length above the current size was rejected above.
        wert = Arrays.copyOf(wert, (int) len);
    }

    @Override
    public void free() {
        wert = null;
    }

    /**
     * Hands out the stored array itself, not a copy.
     */
    byte[] wert() throws SQLException {
        return offen();
    }

    private byte[] offen() throws SQLException {
        if (wert == null) {
            throw KsqlClob.freigegeben();
        }
        return wert;
    }
}
