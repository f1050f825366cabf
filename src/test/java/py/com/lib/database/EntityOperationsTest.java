/*
 * Runs Database's entity operations on the SQLite fixture and checks results through load, query
 * and nombres. The assertions expect three clients at first: Ana, aged 30, in city 1 (Asuncion);
 * Juan with no age or city; and Maria, over 40, in city 1. Cliente.of takes id, nombre, edad and
 * ciudad_id in that order, and a null leaves that field unset.
 */
package py.com.lib.database;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import py.com.lib.database.service.NumberComparator;
import py.com.lib.database.service.StringComparator;
import py.com.lib.database.sql.WhereExpression;
import py.com.lib.util.exceptions.DataAccessException;
import py.com.lib.util.templates.DatabaseComparator;

/** Entity insert, update, store, delete, load, query, search, count and batches on SQLite. */
class EntityOperationsTest extends SqliteTest {

    @Test
    void insertStoresTheEntityAndRefusesAllNullValues() throws Exception {
        assertEquals(1, db.insert(Cliente.of(4, "Pedro", null, 1)));
        assertEquals(asList(4, "Pedro", null, 1), asList(db.load(Cliente.of(4, null, null, null)).getFieldValues()));
        // With every field null there is nothing to insert, and the DataAccessException carries
        // this message.
        DataAccessException e = assertThrows(DataAccessException.class, () -> db.insert(new Cliente()));
        assertEquals("No hay campos que insertar", e.getMessage());
    }

    @Test
    void updateWritesNullsWhileUpdateAvailableFieldsKeepsThem() throws Exception {
        // Only non-null fields are written, so edad 30 and ciudad_id 1 survive; update below
        // writes every field and clears them.
        assertEquals(1, db.updateAvailableFields(Cliente.of(1, "Ana Maria", null, null)));
        assertEquals(asList(1, "Ana Maria", 30, 1), asList(db.load(Cliente.of(1, null, null, null)).getFieldValues()));
        assertEquals(1, db.update(Cliente.of(1, "Ana", null, null)));
        assertEquals(asList(1, "Ana", null, null), asList(db.load(Cliente.of(1, null, null, null)).getFieldValues()));
        assertThrows(DataAccessException.class, () -> db.update(Cliente.of(null, "X", 1, null)));
        assertThrows(DataAccessException.class, () -> db.updateAvailableFields(Cliente.of(null, "X", 1, null)));
    }

    @Test
    void storeInsertsNewRowsAndUpdatesExistingOnes() throws Exception {
        assertFalse(db.exists(Cliente.of(5, null, null, null)));
        // store checks the key: id 5 is absent, so it inserts; id 2 exists, so the later call
        // updates.
        db.store(Cliente.of(5, "Luis", 20, 1));
        assertTrue(db.exists(Cliente.of(5, null, null, null)));
        // Only edad changes, to 21, which is why nombre and ciudad_id still read Luis and 1.
        db.storeAvailableFields(Cliente.of(5, null, 21, null));
        db.store(Cliente.of(2, "Juan Jose", 50, null));
        assertEquals(asList(5, "Luis", 21, 1), asList(db.load(Cliente.of(5, null, null, null)).getFieldValues()));
        assertEquals("Juan Jose", db.load(Cliente.of(2, null, null, null)).getFieldValue("nombre"));
    }

    @Test
    void deleteRemovesByKeyByExampleOrAll() throws Exception {
        assertEquals(1, db.delete(Cliente.of(2, null, null, null)));
        // Deletes every row matching the example's non-null fields, here the two clients of city
        // 1, and returns that count.
        assertEquals(2, db.deleteAll(Cliente.of(null, null, null, 1)));
        db.insert(Cliente.of(6, "Rosa", 1, null));
        assertEquals(1, db.deleteAll(Cliente.class));
        assertEquals(0, db.query(Cliente.class).length);
        assertThrows(DataAccessException.class, () -> db.delete(new Cliente()));
    }

