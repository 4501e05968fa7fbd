/*
 * Holds one parameter of a parameterized request and writes it as RPC bytes. setze either hands
 * table values to setzeTabelle or picks a Wertschreiber.Art and converts the value with wandle.
 * The Art comes from the Java type (artVon) or from a JDBC type code (artFuer). genaueLaenge can
 * later narrow default lengths. executesql and prozedur build a whole RPC request and call
 * schreibe for each parameter, which writes it in table, encrypted or plain form. schreibe and
 * deklaration read art, wert, aus, ein and chiffre, so a parameter must be set before it is
 * written or declared.
 */
package org.brivoro.ksql.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.brivoro.ksql.jdbc.tds.Puffer;
import org.brivoro.ksql.jdbc.tds.Spalte;
import org.brivoro.ksql.jdbc.tds.Wertschreiber;
import org.brivoro.ksql.sql.DateTimeOffset;

/**
 * Ein Parameter einer parametrisierten SQL-Anfrage, auch als Tabellenwert oder verschlüsselt.
 */
final class Parameter {

	/**
	 * name may be null, in which case schreibe writes an empty name; art is the wire type and wert
	 * the converted value or a Tabellenwert.
	 */
	String name; Wertschreiber.Art art; Object wert;
	/**
	 * Only a successful setze or setzeTabelle sets this; when conversion throws, it keeps its old
	 * value.
	 */
	boolean gesetzt; // setzeTabelle(), setze()
	/**
	 * Output flag: it sets status bit 1 in schreibe, appends OUTPUT in the declaration and forces
	 * varbinary(max) for encrypted values.
	 */
	boolean aus;
	boolean ein = true;//false: statt des Werts wird NULL gesendet

	int ausTyp = Types.OTHER; int ausSkala = -1;
	Object ausWert;

	/**
	 * A non-null chiffre switches schreibe to the encrypted form and sets status bit 8; chiffrat
	 * is the ciphertext sent instead of wert.
	 */
	Spalte.Chiffre chiffre; byte[] chiffrat;

	Parameter(String name) {
		this.name = name;
	}

	/** Richtet diesen Parameter als Tabellen-Parameter ein. */
	void setzeTabelle(Tabellenwert wert) {
		// Table parameters get nvarchar(max) as base with the table's declaration attached, so the
		// declaration text comes from the table type.
		this.art = Wertschreiber.Art.von("nvarchar", -1, 0, 0).als(wert.deklaration());
		this.wert = wert;
		gesetzt = true;
	}

	/** Richtet diesen Parameter mit einem Wert passender Herkunft ein. */
	void setze(Object objekt, int typ, Integer laenge, Integer skala, boolean unicode) throws SQLException {
		try {
			// A Character becomes a one-character String so that type inference and conversion
			// treat it as text.
			if (objekt instanceof Character zeichen)
				objekt = zeichen.toString();
			Object sendewert = objekt;
			//Tabellen-Parameter
			if (sendewert instanceof SQLServerDataTable tabelle) {
				// Returns early: typ, laenge and skala are ignored for tables.
				setzeTabelle(Tabellenwert.aus(tabelle.getTvpName(), tabelle, unicode));
				return;
			}

			if (sendewert instanceof SQLXML xml) {
				// XML is reduced to text and the type forced to SQLXML, so artFuer yields xml even
				// when no type was given.
				sendewert = xml instanceof KsqlSQLXML kxml ? kxml.textZumSenden() : xml.getString();
				typ = Types.SQLXML;
			}
			//Ohne Typ: den Typ über den Java-Typ bestimmen
			var neueArt = typ == Integer.MIN_VALUE ? artVon(sendewert, unicode) : artFuer(typ, sendewert, laenge, skala, unicode);

			// null is not converted, but art is still set so that type info can be written. A failed
			// conversion leaves art and wert as they were.
			wert = sendewert == null ? null : wandle(sendewert, neueArt);
			art = neueArt;
			gesetzt = true;
			// A value the caller sets goes out, also for a slot registered as OUT before it.
			ein = true;

		} catch (IllegalArgumentException | ClassCastException | ArithmeticException | DateTimeException
				| IndexOutOfBoundsException e) {
			// Conversion failures become SQLState 22018; for example "abc" for an int fails in new
			// BigDecimal with a NumberFormatException.
			throw new SQLServerException("Der Parameter "+name+" lässt sich nicht so setzen: "+e.getMessage(), "22018", 0, e);
		}
	}

