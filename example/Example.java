/*
 * Creates a product table in an SQLite database inside the folder given as the first argument. It
 * inserts two rows, updates the second one and commits. It then reads one row back by its key and
 * prints every row from a query. Each row goes through the Producto entity, whose field order
 * matches the table columns.
 */
import java.util.Arrays;

import py.com.lib.database.connection.DBManager;
import py.com.lib.database.service.Database;
import py.com.lib.util.templates.Entity;

/**
 * Ejemplo de uso: una tabla de productos en una base SQLite dentro de la carpeta recibida.
 */
public class Example {

    /**
     * Maps the producto table to an Entity with three fields. Their order, id, nombre and precio,
     * is the order of every value array.
     */
    public static class Producto extends Entity {
        public Producto() {
            setEntityName("producto");
            setFieldNames("id", "nombre", "precio");
            setFieldTypes(Integer.class, String.class, Integer.class);
            // Index 0 makes id the only primary key field.
            setPrimaryKeysIndices(0);
        }

        Producto(Integer id, String nombre, Integer precio) {
            // this() must run first: setFieldNames replaces the value array with three nulls, so
            // values set before it would be lost.
            this();
            setFieldValues(new Object[] {id, nombre, precio});
        }
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the folder that holds the database file; running with no argument throws
        // ArrayIndexOutOfBoundsException.
        Database db = new Database(DBManager.SQLITE, "ejemplo", null, null, args[0]);
        db.executeSQL("DROP TABLE IF EXISTS producto");
        db.executeSQL("CREATE TABLE producto (id INTEGER PRIMARY KEY, nombre VARCHAR(50), precio INTEGER)");
        db.insert(new Producto(1, "Cafe", 15000));
        db.insert(new Producto(2, "Te", 9000));
        db.update(new Producto(2, "Te verde", 11000));
        db.commit();

        // Only id is set; nombre and precio are passed as null.
        Producto cafe = db.load(new Producto(1, null, null));
        System.out.println("load: " + Arrays.toString(cafe.getFieldValues()));
        for (Producto producto : db.query(Producto.class)) {
            System.out.println("query: " + Arrays.toString(producto.getFieldValues()));
        }
        db.closeConnection();
    }
}
