/*
 * Checks SQL text produced with no connection. Statement builders give two forms: toPreparedString
 * with ? markers, paired with getFieldValues in marker order, and toString with values written as
 * literals. DBFilters escapes text, strips comments and handles named and numbered markers. The
 * comparator enums build conditions and LIKE patterns, and DBManager maps names to drivers and
 * JDBC URLs.
 */
package py.com.lib.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import py.com.lib.database.connection.DBManager;
import py.com.lib.database.service.NumberComparator;
import py.com.lib.database.service.StringComparator;
import py.com.lib.database.sql.DeleteStatement;
import py.com.lib.database.sql.InsertStatement;
import py.com.lib.database.sql.SelectStatement;
import py.com.lib.database.sql.UpdateStatement;
import py.com.lib.database.util.DBFilters;

/** SQL text builders, filters, comparators and database managers, with no database. */
class SqlTextTest {

    @Test
    void statementsBuildLiteralAndPreparedSql() {
        // The apostrophe tests escaping in the literal form; in the prepared form it is just a
        // bound value.
        SelectStatement sub = new SelectStatement().addFields("id").addFrom("ciudad").addWhereANDValue("nombre", "O'Leary");
        // Conditions join in the order added, without parentheses, so SQL reads edad >= 18 OR
        // (edad IS NULL AND ciudad_id = ...), since AND binds tighter.
        SelectStatement select = new SelectStatement().addFields("ciudad_id", "COUNT(*)").addFrom("cliente")
                .addWhereANDValue("edad", NumberComparator.GREATER_OR_EQUAL, 18)
                .addWhereORValue("edad", NumberComparator.IS_NULL, null)
                .addWhereANDValue("ciudad_id", NumberComparator.EQUALS, sub)
                .addGroupBy("ciudad_id").addOrderBy("ciudad_id DESC").setOffset(20).setLimit(10);
        // IS NULL takes no marker, and the subquery's ? joins this statement; LIMIT precedes
        // OFFSET even though setOffset was called first.
        assertEquals("SELECT ciudad_id, COUNT(*) FROM cliente WHERE edad >= ? OR edad IS NULL AND ciudad_id ="
                + " (SELECT id FROM ciudad WHERE nombre = ?) GROUP BY ciudad_id ORDER BY ciudad_id DESC LIMIT 10 OFFSET 20",
                select.toPreparedString());
        // Values follow marker order through the subquery, and the null given with IS_NULL adds
        // nothing.
        assertArrayEquals(new Object[] {18, "O'Leary"}, select.getFieldValues());
        assertTrue(select.toString().contains("edad >= 18 OR edad IS NULL AND ciudad_id = (SELECT id FROM ciudad WHERE nombre = 'O\\'Leary')"));
        // A subquery source is wrapped in parentheses and aliased, and its values come before the
        // outer ones.
        SelectStatement fromSub = new SelectStatement().addFrom(sub, "c").addWhereANDValue("id", 1);
        assertEquals("SELECT * FROM (SELECT id FROM ciudad WHERE nombre = ?) AS c WHERE id = ?", fromSub.toPreparedString());
        assertArrayEquals(new Object[] {"O'Leary", 1}, fromSub.getFieldValues());

        // A null value still gets a column and a marker, and prints as NULL.
        InsertStatement insert = new InsertStatement("cliente").addNameValuePair("id", 1).addNameValuePair("nombre", null);
        assertEquals("INSERT INTO cliente (id, nombre) VALUES (?, ?)", insert.toPreparedString());
        assertEquals("INSERT INTO cliente (id, nombre) VALUES (1, NULL)", insert.toString());
        // A value count that differs from the column count raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> insert.setFieldValues(new Object[] {1}));
        // The calendar month argument is zero-based; dates print as quoted yyyyMMdd with no
        // separators.
        Date fecha = new GregorianCalendar(2024, 0, 15).getTime();
        assertEquals("INSERT INTO t (d) VALUES ('20240115')", new InsertStatement("t").addNameValuePair("d", fecha).toString());

        UpdateStatement update = new UpdateStatement("cliente").addSetValue("nombre", "Ana").addWhereANDValue("id", 1);
        assertEquals("UPDATE cliente SET nombre = ? WHERE id = ?", update.toPreparedString());
        assertEquals("UPDATE cliente SET nombre = 'Ana' WHERE id = 1", update.toString());
        assertArrayEquals(new Object[] {"Ana", 1}, update.getFieldValues());
        // With nothing to SET, the builder returns null, not text.
        assertNull(new UpdateStatement("cliente").addWhereANDValue("id", 1).toPreparedString());
        // addSet adds raw text with no marker, so only nombre and id are bound.
        UpdateStatement raw = new UpdateStatement("cliente").addSet("edad = edad + 1").addSetValue("nombre", "Ana").addWhereANDValue("id", 1);
        assertEquals("UPDATE cliente SET edad = edad + 1, nombre = ? WHERE id = ?", raw.toPreparedString());
        assertArrayEquals(new Object[] {"Ana", 1}, raw.getFieldValues());

        DeleteStatement delete = new DeleteStatement("cliente").addWhereANDValue("id", 1).addWhereOR("edad < 0");
        assertEquals("DELETE FROM cliente WHERE id = ? OR edad < 0", delete.toPreparedString());
        assertEquals("DELETE FROM cliente WHERE id = 1 OR edad < 0", delete.toString());
        assertArrayEquals(new Object[] {1}, delete.getFieldValues());
    }