	private static Wertschreiber.Art artMit(String typname, int laenge, int genauigkeit, int skala) {
		return Wertschreiber.Art.von(typname,laenge, genauigkeit, skala);
	}

	/** Bestimmt die Art des Werts o anhand seines Java-Typs. */
	static Wertschreiber.Art artVon(Object o, boolean unicode) {

		// Without a type, null has nothing to infer from and defaults to nvarchar(4000).
		if (o == null)
			return artMit("nvarchar", 4000, 0, 0);

		// These types are sent as nvarchar(max) text declared with their own type text. In the
		// chain below, order matters: Timestamp, java.sql.Date and Time all extend java.util.Date.
		// Strings longer than 4000 (nvarchar) or 8000 (varchar) chars become max. BigDecimal scale
		// is clamped to 0..38, so -2 gives 0.
		if (o instanceof KsqlArray || o instanceof KsqlStruct || o instanceof KsqlInterval)
			return artMit("nvarchar", -1, 0, 0).als(Textform.typVon(o).text);

		//andere Array- und Struct-Umsetzungen werden abgelehnt
		else if (o instanceof Array || o instanceof Struct)
			throw new IllegalArgumentException("nur KsqlArray und KsqlStruct (Connection.createArrayOf, createStruct)");


		else if (o instanceof String text)
			return unicode
					? artMit("nvarchar", text.length() <= 4000 ? 4000 : -1, 0, 0)
					: artMit("varchar", text.length() <= 8000 ? 8000 : -1, 0, 0);
		else if (o instanceof Boolean)
			return artMit("bit", 0, 0, 0);
		else if (o instanceof Byte)
			return artMit("tinyint", 0, 0, 0);
		else if (o instanceof Short)
			return artMit("smallint", 0, 0, 0);
		else if (o instanceof Integer)
			return artMit("int", 0, 0, 0);
		else if (o instanceof Long)
			return artMit("bigint", 0, 0, 0);
		else if (o instanceof Float)
			return artMit("real", 0, 0, 0);
		else if (o instanceof Double)
			return artMit("float", 0, 0, 0);
		else if (o instanceof BigDecimal dezimal)
			return artMit("decimal", 0, 38, Math.max(0, Math.min(38, dezimal.scale())));
		else if (o instanceof BigInteger)//beliebig groß: decimal(38, 0)
			return artMit("decimal", 0, 38, 0);

		//java.sql.Date und Time sind Unterklassen von java.util.Date
		else if (o instanceof Timestamp || o instanceof LocalDateTime ||
				(o instanceof Date && !(o instanceof java.sql.Date) && !(o instanceof Time)))
			return artMit("datetime2", 0, 0, 7);
		else if (o instanceof java.sql.Date || o instanceof LocalDate)
			return artMit("date", 0, 0, 0);
		else if (o instanceof Time || o instanceof LocalTime)
			return artMit("time", 0, 0, 7);

		else if (o instanceof DateTimeOffset || o instanceof OffsetDateTime || o instanceof ZonedDateTime ||
				o instanceof Instant || o instanceof OffsetTime)
			return artMit("datetimeoffset", 0, 0, 7);

		else if (o instanceof byte[] bytes)
			return artMit("varbinary", bytes.length <= 8000 ? 8000 : -1, 0, 0);

		else if (o instanceof UUID)
			return artMit("uniqueidentifier", 0, 0, 0);

		else
			throw new IllegalArgumentException("der Java-Typ "+o.getClass().getName()+" hat keine Entsprechung");
	}

