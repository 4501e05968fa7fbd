/*
 * Scans SQL text while skipping comments, quoted literals and bracketed identifiers, so that only
 * bare characters are acted on. nativ turns a whole {call}/{? = call} escape into an EXEC
 * statement through aufruf. Otherwise it walks the text, finds each matching closing brace with
 * schliessend, normalises the enclosed content recursively and maps its keyword through escape.
 * platzhalter uses the same skipping to number bare question marks, and klammer quotes an
 * identifier. All methods are static and keep no state between calls.
 */
package org.brivoro.ksql.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reine SQL-Text-Werkzeuge: Scanning (Kommentare, Literale, Klammerbezeichner),
 * Placeholder-Umschreibung, {@code {call/?=call}}-Zerlegung und Normalisierung
 * der ODBC/JDBC-Escapes.
 */
final class Sqltext
{
    private Sqltext()
    {
    }

    /** Zerlegter {@code {call}}-Aufruf; {@code argumente} ist null ohne Argumentklammer. */
    record Aufruf(String name, boolean rueckgabe, List<String> argumente)
    {
    }

    /** Zerlegt {@code {? = call proc(args)}} / {@code {call proc(args)}}; sonst null. */
    static Aufruf aufruf(String text)
    {
        // Outer whitespace is dropped first, so padded input still passes the brace checks below.
        text = text.trim();
        if(!text.startsWith("{") || !text.endsWith("}"))
            return null;
        String inhalt = text.substring(1, text.length() - 1).trim();
        var rueckgabe = false;
        if(inhalt.startsWith("?"))
        {
            String rest = inhalt.substring(1).trim();
            if(!rest.startsWith("="))
                return null;
            inhalt = rest.substring(1).trim();
            rueckgabe = true;
        }
        // The keyword test ignores case and needs whitespace after "call", so "callx" or a bare
        // "call" yields null.
        if(!inhalt.regionMatches(true, 0, "call", 0, 4) || inhalt.length() < 5
                || !Character.isWhitespace(inhalt.charAt(4)))
            return null;
        String rest = inhalt.substring(4).trim();
        int klammerAuf = rest.indexOf('(');
        // Without a parenthesis the rest, e.g. "p" in "{call p}", is the whole name and argumente
        // stays null, which nativ turns into "EXEC p" with no parameter text.
        if(klammerAuf < 0)
            return new Aufruf(rest, rueckgabe, null);
        if(!rest.endsWith(")"))
            return null;
        String name = rest.substring(0, klammerAuf).trim();
        String argText = rest.substring(klammerAuf + 1, rest.length() - 1);
        var argumente = new ArrayList<String>();
        if(!argText.isBlank())
        {
            int tiefe = 0;
            boolean inString = false;
            int start = 0;
            // The loop runs one past the end, where a synthetic comma flushes the last argument
            // through the same branch; e.g. "1, f(2,3), 'a,b'" yields "1", "f(2,3)" and "'a,b'",
            // since commas inside parentheses or quotes do not split.
            for(int pos = 0; pos <= argText.length(); ++pos)
            {
                char zeichen = pos < argText.length() ? argText.charAt(pos) : ',';
                if(inString)
                {
                    // A doubled quote closes and reopens the string in two steps, so '' inside a
                    // literal leaves inString correct.
                    if(zeichen == '\'')
                        inString = false;
                }
                else if(zeichen == '\'')
                    inString = true;
                else if(zeichen == '(')
                    ++tiefe;
                else if(zeichen == ')')
                    --tiefe;
                else if(zeichen == ',' && tiefe == 0)
                {
                    // Math.min guards the synthetic end position, which equals argText.length().
                    argumente.add(argText.substring(start, Math.min(pos, argText.length())).trim());
                    start = pos + 1;
                }
            }
        }
        return new Aufruf(name, rueckgabe, argumente);
    }

    /** Normalisiert ODBC-Escapes zu nativem T-SQL. */
    static String nativ(String sql)
    {
        // Text without any brace is returned unchanged.
        if(sql.indexOf('{') < 0)
            return sql;
        var aufruf = aufruf(sql);
        if(aufruf != null)
        {
            // For example "{? = call p(1, 2)}" becomes "EXEC ? = p 1, 2".
            String params = aufruf.argumente() == null ? "" : " " + String.join(", ", aufruf.argumente());
            return (aufruf.rueckgabe() ? "EXEC ? = " : "EXEC ") + aufruf.name() + params;
        }
        var ausgabe = new StringBuilder(sql.length());
        int pos = 0;
        while(pos < sql.length())
        {
            // Literals, comments and identifiers are copied verbatim, so braces inside them are
            // never treated as escapes.
            int weiter = ueberspringe(sql, pos);
            if(weiter > pos)
            {
                ausgabe.append(sql, pos, weiter);
                pos = weiter;
                continue;
            }
            char zeichen = sql.charAt(pos);
            if(zeichen == '{')
            {
                int ende = schliessend(sql, pos);
                // An unmatched brace makes schliessend return -1, which is not greater than pos,
                // so the brace is copied as an ordinary character.
                if(ende > pos)
                {
                    // The inner content is normalised first, so nested escapes resolve inside out;
                    // e.g. "{fn f({fn g()})}" becomes "f(g())".
                    String inhalt = nativ(sql.substring(pos + 1, ende)).trim();
                    ausgabe.append(escape(inhalt));
                    pos = ende + 1;
                    continue;
                }
            }
            ausgabe.append(zeichen);
            ++pos;
        }
        return ausgabe.toString();
    }

