/*
 * The driver's example: connects through DriverManager with a jdbc:ksql: URL, creates a table,
 * inserts rows and prints them back. Against the stand-in (see README):
 *   java -cp target/classes beispiel/Beispiel.java [url]
 */
import java.sql.DriverManager;
import java.sql.SQLException;

public class Beispiel {

    public static void main(String[] args) throws SQLException {
        // Without an argument the URL points at a local server on port 1333 and database beispiel,
        // with encryption off; each setting after the host is a key=value pair separated by
        // semicolons.
        var url = args.length > 0 ? args[0]
                : "jdbc:ksql://localhost:1333;databaseName=beispiel;user=sa;password=geheim;encrypt=false";
        // Both resources sit in one try, so the statement is closed before the connection, even
        // when a statement throws.
        try (var verbindung = DriverManager.getConnection(url);
                var anweisung = verbindung.createStatement()) {
            System.out.println("Verbunden mit " + verbindung.getMetaData().getDatabaseProductName() + " "
                    + verbindung.getMetaData().getDatabaseProductVersion());
            // Dropping the table first lets the example run again and again without the CREATE
            // failing.
            anweisung.execute("DROP TABLE IF EXISTS kunden");
            anweisung.execute("CREATE TABLE kunden (id int IDENTITY PRIMARY KEY, name nvarchar(50), umsatz decimal(10,2))");
            // One INSERT with three value lists, so executeUpdate reports 3.
            int zeilenzahl = anweisung.executeUpdate("INSERT INTO kunden (name, umsatz) VALUES ('Anna', 100.50),"
                    + " ('Bernd', 200.50), ('Clara', 300.50)");
            System.out.println(zeilenzahl + " Zeilen eingefügt");
            // IDENTITY hands out rising ids, so ORDER BY id prints the rows in the order they were
            // inserted.
            try (var zeilen = anweisung.executeQuery("SELECT id, name, umsatz FROM kunden ORDER BY id")) {
                while (zeilen.next()) {
                    System.out.println(zeilen.getInt("id") + "  " + zeilen.getString("name") + "  "
                            + zeilen.getBigDecimal("umsatz"));
                }
            }
        }
    }
}