	/** Bestimmt die Art zum SQL-Typ typ für den Wert o, mit Länge bzw. Genauigkeit und Skala. */
	static Wertschreiber.Art artFuer(int typ, Object o, Integer laenge, Integer skala, boolean unicode) {
		// Length of the value: chars for a String, bytes for byte[], otherwise 0.
		var laengeObjekt = o instanceof String text ? text.length() : o instanceof byte[] bytes ? bytes.length : 0;
		// -2 means no length given, while -1 is an explicit max.
		int laengeWert = laenge != null ? laenge : -2;//-2: keine Länge angegeben

		return switch(typ) {
			// A given length of 1..8000 is used as is, while -1 or more than 8000 gives max;
			// without a length the default is 8000 if the value fits, else max. A 9000-char String
			// with laenge null gives -1, and laenge 0 gives 8000.
			case Types.VARCHAR ->
				//varchar bis 8000, sonst max (-1)
				artMit("varchar", laengeWert != -1 && laengeWert <= 8000 && (laengeWert != -2 || laengeObjekt <= 8000) ?
			 									(laengeWert > 0 ? laengeWert : 8000) : -1, 0, 0);
			// Same rule as VARCHAR with 4000 as the limit.
			case Types.NVARCHAR -> artMit("nvarchar", laengeWert != -1 && laengeWert <= 4000 && (laengeWert != -2 || laengeObjekt <= 4000) ?
													(laengeWert > 0 ? laengeWert : 4000) : -1, 0, 0);
			// Long and LOB types are always sent as max.
			case Types.LONGVARCHAR, Types.CLOB -> artMit("varchar", -1, 0, 0);
			case Types.LONGNVARCHAR, Types.NCLOB -> artMit("nvarchar", -1, 0, 0);// String
			// Fixed length is the given length, else the value's length, at least 1, so an empty
			// array gives binary(1).
			case Types.BINARY ->
				                  artMit("binary", laengeWert > 0 ? laengeWert : Math.max(1, laengeObjekt), 0, 0);// byte[]
			case Types.CHAR ->
								artMit("char", laengeWert > 0 ? laengeWert : Math.max(1, laengeObjekt), 0, 0);
			case Types.NCHAR -> artMit("nchar", laengeWert > 0 ? laengeWert : Math.max(1, laengeObjekt), 0, 0); //String
			// Same length rule as VARCHAR.
			case Types.VARBINARY ->
									artMit("varbinary", laengeWert != -1 && laengeWert <= 8000 && (laengeWert != -2 || laengeObjekt <= 8000) ?
																(laengeWert > 0 ? laengeWert : 8000) : -1, 0, 0);
			case Types.BLOB, Types.LONGVARBINARY -> artMit("varbinary", -1, 0, 0);              // byte[]

			case Types.BIT, Types.BOOLEAN -> artMit("bit", 0, 0, 0);
			case Types.TINYINT -> artMit("tinyint", 0, 0, 0);                  // 0-255
			case Types.SMALLINT -> artMit("smallint", 0, 0, 0);                // -32768-32767
			case Types.INTEGER -> artMit("int", 0, 0, 0);                      // -2147483648-2147483647
			case Types.BIGINT -> artMit("bigint", 0, 0, 0);                    //-9223372036854775808-9223372036854775807
			case Types.REAL -> artMit("real", 0, 0, 0);
			case Types.FLOAT, Types.DOUBLE -> artMit("float", 0, 0, 0);

			// Scale comes from skala when it is 0 or more, else from a BigDecimal's scale
			// (negative gives 0); precision is laenge when positive, else 38. For 12.345 with no
			// skala or laenge this gives decimal(38,3).
			case Types.DECIMAL, Types.NUMERIC -> {
				int mass = skala != null && skala >= 0 ? skala :
					o instanceof BigDecimal dezimal ? Math.max(0, dezimal.scale()) : 0;
				yield artMit("decimal", 0, laenge != null && laenge > 0 ? laenge : 38, Math.min(mass, 38));
			}

			// Sent as nvarchar(max) text, declared as DECFLOAT(34).
			case -1002 -> artMit("nvarchar", -1, 0, 0).als("DECFLOAT(34)");

			case Types.DATE -> artMit("date", 0, 0, 0);                        // LocalDate, LocalDateTime, Date, Timestamp, String
			// Fractional digits default to 7 when skala is null or negative.
			case Types.TIME ->                                                 // LocalTime, Time, String
								artMit("time", 0, 0, skala != null && skala >= 0 ? skala : 7);
			case Types.TIMESTAMP -> artMit("datetime2", 0, 0, skala != null && skala >= 0 ? skala : 7);

			// XML, Uuid
			case Types.SQLXML -> artMit("xml", 0, 0, 0);                                 // String!
			// -145 gives uniqueidentifier.
			case -145 -> artMit("uniqueidentifier", 0, 0, 0); // Uuid

			// Falls back to Java-type inference, so null here gives nvarchar(4000).
			case Types.OTHER, Types.JAVA_OBJECT -> artVon(o, unicode);
			case -148 -> artMit("money", 0, 0, 0);
			case -146 -> artMit("smallmoney", 0, 0, 0);
			case -155, Types.TIMESTAMP_WITH_TIMEZONE, Types.TIME_WITH_TIMEZONE -> artMit("datetimeoffset", 0, 0, skala != null && skala >= 0 ? skala : 7);// DateTimeOffset
			case -151 -> artMit("datetime", 0, 0, 0);// Datetime
			case -150 -> artMit("smalldatetime", 0, 0, 0);// Datetime

			// The declaration text is derived from the value, so a null array cannot be typed
			// here.
			case -1003, Types.ARRAY, Types.STRUCT -> {
				if (o == null)
					throw new IllegalArgumentException("ein NULL-Array braucht seinen Typ: setObject"
							+" mit KsqlArray/KsqlStruct oder setNull(i, typ, \"int ARRAY\")");
				yield artMit("nvarchar", -1, 0, 0).als(Textform.typVon(o).text);
			}
			// A null value falls back to a fixed interval declaration.
			case -1001 -> artMit("nvarchar", -1, 0, 0).als(o != null ? Textform.typVon(o).text : "INTERVAL DAY(8) TO SECOND(6)");

			// Unknown codes throw IllegalArgumentException, which setze maps to SQLState 22018.
			default -> throw new IllegalArgumentException("der Typ "+typ+" lässt sich nicht senden");
		};
	}


