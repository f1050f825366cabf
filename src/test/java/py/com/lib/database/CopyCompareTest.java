/*
 * Tests copying rows from the SQLite test database into a second file, copia, and comparing the
 * two. createCopy rebuilds an empty cliente table in copia before each test. The copy tests check
 * the row counts returned. The comparison tests copy, alter copia, then search the text report
 * that DatabaseCompare builds from two config streams.
 */
package py.com.lib.database;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import py.com.lib.database.connection.DBManager;
import py.com.lib.database.service.Database;
import py.com.lib.database.util.DatabaseCompare;

/** Copying and comparing data: the test database against a second SQLite file, "copia". */
class CopyCompareTest extends SqliteTest {
    Database copia;

    @BeforeEach
    void createCopy() throws Exception {
        copia = new Database(DBManager.SQLITE, "copia", null, null, folder.toString());
        // Dropping first means the table is recreated empty even if it already exists.
        copia.executeSQL("DROP TABLE IF EXISTS cliente");
        copia.executeSQL("CREATE TABLE cliente (id INTEGER PRIMARY KEY, nombre VARCHAR(50), edad INTEGER, ciudad_id INTEGER)");
        copia.commit();
    }

    InputStream config(String database) {
        // One key=value per line; DatabaseCompare opens its own connection from this, so
        // config("copia") reaches the file createCopy made.
        String properties = "dbManager=SQLITE\ndatabase=" + database + "\nhost=" + folder + "\n";
        return new ByteArrayInputStream(properties.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void copyDataCopiesCommonTablesOneTableOrAQuery() throws Exception {
        // Each overload returns the number of rows written; all three rows arrive whatever the
        // last argument is, down to 1.
        assertEquals(3, Database.copyData(db, copia, 2));
        assertEquals(asList("Ana", "Juan", "Maria"), nombres(copia.query(Cliente.class)));
        copia.deleteAll(Cliente.class);
        assertEquals(3, Database.copyData(db, copia, "cliente", "cliente", 10));
        copia.deleteAll(Cliente.class);
        assertEquals(3, Database.copyData(db.getConnection(), copia.getConnection(), "cliente", "cliente", 1));
        copia.deleteAll(Cliente.class);
        // With 40 bound to the placeholder only Maria passes, so one row is copied.
        assertEquals(1, Database.copyQueryData(db, copia, "cliente", 10, "SELECT id, nombre FROM cliente WHERE edad > ?", 40));
        assertEquals(asList("Maria"), nombres(copia.query(Cliente.class)));
        assertEquals(0, Database.copyQueryData(db, copia, "cliente", 10, "SELECT * FROM cliente WHERE id < 0"));
    }

    @Test
    void compareTablesReportsRowsThatDifferOrAreMissing() throws Exception {
        Database.copyData(db, copia, "cliente", "cliente", 10);
        copia.executeSQL("UPDATE cliente SET edad = 31 WHERE id = 1");
        copia.executeSQL("DELETE FROM cliente WHERE id = 2");
        copia.commit();
        String report = DatabaseCompare.compareTables(new Cliente(), config("test"), config("copia"));
        assertTrue(report.contains("- Cantidad diferente: (A: 3 != B: 2)"), report);
        assertTrue(report.contains("edad: (30 != 31)"), report);
        assertTrue(report.contains("A: id: 2, nombre: Juan, edad: null, ciudad_id: null"), report);
        // Ignoring edad removes the only field difference, so no Diff entry appears, while the row
        // missing from copia is still reported.
        String ignoring = DatabaseCompare.compareTables(new Cliente(), config("test"), config("copia"), "edad");
        assertFalse(ignoring.contains("Diff:"), ignoring);
        assertTrue(ignoring.contains("A: id: 2"), ignoring);
    }

    @Test
    void compareQueriesPairsEachKeylessRowOnce() throws Exception {
        Database.copyData(db, copia, "cliente", "cliente", 10);
        copia.executeSQL("UPDATE cliente SET nombre = 'Mario' WHERE id = 3");
        copia.commit();
        String sql = "SELECT nombre, edad FROM cliente ORDER BY id";
        // Neither query selects the key, so rows are paired without it; exactly one Diff shows
        // that only the renamed row is reported.
        String report = DatabaseCompare.compare(sql, sql, config("test"), config("copia"));
        assertTrue(report.contains("- Cantidad igual: 3"), report);
        assertTrue(report.contains("nombre: (Maria != Mario)"), report);
        // The -1 limit keeps a trailing empty piece, so the piece count minus one counts
        // occurrences even when Diff: ends the report.
        assertEquals(1, report.split("Diff:", -1).length - 1, report);
    }
}
