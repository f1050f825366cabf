/*
 * Test entity for the cliente table, whose fourth field, ciudad_id, points to Ciudad. The helper
 * of builds an instance with all four values in field order.
 */
package py.com.lib.database;

import py.com.lib.util.templates.Entity;

public class Cliente extends Entity {
    public Cliente() {
        setEntityName("cliente");
        setFieldNames("id", "nombre", "edad", "ciudad_id");
        setFieldTypes(Integer.class, String.class, Integer.class, Integer.class);
        setPrimaryKeysIndices(0);
        // Index 3 is ciudad_id; this call also sizes the loaded foreign-entity array to one slot.
        setForeignKeysIndices(3);
        setForeignEntityTypes(Ciudad.class);
    }

    static Cliente of(Integer id, String nombre, Integer edad, Integer ciudadId) {
        Cliente cliente = new Cliente();
        // The array must follow the order id, nombre, edad, ciudad_id.
        cliente.setFieldValues(new Object[] {id, nombre, edad, ciudadId});
        return cliente;
    }
}
