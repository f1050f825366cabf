/*
 * Checks schema prefixes and connections built from values in Variables, a global store shared
 * across the run. Test one only reads names and clears the schema variable when done. Test two
 * opens SQLite connections first from plain variables and then from the lib_dataBase context. All
 * connections close after the class.
 */
package py.com.lib.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import py.com.lib.database.connection.ConnectionManager;
import py.com.lib.database.connection.DBManager;
import py.com.lib.database.service.Database;
import py.com.lib.util.values.Variables;

/**
 * Schema-qualified names and connections from global variables. The only tests that set global
 * variables; the lib_dataBase context, once made, stays for the whole run, so the tests without it
 * come first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GlobalVariablesTest {
    @TempDir
    static Path folder;

    @AfterAll
    static void closeConnections() throws Exception {
        ConnectionManager.closeAllConnections();
    }

    @Test
    @Order(1)
    void schemaNamesComeFromEntityDatabaseOrVariable() {
        Cliente cliente = new Cliente();
        Ciudad ciudad = new Ciudad();
        ciudad.setSchema("rrhh");
        Database ventas = new Database(DBManager.POSTGRES, "db", "u", "p", "localhost", "ventas");
        Database sinEsquema = new Database(DBManager.POSTGRES, "db", "u", "p", "localhost");
        // Precedence: the entity's own schema, rrhh, beats the database schema, ventas; with
        // neither, the prefix is empty and carries no dot.
        assertEquals("ventas.", ventas.getSchemaString(cliente));
        assertEquals("rrhh.", ventas.getSchemaString(ciudad));
        assertEquals("", sinEsquema.getSchemaString(cliente));
        assertEquals("ventas", ventas.getSchema(cliente));
        assertEquals("rrhh", sinEsquema.getSchema(ciudad));
        assertEquals("", sinEsquema.getSchema(cliente));
        assertEquals("ventas.cliente", ventas.getEntityString(cliente));
        assertEquals("ventas", ventas.getGlobalSchema());
        assertEquals("", sinEsquema.getGlobalSchema());
        assertEquals("cliente", Database.getGlobalEntityString(cliente));
        Variables.set("schema", "global");
        assertEquals("global.", Database.getGlobalSchemaString());
        assertEquals("global.cliente", Database.getGlobalEntityString(cliente));
        // The entity's own schema still beats the global variable.
        assertEquals("rrhh.ciudad", Database.getGlobalEntityString(ciudad));
        Variables.set("schema", null);
    }

    @Test
    @Order(2)
    void databaseReadsGlobalVariablesWithOrWithoutContext() throws Exception {
        Variables.set("dbManager", "SQLITE");
        Variables.set("database", "variables");
        Variables.set("host", folder.toString());
        Variables.set("loginTimeout", 7);
        // Both the no-argument and the keyed constructors take dbManager, database and host from
        // the variables. So the table made through one is seen through the other, under the
        // connection name variables.
        new Database().executeSQL("CREATE TABLE t (x INTEGER)");
        assertTrue(new Database("clave").existsTable("t"));
        assertTrue(ConnectionManager.getConnection("variables").isConnected());
        // loginTimeout is applied to DriverManager, which is JVM-wide.
        assertEquals(7, DriverManager.getLoginTimeout());

        Variables.set("lib_dataBase", "dbManager", DBManager.SQLITE);
        Variables.set("lib_dataBase", "database", "contexto");
        Variables.set("lib_dataBase", "host", folder.toString());
        Variables.set("lib_dataBase", "schema", "main");
        // With the context set, the keyed constructor reads it instead, creating contexto.db in
        // the folder.
        Database contexto = new Database("clave");
        contexto.executeSQL("CREATE TABLE t (x INTEGER)");
        assertTrue(new File(folder.toFile(), "contexto.db").exists());
        assertEquals("main.cliente", contexto.getEntityString(new Cliente()));
        // The context schema also becomes the global one.
        assertEquals("main.", Database.getGlobalSchemaString());
        ConnectionManager.getConnection("contexto");
        // The context has no loginTimeout; once its connection is fetched, the driver-wide value
        // reads 10, not the 7 set earlier.
        assertEquals(10, DriverManager.getLoginTimeout());
    }
}
