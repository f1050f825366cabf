/*
 * Tests SQLite connections built from explicit settings, from a properties file or stream, and
 * directly through ConnectionManager. Each test uses its own temporary folder as the host. The
 * tests expect equal settings to share one managed connection and a closed connection to work
 * again on the next use. They also expect new settings under an existing key to replace the old
 * connection. Every managed connection is closed after each test, so each count starts from zero.
 */
package py.com.lib.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import py.com.lib.database.connection.ConnectionManager;
import py.com.lib.database.connection.DBConnection;
import py.com.lib.database.connection.DBManager;
import py.com.lib.database.service.Database;

/** Connections from explicit settings, from properties and through ConnectionManager on SQLite. */
class ConnectionTest {
    /**
     * JUnit gives each test a fresh temporary folder, whose path serves as the SQLite host.
     */
    @TempDir
    Path folder;

    @AfterEach
    void closeConnections() throws Exception {
        // Closing everything keeps one test's connection counts from leaking into the next.
        ConnectionManager.closeAllConnections();
    }

    @Test
    void databasesWithTheSameSettingsShareOneConnection() throws Exception {
        String host = folder.toString();
        Database first = new Database(DBManager.SQLITE, "uno", null, null, host);
        DBConnection connection = first.getConnection();
        assertTrue(connection.isConnected());
        // A different key plus an explicit schema must still return the same DBConnection object,
        // because the connection settings match.
        assertSame(connection, new Database("clave", DBManager.SQLITE, "uno", null, null, host, "main").getConnection());
        // The database name "uno" becomes the file uno.db inside the host folder.
        assertTrue(new File(host, "uno.db").exists());
        first.closeConnection();
        assertFalse(connection.isConnected());
        // SQL after closing must still run, and the count that follows stays at 1, so the
        // connection is expected to be reopened under the same entry.
        first.executeSQL("CREATE TABLE t (x INTEGER)");
        assertEquals(1, ConnectionManager.getNumberOfConnections());
        // The key here is the host path followed by the name; closing it drops the count from 1 to
        // 0.
        Database.closeConnection(host + "uno");
        assertEquals(0, ConnectionManager.getNumberOfConnections());
        // Registers the connection again so both silentClose calls have something to close; the
        // second one finds it gone and must not throw.
        first.getConnection();
        first.silentClose();
        Database.silentClose(host + "uno");
        assertEquals(0, ConnectionManager.getNumberOfConnections());
    }

    @Test
    void databaseReadsItsSettingsFromAPropertiesFileOrStream() throws Exception {
        // Empty user and password lines load as empty strings.
        String properties = "dbManager=SQLITE\ndatabase=propiedades\nuser=\npassword=\nhost=" + folder + "\nschema=main\n";
        File file = folder.resolve("db.properties").toFile();
        Files.write(file.toPath(), properties.getBytes(StandardCharsets.UTF_8));
        Database fromFile = new Database(file);
        // The schema "main" comes back with a trailing dot, ready to prefix table names.
        assertEquals("main.", fromFile.getSchemaString());
        fromFile.executeSQL("CREATE TABLE t (x INTEGER)");
        Database fromStream = new Database("clave", new ByteArrayInputStream(properties.getBytes(StandardCharsets.UTF_8)));
        // The stream-based database, under another key, gets the very connection of the file-based
        // one.
        assertSame(fromFile.getConnection(), fromStream.getConnection());
        // The table is found both with and without the schema prefix.
        assertTrue(fromStream.existsTable("main.t"));
        assertTrue(new Database(new ByteArrayInputStream(properties.getBytes(StandardCharsets.UTF_8))).existsTable("t"));
        assertTrue(new Database("clave", file).existsTable("t"));
        // A missing properties file surfaces as FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new Database(new File(folder.toFile(), "none.properties")));
    }

    @Test
    void connectionManagerReusesOrReopensConnectionsByKey() throws Exception {
        String host = folder.toString();
        DBConnection a = ConnectionManager.getConnection("a", DBManager.SQLITE, "a", "usuario", "secreto", host);
        assertSame(a, ConnectionManager.getConnection("a", DBManager.SQLITE, "a", "usuario", "secreto", host));
        // Reusing key "a" with another database name returns a new connection and closes the old
        // one.
        DBConnection changed = ConnectionManager.getConnection("a", DBManager.SQLITE, "otra", "usuario", "secreto", host);
        assertNotSame(a, changed);
        assertFalse(a.isConnected());
        assertSame(changed, ConnectionManager.getConnection("a"));
        // This connection has no key given, yet it still counts, making two.
        ConnectionManager.getConnection(DBManager.SQLITE, "b", null, null, host);
        assertEquals(2, ConnectionManager.getNumberOfConnections());
        String info = ConnectionManager.connectionsToString();
        // The summary lists each key with its connection and ends with the total, and it leaves
        // out the password.
        assertTrue(info.contains("a -> ") && info.contains("otra") && info.endsWith("total: 2"), info);
        assertFalse(info.contains("secreto"), info);
        // Closing by key also disconnects the object that was returned earlier.
        ConnectionManager.closeConnection("a");
        assertFalse(changed.isConnected());
        assertEquals(1, ConnectionManager.getNumberOfConnections());
        // The no-argument call closes the remaining connection, bringing the count to 0.
        ConnectionManager.closeConnection();
        assertEquals(0, ConnectionManager.getNumberOfConnections());
        // A null key is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ConnectionManager.getConnection(null));
    }
}
