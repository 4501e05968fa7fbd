package org.brivoro.ksql.jdbc.tds;

/** Fehlgeschlagene Wertumwandlung: Text und Ursache. */
public record Fehlwert(String text, Throwable ursache) {
}