    @Test
    void loadReadsByKeyWithItsForeignEntities() throws Exception {
        assertNull(db.load(Cliente.of(99, null, null, null)));
        // The true flag also loads foreign entities; slot 0 holds the city referenced by
        // ciudad_id.
        Cliente ana = db.load(Cliente.of(1, null, null, null), true);
        assertEquals("Asuncion", ana.getForeignEntity(0).getFieldValue("nombre"));
        Cliente maria = db.loadForeignEntities(db.load(Cliente.of(3, null, null, null)), "ciudad_id");
        assertEquals("Asuncion", maria.getForeignEntity(0).getFieldValue("nombre"));
        assertNull(db.loadForeignEntities(db.load(Cliente.of(2, null, null, null))).getForeignEntity(0));
        assertThrows(DataAccessException.class, () -> db.loadForeignEntities(ana, 1));
    }

    @Test
    void queryFiltersByExampleComparatorsAndExpressions() throws Exception {
        assertEquals(asList("Ana", "Juan", "Maria"), nombres(db.query(Cliente.class)));
        assertEquals(asList("Ana", "Maria"), nombres(db.query(Cliente.of(null, null, null, 1))));
        // Comparators line up with fields by position. A null slot leaves that field to plain
        // example matching, and IS_NULL on edad finds Juan even though the example's edad is null.
        DatabaseComparator[] isNull = {null, null, NumberComparator.IS_NULL, null};
        assertEquals(asList("Juan"), nombres(db.query(new Cliente(), isNull)));
        DatabaseComparator[] isNotNull = {null, StringComparator.STARTS_WITH, NumberComparator.IS_NOT_NULL, null};
        // STARTS_WITH makes Ma a prefix, which only Maria passes; IS_NOT_NULL needs no value.
        assertEquals(asList("Maria"), nombres(db.query(Cliente.of(null, "Ma", null, null), isNotNull)));
        DatabaseComparator[] equalsNull = {null, null, NumberComparator.EQUALS, null};
        // EQUALS on a null edad finds nothing, unlike IS_NULL, so a null value is not turned into
        // an IS NULL test.
        assertEquals(0, db.query(new Cliente(), equalsNull).length);
        WhereExpression older = new WhereExpression("edad", NumberComparator.GREATER_THAN, 35);
        // Adds edad > 35 to the city 1 example; Ana, at 30, drops out.
        assertEquals(asList("Maria"), nombres(db.query(Cliente.of(null, null, null, 1), older)));
    }

    @Test
    void searchMatchesEveryWordInAnyField() throws Exception {
        // Every space-separated word must match some field: 1 excludes Juan, who has neither id 1
        // nor city 1, and lowercase mar still finds Maria.
        assertEquals(asList("Ana", "Maria"), nombres(db.search(Cliente.class, "A 1")));
        assertEquals(asList("Maria"), nombres(db.search(Cliente.class, "mar 45")));
        assertEquals(3, db.search(Cliente.class, " ").length);
        assertEquals(asList("Ana", "Maria"), nombres(db.search(Cliente.of(null, "A", null, 1))));
    }

    @Test
    void countReturnsTheNumberOfRows() throws Exception {
        assertEquals(3, db.count(new Cliente()));
    }

    @Test
    void batchesInsertWithoutKeysAndUpdateByKey() throws Exception {
        assertEquals(2, db.insertBatch(new Cliente[] {Cliente.of(null, "Eva", 22, null), Cliente.of(null, "Leo", 33, 1)}));
        assertEquals(asList("Ana", "Juan", "Maria", "Eva", "Leo"), nombres(db.query(Cliente.class)));
        assertEquals(2, db.updateBatch(asList(Cliente.of(1, "Ana B", 31, 1), Cliente.of(2, "Juan B", 41, null))));
        // The batch changes survive this rollback, so they are already committed when the batch
        // calls return.
        db.rollback();
        assertEquals(asList("Ana B", "Juan B", "Maria", "Eva", "Leo"), nombres(db.query(Cliente.class)));
    }
}
