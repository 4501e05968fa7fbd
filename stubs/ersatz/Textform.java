/*
 * Stand-in, not the product: reads the text forms of KSQL array and row values that the driver
 * sends as parameters (../shared/WIRE.md §5) for the stand-in BrivoroSQL server (see Ersatzserver).
 */
package ersatz;

import java.util.ArrayList;
import java.util.List;

/** Liest die Textform von Feldern {@code {…}} und Zeilen {@code (…)}. */
final class Textform {

    private final String text;
    private int pos;

    private Textform(String text) {
        this.text = text;
    }

    /** Ein Feld: Elemente als Texte, NULL als null, verschachtelte Felder als Listen. */
    static List<Object> feld(String text) {
        var leser = new Textform(text.strip());
        return leser.feld();
    }

    /** Eine Zeile: die Texte ihrer Felder, ein leeres Feld als null. */
    static List<String> zeile(String text) {
        var leser = new Textform(text.strip());
        var felder = new ArrayList<String>();
        leser.pos = 1;
        for (;;) {
            boolean gequotet = leser.zeichen() == '"';
            var teil = leser.teil(",)");
            felder.add(teil.isEmpty() && !gequotet ? null : teil);
            if (leser.text.charAt(leser.pos++) == ')') {
                return felder;
            }
        }
    }

    private char zeichen() {
        return text.charAt(pos);
    }

    private List<Object> feld() {
        var elemente = new ArrayList<Object>();
        pos++; // {
        if (zeichen() == '}') {
            pos++;
            return elemente;
        }
        for (;;) {
            if (zeichen() == '{') {
                elemente.add(feld());
            } else {
                boolean gequotet = zeichen() == '"';
                var teil = teil(",}");
                elemente.add(!gequotet && teil.equalsIgnoreCase("NULL") ? null : teil);
            }
            if (text.charAt(pos++) == '}') {
                return elemente;
            }
        }
    }

    /** Ein Teil bis zu einem der Enden: gequotet mit {@code \} und {@code ""}, sonst roh. */
    private String teil(String enden) {
        var teil = new StringBuilder();
        if (zeichen() == '"') {
            for (pos++; ; pos++) {
                char c = zeichen();
                if (c == '\\') {
                    teil.append(text.charAt(++pos));
                } else if (c == '"' && pos + 1 < text.length() && text.charAt(pos + 1) == '"') {
                    teil.append('"');
                    pos++;
                } else if (c == '"') {
                    pos++;
                    return teil.toString();
                } else {
                    teil.append(c);
                }
            }
        }
        while (enden.indexOf(zeichen()) < 0) {
            teil.append(text.charAt(pos++));
        }
        return teil.toString().strip();
    }
}
