/*
 * Runs Database against a PostgreSQL server whose host comes from TEST_PG_HOST. Before each test
 * the connection named pg drops and recreates ciudad and cliente with SERIAL keys, so their
 * sequences start over. The tests then cover inserts and counts, catalog queries, moving sequences
 * past existing ids, and cancelling a running query from another thread. Connections close after
 * the class.
 */
package py.com.lib.database;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import py.com.lib.database.connection.ConnectionManager;
import py.com.lib.database.connection.DBManager;
import py.com.lib.database.postgres.PostgresUtil;
import py.com.lib.database.service.ActiveStatements;
import py.com.lib.database.service.Database;
import py.com.lib.util.exceptions.DataAccessException;
import py.com.lib.util.templates.Result;

/**
 * Connection, count, metadata, sequence resync and cancelling on the throwaway PostgreSQL that
 * scripts/test.sh starts.
 */
class PostgresTest {
    static final String HOST = System.getenv("TEST_PG_HOST");
    Database db;

    @BeforeEach
    void createTables() throws Exception {
        assertNotNull(HOST, "TEST_PG_HOST is not set: run the tests with scripts/test.sh");
        db = new Database("pg", DBManager.POSTGRES, "postgres", "postgres", "secreto", HOST, "public");
        // cliente is dropped before ciudad because of its foreign key; turno goes too because one
        // test creates it.
        db.executeSQL("DROP TABLE IF EXISTS cliente; DROP TABLE IF EXISTS ciudad; DROP TABLE IF EXISTS turno");
        db.executeSQL("CREATE TABLE ciudad (id SERIAL PRIMARY KEY, nombre VARCHAR(50))");
        db.executeSQL("CREATE TABLE cliente (id SERIAL PRIMARY KEY, nombre VARCHAR(50), edad INTEGER,"
                + " ciudad_id INTEGER REFERENCES ciudad(id))");
        db.commit();
    }

    @AfterAll
    static void closeConnections() throws Exception {
        ConnectionManager.closeAllConnections();
    }

    @Test
    void insertLoadAndCountThroughAPostgresConnection() throws Exception {
        db.insert(Cliente.of(10, "Ana", 30, null));
        // Null ids take SERIAL values, and Ana's explicit 10 does not advance the sequence, so
        // these rows get 1 and 2.
        db.insertBatch(asList(Cliente.of(null, "Juan", null, null), Cliente.of(null, "Maria", 45, null)));
        db.commit();
        assertEquals(asList(10, "Ana", 30, null), asList(db.load(Cliente.of(10, null, null, null)).getFieldValues()));
        assertEquals(3, db.count(new Cliente()));
        String info = ConnectionManager.connectionsToString();
        // The listing names the connection but must not show the password.
        assertTrue(info.contains("pg -> ") && !info.contains("secreto"), info);
    }

    @Test
    void metadataAndExistsDatabase() throws Exception {
        assertTrue(db.existsDatabase());
        // A database that does not exist gives false rather than an exception.
        assertFalse(new Database("ausente", DBManager.POSTGRES, "no_existe", "postgres", "", HOST).existsDatabase());
        assertTrue(db.existsTable(new Cliente()));
        assertTrue(db.isEmpty("cliente"));
        assertEquals(asList("ciudad", "cliente"), asList(db.listTables()));
    }

    @Test
    void updateSequencesMovesEachSequencePastTheHighestId() throws Exception {
        db.executeSQL("INSERT INTO cliente (id, nombre) VALUES (1, 'Ana'), (7, 'Juan')");
        db.executeSQL("INSERT INTO ciudad (id, nombre) VALUES (3, 'Luque')");
        // order is a reserved word and must be quoted; the next turno value of 6 below shows that
        // updateSequences coped with it.
        db.executeSQL("CREATE TABLE turno (\"order\" SERIAL PRIMARY KEY); INSERT INTO turno VALUES (5)");
        // Explicit ids do not advance SERIAL sequences; this moves each sequence past its highest
        // id, so cliente's next id is 8, after 7.
        PostgresUtil.updateSequences(db);
        db.executeSQL("INSERT INTO cliente (nombre) VALUES ('Nuevo')");
        assertEquals("Nuevo", db.load(Cliente.of(8, null, null, null)).getFieldValue("nombre"));
        db.executeSQL("INSERT INTO turno DEFAULT VALUES");
        assertEquals(6, db.executeQuery("SELECT MAX(\"order\") AS ultimo FROM turno")[0].getFieldValue("ultimo"));
        // A null second argument still works, and ciudad, past 3 since the first call, gives 4.
        PostgresUtil.updateSequences(db, null);
        db.executeSQL("INSERT INTO ciudad (nombre) VALUES ('Nueva')");
        Result[] ciudad = db.executeQuery("SELECT id FROM ciudad WHERE nombre = ?", "Nueva");
        assertEquals(4, ciudad[0].getFieldValue("id"));
    }

    @Test
    void runningQueriesAreCancelledFromAnotherThread() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // pg_sleep keeps the query running; the half-second pause lets it start before it is
            // cancelled.
            Future<Result[]> sleeping = executor.submit(() -> db.executeQuery("SELECT pg_sleep(30)"));
            Thread.sleep(500);
            // The cancelled query throws, and the Future wraps that in ExecutionException.
            ActiveStatements.cancelStatements("pg");
            assertCancelled(sleeping);
            // Rolling back clears the failed transaction before the next query runs.
            db.rollback();
            sleeping = executor.submit(() -> db.executeQuery("SELECT pg_sleep(30)"));
            Thread.sleep(500);
            Database.cancelAll();
            assertCancelled(sleeping);
            db.rollback();
            Future<Result[]> cleared = executor.submit(() -> db.executeQuery("SELECT pg_sleep(1.5)"));
            Thread.sleep(500);
            // Clearing pg's entries first leaves cancelAll nothing to cancel, so the short sleep
            // finishes with its one row.
            ActiveStatements.clearStatements("pg");
            ActiveStatements.cancelAll();
            assertEquals(1, cleared.get(10, TimeUnit.SECONDS).length);
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Waits up to ten seconds and requires DataAccessException as the cause.
     */
    static void assertCancelled(Future<Result[]> query) {
        ExecutionException e = assertThrows(ExecutionException.class, () -> query.get(10, TimeUnit.SECONDS));
        assertInstanceOf(DataAccessException.class, e.getCause());
    }
}
