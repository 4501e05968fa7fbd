/*
 * Holds one XML value as a string and exposes it through the JDBC SQLXML views: string, character
 * stream, byte stream, and four kinds of Source and Result. A value from lesbar can be read
 * through exactly one view, and a value from schreibbar can be written through exactly one,
 * because lies and schreibe each clear their flag on first use. Setters that buffer (schreiber,
 * bytes, dom) hold their output until textZumSenden folds it into text through
 * uebernimmGeschriebenes. free drops the value and every buffer, after which each access fails
 * with HY010.
 */
package org.brivoro.ksql.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Ein XML-Wert der Datenbank.
 * 
 * Ein gelesener Wert darf einmal gelesen, ein neuer Wert einmal geschrieben
 * werden. Der Binärstrom liefert UTF-16LE mit Byte-Order-Marke. Das Lesen als
 * DOM und StAX lässt keine DTD zu; der Transformator greift auf keine externen
 * DTDs und Stylesheets zu.
 */
public final class KsqlSQLXML implements SQLXML {

    /** Der vollständige Wert, leer vor dem Schreiben. */
    private String text;

    /** Darf noch gelesen werden. */
    private boolean lesbar;

    /** Darf noch geschrieben werden. */
    private boolean schreibbar;

    /** Freigegeben. */
    private boolean frei;

    /**
     * At most one of these buffers is ever set, since schreibe lets only one setter run.
     * uebernimmGeschriebenes copies whichever one is set and then clears it.
     */
    private StringWriter schreiber;
    private ByteArrayOutputStream bytes;
    private DOMResult dom;

    /**
     * Instances come only from lesbar or schreibbar, so exactly one of the two flags starts true.
     */
    private KsqlSQLXML() {
    }

    /** Baut eine Sicht auf einen gelesenen, unveränderlichen Wert. */
    static KsqlSQLXML lesbar(String text) {
        KsqlSQLXML x = new KsqlSQLXML();
        x.text = text;
        // The value is kept as given; this view starts readable once and is never writable.
        x.lesbar = true;
        return x;
    }

    /** Baut einen beschreibbaren, noch leeren Wert. */
    static KsqlSQLXML schreibbar() {
        KsqlSQLXML x = new KsqlSQLXML();
        // text stays null here, so textZumSenden fails until a setter or a filled buffer has
        // supplied content.
        x.schreibbar = true;
        return x;
    }

    /** Der Wert als Text für den Versand. */
    String textZumSenden() throws SQLException {
        // Checked before the buffers are touched, so a freed object reports that it was freed
        // rather than that it has no value.
        if (frei) {
            throw new SQLServerException("Das SQLXML-Objekt ist freigegeben",
                    "HY010", 0, null);
        }
        // Buffered output must be folded in before the null check: after setCharacterStream, text
        // is still null until this call copies the writer.
        uebernimmGeschriebenes();
        // Reached when nothing was ever written, or when setString(null) was called.
        if (text == null) {
            throw new SQLServerException("Das SQLXML-Objekt enthält keinen Wert",
                    "HY010", 0, null);
        }
        return text;
    }

    /** Übernimmt geschriebenes XML in den Text. */
    private void uebernimmGeschriebenes() throws SQLException {
        // Each buffer is nulled after copying, so a second textZumSenden returns the same text
        // without converting again.
        if (schreiber != null) {
            text = schreiber.toString();
            schreiber = null;
        } else if (bytes != null) {
            // Bytes are decoded first, then any encoding declaration is stripped. For example,
            // ISO-8859-1 bytes of <?xml version='1.0' encoding='ISO-8859-1'?><a/> become the
            // string <?xml version='1.0'?><a/>.
            text = ohneKodierung(dekodiere(bytes.toByteArray()));
            bytes = null;
        } else if (dom != null) {
            // The DOM that the caller's transformer filled is serialised here by alsText, without
            // an XML declaration.
            text = alsText(new DOMSource(dom.getNode()));
            dom = null;
        }
    }

    /**
     * Guard shared by all getters. It clears lesbar before returning, so a second getter fails
     * with HY010 even if the first stream was never consumed. Every getter fails on a writable
     * value, because lesbar was never set there.
     */
    private void lies() throws SQLException {
        if (frei) {
            throw new SQLServerException("Das SQLXML-Objekt ist freigegeben",
                    "HY010", 0, null);
        }
        if (!lesbar) {
            throw new SQLServerException("Das SQLXML-Objekt ist nicht lesbar"
                    + " (schon gelesen oder nur zum Schreiben)", "HY010", 0, null);
        }
        lesbar = false;
    }