	/** Liefert o als Slot-gemäßes Wertschreiber-Objekt zum Senden (ohne Tabellen-Parameter). */
	static Object wandle(Object o, Wertschreiber.Art art) {
		// Any Art with a declaration is sent as text: an interval in norm form when declared as
		// INTERVAL, otherwise through Textform.elementtext.
		if (art.deklaration() != null)
			return o instanceof KsqlInterval intervall
					? (art.deklaration().toUpperCase(Locale.ROOT).startsWith("INTERVAL ") ? intervall.toNormString() : intervall.toString())
					: Textform.elementtext(o);

		return switch(art.grund()) {
		// Numbers are true when nonzero; strings are true for "true" in any case or "1", so "yes"
		// gives false.
		case "bit" ->
			o instanceof Boolean b ? b :
			o instanceof Number n ? n.doubleValue() != 0 : Boolean.parseBoolean(o.toString().trim())
					|| o.toString().trim().equals("1");

		// Integers widen to long; BigDecimal and strings go through longValueExact, so "2.0" gives
		// 2 and "1.5" throws ArithmeticException.
		case "tinyint", "smallint", "int", "bigint" ->
			o instanceof Boolean b ? (b ? 1L : 0L) :
			o instanceof Number n && !(o instanceof BigDecimal) ? n.longValue()
					: new BigDecimal(o.toString().trim()).longValueExact();

		case "real", "float" ->
			o instanceof Number n ? n.doubleValue() : Double.parseDouble(o.toString().trim());

		// Double and Float go through BigDecimal.valueOf(double), which uses the double's shortest
		// text, so 0.1 stays 0.1.
		case "decimal", "numeric", "money", "smallmoney" ->
			o instanceof BigDecimal dezimal ? dezimal :
			o instanceof BigInteger grosszahl ? new BigDecimal(grosszahl) :
			o instanceof Number n ? (n instanceof Double || n instanceof Float) ?
					BigDecimal.valueOf(n.doubleValue()) : BigDecimal.valueOf(n.longValue())
					: new BigDecimal(o.toString().trim());

		// The time part is dropped.
		case "date" -> lokal(o).toLocalDate();

		// Time.toLocalTime loses milliseconds, so they are restored from getTime; floorMod keeps
		// them non-negative, so -1 ms gives 999_000_000 ns.
		case "time" -> o instanceof LocalTime uhrzeit ? uhrzeit
				: o instanceof Time sqlZeit ?
				sqlZeit.toLocalTime().withNano((int) Math.floorMod(sqlZeit.getTime(), 1000L) * 1_000_000)
				: o instanceof String text ? LocalTime.parse(text.trim()) : lokal(o).toLocalTime();

		case "datetime2", "datetime", "smalldatetime" -> lokal(o);

		case "datetimeoffset" -> versatz(o);

		case "uniqueidentifier" -> o.toString();

		case "char", "varchar", "nchar", "nvarchar", "xml" -> o.toString();

		// A non-byte[] value throws ClassCastException, which setze catches.
		case "binary", "varbinary" -> (byte[]) o;

		default -> o;
		};
	}