    /**
     * Maps the trimmed content of one brace pair by its lower-case keyword. Date and time literal
     * markers, fn and oj are dropped, escape is written in upper case and call becomes EXEC. Each
     * prefix includes its trailing space, so "d " matches "d '...'" but not "dbo".
     */
    private static String escape(String inhalt)
    {
        String klein = inhalt.toLowerCase(Locale.ROOT);
        for(var praefix : new String[] { "ts ", "d ", "t " })
        {
            if(klein.startsWith(praefix))
                return inhalt.substring(praefix.length()).trim();
        }
        if(klein.startsWith("fn "))
            return inhalt.substring(3).trim();
        if(klein.startsWith("oj "))
            return inhalt.substring(3).trim();
        if(klein.startsWith("escape "))
            return "ESCAPE " + inhalt.substring(7).trim();
        // An embedded call loses its argument parentheses as a whole one does, e.g. "{call p(1, 2)}"
        // gives "EXEC p 1, 2".
        if(klein.startsWith("call "))
        {
            var aufruf = aufruf("{" + inhalt + "}");
            return aufruf == null || aufruf.argumente() == null ? "EXEC " + inhalt.substring(5).trim()
                    : "EXEC " + aufruf.name() + " " + String.join(", ", aufruf.argumente());
        }
        // Content with no known keyword keeps its braces.
        return "{" + inhalt + "}";
    }

    /**
     * Returns the index of the brace that matches the one at offen, counting depth and skipping
     * literals and comments, or -1 if the braces do not balance; e.g. for "{a{b}c}" from 0 the
     * depth goes 1, 2, 1 and reaches 0 at index 6.
     */
    private static int schliessend(String sql, int offen)
    {
        int tiefe = 0;
        int pos = offen;
        while(pos < sql.length())
        {
            int weiter = ueberspringe(sql, pos);
            if(weiter > pos)
            {
                pos = weiter;
                continue;
            }
            char zeichen = sql.charAt(pos);
            if(zeichen == '{')
                ++tiefe;
            else if(zeichen == '}')
            {
                --tiefe;
                if(tiefe == 0)
                    return pos;
            }
            ++pos;
        }
        return -1;
    }

    /**
     * Überspringt einen Kommentar, ein Literal oder einen Bezeichner (inkl. verdoppelter Begrenzer);
     * liefert den Index nach dem Element, sonst {@code pos}.
     */
    static int ueberspringe(String sql, int pos)
    {
        char zeichen = sql.charAt(pos);
        // A '[' directly after a letter, digit, underscore, ')' or ']' is taken as a subscript
        // such as "a[1]" rather than a bracketed identifier, so nothing is skipped.
        if(zeichen == '[' && arrayklammer(sql, pos))
            return pos;
        if(zeichen == '\'' || zeichen == '"' || zeichen == '[')
        {
            char ende = zeichen == '[' ? ']' : zeichen;
            int weiter = pos + 1;
            while(weiter < sql.length())
            {
                if(sql.charAt(weiter) == ende)
                {
                    // A doubled delimiter such as '' or ]] is an escaped character, not the end;
                    // e.g. 'it''s' is skipped as one literal.
                    if(weiter + 1 < sql.length() && sql.charAt(weiter + 1) == ende)
                    {
                        weiter += 2;
                        continue;
                    }
                    return weiter + 1;
                }
                ++weiter;
            }
            // An unterminated literal or identifier runs to the end of the text.
            return sql.length();
        }
        if(zeichen == '-' && pos + 1 < sql.length() && sql.charAt(pos + 1) == '-')
        {
            int nl = sql.indexOf('\n', pos);
            // The skip includes the newline that ends the line comment.
            return nl < 0 ? sql.length() : nl + 1;
        }
        if(zeichen == '/' && pos + 1 < sql.length() && sql.charAt(pos + 1) == '*')
        {
            int tiefe = 0;
            int weiter = pos;
            while(weiter + 1 < sql.length())
            {
                if(sql.charAt(weiter) == '/' && sql.charAt(weiter + 1) == '*')
                {
                    ++tiefe;
                    weiter += 2;
                }
                else if(sql.charAt(weiter) == '*' && sql.charAt(weiter + 1) == '/')
                {
                    weiter += 2;
                    if(--tiefe == 0)
                        return weiter;
                }
                else
                    ++weiter;
            }
            return sql.length();
        }
        return pos;
    }

    private static boolean arrayklammer(String sql, int pos)
    {
        int vor = pos - 1;
        if(vor < 0)
            return false;
        char zeichen = sql.charAt(vor);
        return Character.isLetterOrDigit(zeichen) || zeichen == '_' || zeichen == ')' || zeichen == ']';
    }

    /** Benennt {@code ?} zu {@code @P1}, {@code @P2}, ... um. */
    static String[] platzhalter(String sql)
    {
        var ausgabe = new StringBuilder(sql.length() + 16);
        int anzahl = 0;
        int pos = 0;
        while(pos < sql.length())
        {
            int weiter = ueberspringe(sql, pos);
            if(weiter > pos)
            {
                ausgabe.append(sql, pos, weiter);
                pos = weiter;
                continue;
            }
            char zeichen = sql.charAt(pos);
            if(zeichen == '?')
                ausgabe.append("@P").append(++anzahl);
            else
                ausgabe.append(zeichen);
            ++pos;
        }
        // Returns two elements, the rewritten text and the count as a decimal string; e.g. "a = ?
        // and b = '?'" gives "a = @P1 and b = '?'" and "1".
        return new String[] { ausgabe.toString(), Integer.toString(anzahl) };
    }

    /** Klammert einen Bezeichner in eckige Klammern. */
    static String klammer(String name)
    {
        // A closing bracket inside the name is doubled, e.g. "a]b" becomes "[a]]b]".
        return "[" + name.replace("]", "]]") + "]";
    }
}