    /**
     * Guard shared by all setters. A second setter fails even if the first buffer stayed empty. On
     * a value read from the database, schreibbar was never set.
     */
    private void schreibe() throws SQLException {
        if (frei) {
            throw new SQLServerException("Das SQLXML-Objekt ist freigegeben",
                    "HY010", 0, null);
        }
        if (!schreibbar) {
            throw new SQLServerException("Das SQLXML-Objekt ist nicht schreibbar"
                    + " (schon geschrieben oder aus der Datenbank)", "HY010",
                    0, null);
        }
        schreibbar = false;
    }

    @Override
    public void free() {
        // After this, both guards and textZumSenden fail; calling free twice changes nothing
        // further.
        frei = true;
        text = null;
        schreiber = null;
        bytes = null;
        dom = null;
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        lies();
        // The text is encoded as UTF-16LE with FF FE in front. For example, text <a/> gives 2 + 4
        // × 2 = 10 bytes.
        byte[] d = text.getBytes(StandardCharsets.UTF_16LE);
        byte[] mitBom = new byte[d.length + 2];
        mitBom[0] = (byte) 0xFF;
        mitBom[1] = (byte) 0xFE;
        System.arraycopy(d, 0, mitBom, 2, d.length);
        return new ByteArrayInputStream(mitBom);
    }

    /** Streicht eine eigene Kodierungserklärung; der Wert ist immer Text. */
    static String ohneKodierung(String s) {
        // Only a declaration at the very start is touched; if there is no closing ?>, the string
        // is returned unchanged.
        if (!s.startsWith("<?xml")) {
            return s;
        }
        int e = s.indexOf("?>");
        if (e < 0) {
            return s;
        }
        // Only the first encoding attribute before ?> is removed, together with its leading
        // whitespace. For example, <?xml version="1.0" encoding="UTF-8"?> becomes <?xml
        // version="1.0"?>.
        String kopf = s.substring(0, e).replaceFirst(
                "\\s+encoding\\s*=\\s*[\"'][^\"']*[\"']", "");
        return kopf + s.substring(e);
    }