	/**
	 * Order matters because Timestamp and java.sql.Date are subclasses of java.util.Date.
	 */
	static LocalDateTime lokal(Object o) {
		if (o instanceof LocalDateTime zeitpunkt)
			return zeitpunkt;
		if (o instanceof Timestamp zeit)
			return zeit.toLocalDateTime();
		if (o instanceof java.sql.Date sqlDatum)
			return sqlDatum.toLocalDate().atStartOfDay();
		if (o instanceof LocalDate datum)
			return datum.atStartOfDay();
		// Other Date values go through epoch milliseconds into the default time zone's local time.
		if (o instanceof Date datum)
			return new Timestamp(datum.getTime()).toLocalDateTime();
		// The offset is dropped and the local clock time kept.
		if (o instanceof OffsetDateTime mitVersatz)
			return mitVersatz.toLocalDateTime();
		if (o instanceof String text) {
			String getrimmt = text.trim();
			// A trimmed string of 10 characters is taken as an ISO date at midnight; anything else
			// must match the Timestamp.valueOf format.
			return getrimmt.length() == 10 ?//DATE
					LocalDate.parse(getrimmt).atStartOfDay() : Timestamp.valueOf(getrimmt).toLocalDateTime();
		}
		// Unsupported types throw IllegalArgumentException, which setze maps to SQLState 22018.
		throw new IllegalArgumentException(o.getClass().getSimpleName()+" ist kein Zeitpunkt");
	}

	static OffsetDateTime versatz(Object o) {
		// Offsets are kept, an Instant is placed at UTC, and a string is split at its last space
		// into timestamp and offset. Local values get the system default zone's offset.
		return o instanceof OffsetDateTime mitVersatz ? mitVersatz
				: o instanceof DateTimeOffset zeitversatz ? zeitversatz.getOffsetDateTime()
				: o instanceof ZonedDateTime zoniert ? zoniert.toOffsetDateTime()
				: o instanceof Instant moment ? moment.atOffset(ZoneOffset.UTC)
				: o instanceof OffsetTime uhr ? uhr.atDate(LocalDate.of(1900, 1, 1))
				: o instanceof String text ?
						OffsetDateTime.of(Timestamp.valueOf(text.trim().substring(0, text.trim().lastIndexOf(' '))).toLocalDateTime(),
							ZoneOffset.of(text.trim().substring(text.trim().lastIndexOf(' ') + 1)))
				: lokal(o).atZone(ZoneId.systemDefault()).toOffsetDateTime();
	}

	/** Schreibt diesen Parameter als RPC-Parameter in den Puffer. */
	void schreibe(Puffer puffer, byte[] sprache, Charset zeichenkodierung) {
		// Writes the name as length-prefixed text, then the status byte: 1 for output, 8 for
		// encrypted.
		puffer.bText(name == null ? "" : name).u8((aus ? 1 : 0)
				| (chiffre != null ? 8 : 0));

		// A table value writes its own type info and rows.
		if (wert instanceof Tabellenwert tab)
			tab.schreibe(puffer, sprache, zeichenkodierung);
		else if (chiffre != null) {
			schreibeVerschluesselt(puffer, sprache);
		}
		else {
			Wertschreiber.typinfo(puffer, art, sprache);
			// With ein false the type info is still written but the value is NULL.
			Wertschreiber.wert(puffer, art, ein ? wert : null, zeichenkodierung);
		}
	}

