/*
 * Wraps an OffsetDateTime as an immutable datetimeoffset value, built either from a Timestamp plus
 * a minute offset checked to lie within ±840, or directly from an OffsetDateTime. Getters convert
 * back to a Timestamp and whole minutes. Equality includes the offset, but ordering compares only
 * the instant, so the same instant at two offsets compares as 0 yet is not equal.
 */
package org.brivoro.ksql.sql;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * Ein {@code datetimeoffset}-Wert: ein Zeitpunkt mit Versatz, der Versatz in
 * Minuten.
 */
public final class DateTimeOffset implements Serializable, Comparable<DateTimeOffset> {

    private static final long serialVersionUID = 1L;

    private final OffsetDateTime wert;

    private DateTimeOffset(OffsetDateTime wert) {
        this.wert = wert;
    }

    /** Aus einem Zeitpunkt und dem Versatz in Minuten. */
    public static DateTimeOffset valueOf(Timestamp timestamp, int versatzMinuten) {
        if (versatzMinuten < -840 || versatzMinuten > 840) {
            throw new IllegalArgumentException(
                    "Der Versatz " + versatzMinuten + " liegt nicht zwischen -840 und 840 Minuten");
        }
        // The Timestamp's instant is kept and only the offset changes; for example, 90 minutes
        // becomes a 5400-second offset, +01:30.
        return new DateTimeOffset(timestamp.toInstant()
                .atOffset(ZoneOffset.ofTotalSeconds(versatzMinuten * 60)));
    }

    /** Direkt aus einem {@link OffsetDateTime} — der Minutenversatz ergibt sich. */
    public static DateTimeOffset valueOf(OffsetDateTime offsetDateTime) {
        return new DateTimeOffset(offsetDateTime);
    }

    public Timestamp getTimestamp() {
        return Timestamp.from(wert.toInstant());
    }

    public int getMinutesOffset() {
        // Integer division truncates toward zero, so seconds in a directly supplied offset are
        // dropped; for example, -5430 seconds gives -90.
        return wert.getOffset().getTotalSeconds() / 60;
    }

    public OffsetDateTime getOffsetDateTime() {
        return wert;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateTimeOffset d && d.wert.equals(wert);
    }

    @Override
    public int hashCode() {
        return wert.hashCode();
    }

    @Override
    public int compareTo(DateTimeOffset o) {
        return wert.toInstant().compareTo(o.wert.toInstant());
    }

    @Override
    public String toString() {
        // Nanoseconds are padded to nine digits, then trailing zeros are cut; for example,
        // 120000000 gives ".12".
        String bruchteil = wert.getNano() == 0 ? ""
                : String.format(".%09d", wert.getNano()).replaceAll("0+$", "");
        // The UTC id "Z" is printed as "+00:00".
        return String.format("%04d-%02d-%02d %02d:%02d:%02d%s %s",
                wert.getYear(), wert.getMonthValue(), wert.getDayOfMonth(),
                wert.getHour(), wert.getMinute(), wert.getSecond(), bruchteil,
                wert.getOffset().getId().equals("Z") ? "+00:00" : wert.getOffset().getId());
    }
}