    /** Eine kodierte Byte-Folge als Text; ohne Kennung gilt UTF-8. */
    static String dekodiere(byte[] b) {
        // Byte order marks are checked first and left out of the result: FF FE selects UTF-16LE,
        // FE FF selects UTF-16BE, and EF BB BF selects UTF-8.
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
        }
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        }
        if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB
                && (b[2] & 0xFF) == 0xBF) {
            return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
        }
        // Without a mark, at most the first 200 bytes are read as ISO-8859-1, which maps each byte
        // to one char. This lets an ASCII encoding declaration be matched whatever the real
        // encoding is.
        String kopf = new String(b, 0, Math.min(b.length, 200),
                StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile(
                "^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']")
                .matcher(kopf);
        if (m.find()) {
            try {
                // The whole array is decoded with the declared charset, including the declaration
                // itself.
                return new String(b, Charset.forName(m.group(1)));
            } catch (IllegalArgumentException unbekannt) {
                // unbekannte Kodierung: es gilt UTF-8
            }
        }
        // Also reached when the declaration is missing, names a charset outside the allowed
        // letters, or names one that forName rejects as illegal or unsupported.
        return new String(b, StandardCharsets.UTF_8);
    }

    @Override
    public OutputStream setBinaryStream() throws SQLException {
        // The caller's bytes stay in memory until textZumSenden decodes them with dekodiere.
        schreibe();
        bytes = new ByteArrayOutputStream();
        return bytes;
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        lies();
        return new StringReader(text);
    }

    @Override
    public Writer setCharacterStream() throws SQLException {
        schreibe();
        schreiber = new StringWriter();
        return schreiber;
    }

    @Override
    public String getString() throws SQLException {
        lies();
        return text;
    }

    @Override
    public void setString(String wert) throws SQLException {
        // null is accepted here; textZumSenden then reports that there is no value.
        schreibe();
        text = wert;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Source> T getSource(Class<T> klasse) throws SQLException {
        lies();
        try {
            // A null class selects StreamSource.
            if (klasse == null || klasse == StreamSource.class) {
                return (T) new StreamSource(new StringReader(text));
            }
            if (klasse == DOMSource.class) {
                // The parser is namespace-aware and refuses any DOCTYPE, so no DTD or entity
                // declaration is ever processed.
                DocumentBuilderFactory fabrik = DocumentBuilderFactory.newInstance();
                fabrik.setNamespaceAware(true);
                fabrik.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                fabrik.setExpandEntityReferences(false);
                DocumentBuilder erzeuger = fabrik.newDocumentBuilder();
                // Fatal parse errors are rethrown so that parse fails and the catch below reports
                // SQLState 22000.
                erzeuger.setErrorHandler(new DefaultHandler() {
                    @Override
                    public void fatalError(SAXParseException fehler)
                            throws SAXException {
                        throw fehler;
                    }
                });
                return (T) new DOMSource(erzeuger.parse(
                        new InputSource(new StringReader(text))));
            }
            if (klasse == SAXSource.class) {
                // The SAXSource carries no XMLReader, so whoever consumes it supplies the parser.
                return (T) new SAXSource(new InputSource(new StringReader(text)));
            }
            if (klasse == StAXSource.class) {
                // The reader is created right away with DTD support and external entities turned
                // off, so a malformed start or a failing factory also ends in 22000.
                XMLInputFactory fabrik = XMLInputFactory.newFactory();
                fabrik.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                fabrik.setProperty(
                        XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
                        false);
                return (T) new StAXSource(
                        fabrik.createXMLStreamReader(new StringReader(text)));
            }
        } catch (Exception e) {
            // Every parser or configuration failure becomes 22000, with the cause kept. lies has
            // already run, so a failed getSource still uses up the single read.
            throw new SQLServerException("Das XML lässt sich nicht lesen: "
                    + e.getMessage(), "22000", 0, e);
        }
        // Reached only for Source classes other than the four handled, also after the read is used
        // up.
        throw new SQLFeatureNotSupportedException("Quelle " + klasse.getName()
                + " gibt es nicht");
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Result> T setResult(Class<T> klasse) throws SQLException {
        // schreibe runs before the class check, so even an unsupported class uses up the single
        // write.
        schreibe();
        try {
            if (klasse == null || klasse == StreamResult.class) {
                // StreamResult output is bytes, so it is decoded through dekodiere just like
                // setBinaryStream.
                bytes = new ByteArrayOutputStream();
                return (T) new StreamResult(bytes);
            }
            if (klasse == DOMResult.class) {
                // The caller fills this node; it is serialised only when textZumSenden runs.
                dom = new DOMResult();
                return (T) dom;
            }
            if (klasse == SAXResult.class) {
                // newTransformerHandler without a stylesheet passes the caller's SAX events
                // unchanged into text in schreiber.
                TransformerHandler verteiler = ((SAXTransformerFactory)
                        transformatorFabrik()).newTransformerHandler();
                schreiber = new StringWriter();
                verteiler.setResult(new StreamResult(schreiber));
                return (T) new SAXResult(verteiler);
            }
            if (klasse == StAXResult.class) {
                schreiber = new StringWriter();
                // Whatever the StAX writer has emitted into schreiber by the time textZumSenden
                // runs becomes the value.
                return (T) new StAXResult(XMLOutputFactory
                        .newFactory().createXMLStreamWriter(schreiber));
            }
        } catch (TransformerException | XMLStreamException e) {
            throw new SQLServerException("Das XML lässt sich nicht schreiben: "
                    + e.getMessage(), "22000", 0, e);
        }
        throw new SQLFeatureNotSupportedException("Ziel " + klasse.getName()
                + " gibt es nicht");
    }

    /** Transformator ohne Zugriff auf externe DTDs und Stylesheets. */
    private static TransformerFactory transformatorFabrik() {
        // An empty string allows no protocol at all, so neither a DTD nor a stylesheet can be
        // fetched from outside.
        TransformerFactory fabrik = TransformerFactory.newInstance();
        fabrik.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
        fabrik.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return fabrik;
    }

    /** Schreibt eine XML-Quelle ohne XML-Deklaration in Text. */
    private static String alsText(Source quelle) throws SQLException {
        try {
            // A transformer without a stylesheet copies the source as it is. The declaration is
            // omitted because the result is kept as a string, where a declared encoding would no
            // longer apply.
            Transformer umwandler = transformatorFabrik().newTransformer();
            umwandler.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter ziel = new StringWriter();
            umwandler.transform(quelle, new StreamResult(ziel));
            return ziel.toString();
        } catch (TransformerException e) {
            throw new SQLServerException("Das XML lässt sich nicht schreiben: "
                    + e.getMessage(), "22000", 0, e);
        }
    }
}