	/** Schreibt den verschlüsselten Wert als varbinary,
	 *  danach den Klartext-Typ und die Verschlüsselungs-Metadaten. */
	private void schreibeVerschluesselt(Puffer puffer, byte[] sprache) {
		// Ciphertext is varbinary(max) for output parameters or ciphertext over 8000 bytes,
		// otherwise varbinary(8000).
		var chiffretyp = Wertschreiber.Art.von("varbinary", aus || chiffrat != null
											 											&& chiffrat.length > 8000 ? -1 : 8000, 0, 0);
		Wertschreiber.typinfo(puffer, chiffretyp, null);
		Wertschreiber.wert(puffer, chiffretyp, chiffrat, null); 
		// The plaintext type info follows the ciphertext.
		Wertschreiber.typinfo(puffer, art, sprache);
		puffer.u8(chiffre.algorithmus);
		// Algorithm 0 is followed by its name.
		if (chiffre.algorithmus == 0)
			puffer.bText(chiffre.algorithmusname == null ? "" : chiffre.algorithmusname);
		var s = chiffre.schluessel;
		// Key fields follow; a missing metadata version is written as 8 zero bytes.
		puffer.u8(chiffre.art).i32(s.datenbank).i32(s.kennung).i32(s.fassung)
							.bytes(s.metadatenfassung == null ? new byte[8] : s.metadatenfassung).u8(chiffre.normform);
	}

	/** Ersetzt bei nvarchar, varchar und varbinary die Vorgabelänge (4000 bzw. 8000)
	 *  durch die genaue Länge des Werts. */
	void genaueLaenge() {
		// Only plain strings and byte arrays without a declaration are considered.
		if (art != null && art.deklaration() == null && (wert instanceof String || wert instanceof byte[])) {
			int laenge = wert instanceof String text ? text.length() : ((byte[]) wert).length;
			// Only the default lengths are narrowed; explicit lengths and max stay as they are.
			var zuKuerzen = switch(art.grund()) {
			case "nvarchar" -> art.laenge() == 4000;
			case "varchar", "varbinary" -> art.laenge() == 8000;
			default -> false;
			};
			// At least 1, so "abc" in nvarchar(4000) becomes nvarchar(3) and an empty string gets
			// length 1.
			if (zuKuerzen)
				art = Wertschreiber.Art.von(art.grund(), Math.max(1, laenge), 0, 0);
		}
	}

	/** Liefert die sp_executesql-Deklaration aus Namen+Typ. */
	static String deklaration(List<Parameter> params) {
		// Builds a comma-separated list of name, type text and OUTPUT where set; each art must
		// already be set.
		var b = new StringBuilder();
		for (Parameter param : params)
			b.append(b.length() > 0 ? "," : "")
			.append(param.name).append(' ').append(param.art.typtext())
			.append(param.aus ? " OUTPUT" : "");
		return b.toString();
	}

	/** Liefert einen sp_executesql-RPC-Auftrag für diese Parameter und deren Anfrage. */
	static Puffer executesql(String anfrage, List<Parameter> params, byte[] sprache, Charset zeichenkodierung) {
		//0xffff: Prozedur über Kennung, 10 = sp_executesql
		Puffer puffer = new Puffer().u16(0xffff).u16(10).u16(0);
		// Builds the same text as deklaration.
		var b = new StringBuilder();
		for (Parameter param : params)
			b.append(b.length() > 0 ? "," : "")
			.append(param.name).append(' ').append(param.art.typtext())
			.append(param.aus ? " OUTPUT" : "");
		// The statement and declaration are sent as unnamed-status nvarchar(max) values named
		// @stmt and @params.
		var nvarchar = Wertschreiber.Art.von("nvarchar", -1, 0, 0);
		puffer.bText("@stmt").u8(0);
		Wertschreiber.typinfo(puffer, nvarchar, sprache);
		Wertschreiber.wert(puffer, nvarchar, anfrage, zeichenkodierung);
		// @params is left out when there are no parameters.
		if (!params.isEmpty()) {
			puffer.bText("@params").u8(0);
			Wertschreiber.typinfo(puffer, nvarchar, sprache);
			Wertschreiber.wert(puffer, nvarchar, b.toString(), zeichenkodierung);
		}
		// Parameters follow in list order after @stmt and @params.
		for (Parameter param : params)
			param.schreibe(puffer, sprache, zeichenkodierung);
		return puffer;
	}

	/** RPC-Auftrag für die Prozedur proc mit diesen Parametern. */
	static Puffer prozedur(String proc, List<Parameter> params, byte[] sprache, Charset zeichenkodierung) {
		// The procedure is addressed by name, followed by zero option flags.
		Puffer puffer = new Puffer().usText(proc).u16(0);

		for (Parameter param : params)
			param.schreibe(puffer, sprache, zeichenkodierung);

		return puffer;
	}

}
