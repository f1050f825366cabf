/*
 * Exercises Database's SQL entry points on the SQLite fixture. They cover changing rows through
 * builders, literal text, positional and named parameters, streams, files and resource paths, then
 * queries that return Result rows or entities, transaction control and table metadata. The tests
 * count on the fixture's three clients and one city.
 */
package py.com.lib.database;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import py.com.lib.database.service.Database;
import py.com.lib.database.sql.InsertStatement;
import py.com.lib.database.sql.SelectStatement;
import py.com.lib.util.exceptions.DataAccessException;
import py.com.lib.util.exceptions.ObjectNotFoundException;
import py.com.lib.util.templates.Result;

/** SQL that changes data, queries, transactions and metadata on SQLite. */
class SqlExecutionTest extends SqliteTest {

    @Test
    void executeSqlRunsStatementsWithEveryKindOfParameter() throws Exception {
        // Each form returns the number of rows changed; ids 4 to 7 are new, so each insert counts
        // one.
        assertEquals(1, db.executeSQL(new InsertStatement("cliente", new String[] {"id", "nombre"}, new Object[] {4, "Uno"})));
        assertEquals(1, db.executeSQL("INSERT INTO cliente (id, nombre) VALUES (5, 'Dos')"));
        assertEquals(1, db.executeSQL("INSERT INTO cliente (id, nombre) VALUES (?, ?)", 6, "Tres"));
        Map<String, Object> named = new HashMap<>();
        named.put("id", 7);
        named.put("nombre", "Cuatro");
        // Both :name and @name markers bind from the map by name.
        assertEquals(1, db.executeSQL("INSERT INTO cliente (id, nombre) VALUES (:id, @nombre)", named));
        // The stream form skips the comment and blank lines and runs the multi-line UPDATE as one
        // statement. It changes ids 4 to 7, so it returns 4.
        String sql = "-- comentario\n\nUPDATE cliente SET edad = 1\n WHERE id >= 4\n";
        assertEquals(4, db.executeSQL(new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8))));
        File file = folder.resolve("delete.sql").toFile();
        Files.write(file.toPath(), "DELETE FROM cliente WHERE edad = 1".getBytes(StandardCharsets.UTF_8));
        assertEquals(4, db.executeSQLFile(file));
        // The String overload resolves the path apart from the File one: this call adds Recurso,
        // and a missing path raises ObjectNotFoundException naming it.
        assertEquals(1, db.executeSQLFile("sql/cliente.sql"));
        assertEquals(asList("Ana", "Juan", "Maria", "Recurso"), nombres(db.query(Cliente.class)));
    }

    @Test
    void executeSqlFailsOnMissingFilesAndMalformedNames() {
        assertThrows(DataAccessException.class, () -> db.executeSQLFile(new File(folder.toFile(), "none.sql")));
        ObjectNotFoundException e = assertThrows(ObjectNotFoundException.class, () -> db.executeSQLFile("sql/none.sql"));
        assertTrue(e.getMessage().contains("sql/none.sql"));
        // A colon with no name after it raises DataAccessException even with an empty map.
        assertThrows(DataAccessException.class, () -> db.executeSQL("DELETE FROM cliente WHERE id = :", Collections.emptyMap()));
    }

    @Test
    void executeQueryReturnsResultsOrEntities() throws Exception {
        // select is reused below after more fields are added, so the builder changes in place.
        SelectStatement select = new SelectStatement().addFields("id", "nombre").addFrom("cliente").addWhereANDValue("id", 3);
        Result[] results = db.executeQuery(select);
        assertEquals("Maria", results[0].getFieldValue("nombre"));
        // Field lookup ignores case: ID finds id.
        assertEquals(3, results[0].getFieldValue("ID"));
        assertEquals(3, db.executeQuery("SELECT * FROM cliente").length);
        Result joined = db.executeQuery("SELECT c.id, u.id FROM cliente c JOIN ciudad u ON u.id = c.ciudad_id WHERE c.id = 3")[0];
        // Both columns are called id; getFieldValues keeps them by position, 3 then 1.
        assertArrayEquals(new Object[] {3, 1}, joined.getFieldValues());
        // Ordered by id, offset 1 and limit 1 skip Ana and keep Juan.
        SelectStatement page = new SelectStatement().addFields("nombre").addFrom("cliente").addOrderBy("id").setOffset(1).setLimit(1);
        assertEquals(asList("Juan"), nombres(db.executeQuery(page)));
        assertEquals("Juan", db.executeQuery("SELECT nombre FROM cliente WHERE id = ?", 2)[0].getFieldValue("nombre"));
        Map<String, Object> named = Collections.singletonMap("edad", (Object) 40);
        // $edad is a third named-marker form.
        assertEquals(1, db.executeQuery("SELECT * FROM cliente WHERE edad > $edad", named).length);
        assertEquals(asList("Ana", "Juan", "Maria"), nombres(db.executeQuery(Cliente.class, "SELECT * FROM cliente")));
        // select now has all four columns, enough to fill a Cliente.
        assertEquals(asList("Maria"), nombres(db.executeQuery(Cliente.class, select.addFields("edad", "ciudad_id"))));
        assertEquals(asList("Ana"), nombres(db.executeQuery(Cliente.class, "SELECT * FROM cliente WHERE edad = ?", 30)));
        assertEquals(asList("Maria"), nombres(db.executeQuery(Cliente.class, "SELECT * FROM cliente WHERE edad > :edad", named)));
        ResultSet rs = db.getConnection().executeQuery("SELECT nombre FROM cliente WHERE id = 1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        // The finally block restores System.out first, then closes the statement behind this raw
        // ResultSet.
        try {
            Database.printResultSet(rs);
        } finally {
            System.setOut(stdout);
            rs.getStatement().close();
        }
        // Rows print numbered, followed by pipe-separated values.
        assertTrue(out.toString().contains("1) | Ana |"), out.toString());
    }

    @Test
    void transactionsCommitOrRollBack() throws Exception {
        // The fixture leaves auto-commit off, so inserts stay pending until commit or rollback.
        assertFalse(db.getAutoCommit());
        db.insert(Cliente.of(4, "Temporal", null, null));
        db.rollback();
        assertEquals(3, db.count(new Cliente()));
        db.insert(Cliente.of(4, "Fijo", null, null));
        db.commit();
        // Nothing is left to undo after the commit, so the count stays 4.
        db.silentRollback();
        assertEquals(4, db.count(new Cliente()));
        db.setAutoCommit(true);
        assertTrue(db.getAutoCommit());
        // With auto-commit on, the delete commits at once, so the later rollback cannot restore
        // the row.
        db.delete(Cliente.of(4, null, null, null));
        db.setAutoCommit(false);
        db.rollback();
        assertEquals(3, db.count(new Cliente()));
    }

    @Test
    void metadataDescribesTables() throws Exception {
        assertTrue(db.existsTable(new Cliente()));
        assertFalse(db.existsTable("proveedor"));
        assertFalse(db.isEmpty(new Ciudad()));
        db.deleteAll(Ciudad.class);
        assertTrue(db.isEmpty("ciudad"));
        // Table names come back here in alphabetical order.
        assertArrayEquals(new String[] {"ciudad", "cliente"}, db.listTables());
        assertTrue(db.existsDatabase());
    }
}
