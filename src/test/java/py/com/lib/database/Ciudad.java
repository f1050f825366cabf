/*
 * Test entity for a two-column ciudad table with id as its key; Cliente refers to it through a
 * foreign key.
 */
package py.com.lib.database;

import py.com.lib.util.templates.Entity;

public class Ciudad extends Entity {
    public Ciudad() {
        setEntityName("ciudad");
        setFieldNames("id", "nombre");
        setFieldTypes(Integer.class, String.class);
        setPrimaryKeysIndices(0);
    }
}
