/*
 * Base for test classes that run against a SQLite file: before every test it rebuilds the ciudad
 * and cliente tables with fixed rows, after all tests it closes every connection, and a helper
 * collects entities' nombre values for assertions.
 */
package py.com.lib.database;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import py.com.lib.database.connection.ConnectionManager;
import py.com.lib.database.connection.DBManager;
import py.com.lib.database.service.Database;
import py.com.lib.util.templates.Entity;

/** A SQLite database file in a temporary folder per test class, with three clients and one city. */
abstract class SqliteTest {
    /**
     * Static, so one folder is shared by all tests of a class.
     */
    @TempDir
    static Path folder;
    Database db;

    @BeforeEach
    void createTables() throws Exception {
        db = new Database(DBManager.SQLITE, "test", null, null, folder.toString());
        // Dropping cliente before the ciudad table it references gives every test the same fresh
        // rows.
        db.executeSQL("DROP TABLE IF EXISTS cliente");
        db.executeSQL("DROP TABLE IF EXISTS ciudad");
        db.executeSQL("CREATE TABLE ciudad (id INTEGER PRIMARY KEY, nombre VARCHAR(50))");
        db.executeSQL("CREATE TABLE cliente (id INTEGER PRIMARY KEY, nombre VARCHAR(50), edad INTEGER,"
                + " ciudad_id INTEGER REFERENCES ciudad(id))");
        db.executeSQL("INSERT INTO ciudad VALUES (1, 'Asuncion')");
        // Juan has NULL age and city, covering null handling.
        db.executeSQL("INSERT INTO cliente VALUES (1, 'Ana', 30, 1), (2, 'Juan', NULL, NULL), (3, 'Maria', 45, 1)");
        db.commit();
    }

    @AfterAll
    static void closeConnections() throws Exception {
        ConnectionManager.closeAllConnections();
    }

    /** The "nombre" value of each entity, in order. */
    static List<Object> nombres(Entity... entities) {
        List<Object> nombres = new ArrayList<>();
        for (Entity entity : entities) {
            nombres.add(entity.getFieldValue("nombre"));
        }
        return nombres;
    }
}