    @Test
    void filtersParseAndTranslateSqlText() throws Exception {
        // Each single quote and backslash gets a backslash in front.
        assertEquals("a\\'b\\\\", DBFilters.sqlFilter("a'b\\"));
        // A line comment ends at the newline, which stays; a block comment is cut, leaving the
        // space before it.
        assertEquals("SELECT 1 \nFROM t ", DBFilters.removeSQLComments("SELECT 1 -- uno\nFROM t /* t */"));
        assertTrue(DBFilters.isNamedQuery("SELECT * FROM t WHERE id = :id"));
        // Markers inside quotes or comments do not count.
        assertFalse(DBFilters.isNamedQuery("SELECT ':id' FROM t -- :id"));
        assertTrue(DBFilters.isNumberedQuery("SELECT ?1"));
        // A bare ? is positional; only ?N counts as numbered.
        assertFalse(DBFilters.isNumberedQuery("SELECT ?"));
        assertTrue(DBFilters.isNamedQuery("SELECT * FROM t WHERE id = :id\nORDER BY id"));
        assertTrue(DBFilters.isNumberedQuery("SELECT ?1\nFROM t"));
        assertArrayEquals(new Integer[] {1, 2}, DBFilters.getParameterIndices("a = ?1\nAND b = ?2"));
        // Indices return in order of appearance with repeats kept, and the quoted ?3 is skipped.
        assertArrayEquals(new Integer[] {2, 10, 2}, DBFilters.getParameterIndices("a = ?2 AND b = ?10 OR c = ?2 AND d = '?3'"));
        List<String> names = new ArrayList<>();
        // :a and @b both become ?, and their names are appended in order to the list; the quoted
        // :x stays.
        assertEquals("UPDATE t SET a = ? WHERE b = ? AND c = ':x'",
                DBFilters.translateNamedQuery("UPDATE t SET a = :a WHERE b = @b AND c = ':x'", names));
        assertEquals("[a, b]", names.toString());
        assertEquals("SELECT * FROM t\nWHERE id = ?\nORDER BY id", DBFilters.translateNamedQuery("SELECT * FROM t\nWHERE id = :id\nORDER BY id", names));
        // The cast id::text is read as a broken marker and raises SQLException.
        assertThrows(SQLException.class, () -> DBFilters.translateNamedQuery("SELECT id::text FROM t", new ArrayList<String>()));
    }

    @Test
    void comparatorsFormatConditionsAndWildcards() {
        // compare places the column and the value text into the condition; IS_NOT_NULL ignores the
        // value.
        assertEquals("edad <= ?", NumberComparator.LESS_OR_EQUAL.compare("edad", "?"));
        assertEquals("id IN (1, 2)", NumberComparator.IN.compare("id", "1, 2"));
        assertEquals("edad IS NOT NULL", NumberComparator.IS_NOT_NULL.compare("edad", "?"));
        // FIND lower-cases the column, and addWildcards lower-cases the value to match: ANA gives
        // %ana%.
        assertEquals("LOWER(nombre) LIKE ?", StringComparator.FIND.compare("nombre", "?"));
        assertEquals("ab%", StringComparator.STARTS_WITH.addWildcards("ab"));
        // A literal % or _ is escaped before the wildcards are added, so 50% only matches the text
        // 50%.
        assertEquals("%50\\%%", StringComparator.CONTAINS.addWildcards("50%"));
        assertEquals("%a\\_b", StringComparator.ENDS_WITH.addWildcards("a_b"));
        assertEquals("%ana%", StringComparator.FIND.addWildcards("ANA"));
        assertEquals("Ana", StringComparator.EQUALS.addWildcards("Ana"));
        // EQUALS and LIKE return the value unchanged, wildcards included.
        assertEquals("a_b%", StringComparator.EQUALS.addWildcards("a_b%"));
        assertEquals("An_%", StringComparator.LIKE.addWildcards("An_%"));
    }

    @Test
    void dbManagerGivesDriverAndUrl() {
        // Lookup trims spaces but is case-sensitive, and null gives null.
        assertSame(DBManager.MYSQL, DBManager.getDBManager(" MYSQL "));
        assertNull(DBManager.getDBManager("mysql"));
        assertNull(DBManager.getDBManager(null));
        // The host part may carry a port; SQLite joins folder and name and adds .db.
        assertEquals("jdbc:postgresql://127.0.0.1:5432/ventas", DBManager.POSTGRES.getUrl("127.0.0.1:5432", "ventas"));
        assertEquals("jdbc:sqlite:/tmp/ventas.db", DBManager.SQLITE.getUrl("/tmp", "ventas"));
        assertEquals("jdbc:sqlserver://srv;databaseName=ventas", DBManager.SQL_SERVER.getUrl("srv", "ventas"));
        assertEquals("com.ibm.db2.jcc.DB2Driver", DBManager.DB2.getDriver());
        assertEquals("org.sqlite.JDBC", DBManager.SQLITE.getValue());
        assertArrayEquals(DBManager.values(), DBManager.MYSQL.getEnums());
    }
}
