package py.com.lib.util.templates;

import py.com.lib.util.exceptions.ObjectNotFoundException;

/**
 * Entidad (tabla) de una base de datos: nombre, esquema, campos con sus tipos y
 * valores, claves primarias y claves foraneas.
 * <br><br>
 * Ej. <blockquote><pre>
 * public class Cliente extends Entity {
 *     public Cliente() {
 *         setEntityName("cliente");
 *         setFieldNames("id", "nombre", "ciudad_id");
 *         setFieldTypes(Integer.class, String.class, Integer.class);
 *         setPrimaryKeysIndices(0);
 *         setForeignKeysIndices(2);
 *         setForeignEntityTypes(Ciudad.class);
 *     }
 * }
 * </pre></blockquote>
 * Una entidad nueva tiene todos sus valores en null, uno por campo.
 */
public abstract class Entity {

    private String entityName;
    private String schema;
    private String[] fieldNames = new String[0];
    private String[] fieldTitles = new String[0];
    private Class<?>[] fieldTypes = new Class<?>[0];
    private Object[] fieldValues = new Object[0];
    int[] mainFields = new int[0];
    private int[] primaryKeysIndices = new int[0];
    private int[] foreignKeysIndices = new int[0];
    private Class<?>[] foreignEntityTypes = new Class<?>[0];
    private Entity[] foreignEntities = new Entity[0];

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSchema() {
        return schema;
    }

    /**
     * @param schema Esquema de la entidad; si es null se usa el de la base de datos.
     */
    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    /**
     * @return Los nombres de los campos en las posiciones indicadas.
     */
    public String[] getFieldNames(Integer[] indices) {
        String[] names = new String[indices.length];
        for (int i = 0; i < indices.length; i++) {
            names[i] = fieldNames[indices[i]];
        }
        return names;
    }

    /**
     * Define los campos; todos los valores quedan en null.
     */
    public void setFieldNames(String... fieldNames) {
        this.fieldNames = fieldNames;
        this.fieldValues = new Object[fieldNames.length];
    }

    public void setFieldTitles(String... fieldTitles) {
        this.fieldTitles = fieldTitles;
    }

    public String getFieldName(int index) {
        return fieldNames[index];
    }

    /**
     * @return La posicion del campo (sin distinguir mayusculas), o -1 si no existe.
     */
    public int getFieldIndex(String fieldName) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    public int getNumberOfFields() {
        return fieldNames.length;
    }

    public Class<?>[] getFieldTypes() {
        return fieldTypes;
    }

    public void setFieldTypes(Class<?>... fieldTypes) {
        this.fieldTypes = fieldTypes;
    }

    public Class<?> getFieldType(String fieldName) {
        return fieldTypes[existingFieldIndex(fieldName)];
    }

    public Object[] getFieldValues() {
        return fieldValues;
    }

    public void setFieldValues(Object[] fieldValues) {
        this.fieldValues = fieldValues;
    }

    public Object getFieldValue(int index) {
        return fieldValues[index];
    }

    /**
     * @throws ObjectNotFoundException La entidad no tiene ese campo.
     */
    public Object getFieldValue(String fieldName) {
        return fieldValues[existingFieldIndex(fieldName)];
    }

    public void setFieldValue(int index, Object value) {
        fieldValues[index] = value;
    }

    /**
     * @param mainFields Posiciones de los campos que describen a un registro.
     */
    public void setMainFields(int... mainFields) {
        this.mainFields = mainFields;
    }

    public int[] getPrimaryKeyFieldsIndices() {
        return primaryKeysIndices;
    }

    public void setPrimaryKeysIndices(Integer... primaryKeysIndices) {
        this.primaryKeysIndices = toIntArray(primaryKeysIndices);
    }

    public int[] getForeignKeyFieldsIndices() {
        return foreignKeysIndices;
    }

    public void setForeignKeysIndices(Integer... foreignKeysIndices) {
        this.foreignKeysIndices = toIntArray(foreignKeysIndices);
        this.foreignEntities = new Entity[foreignKeysIndices.length];
    }

    /**
     * @param foreignEntityTypes Clase de la entidad referida por cada clave foranea, en el orden
     * de {@link #setForeignKeysIndices(Integer...)}.
     */
    public void setForeignEntityTypes(Class<?>... foreignEntityTypes) {
        this.foreignEntityTypes = foreignEntityTypes;
    }

    /**
     * @param position Posicion entre las claves foraneas.
     * @return La clase de la entidad foranea, o null si no esta definida.
     */
    public Class<?> getForeignEntityType(int position) {
        return position < foreignEntityTypes.length ? foreignEntityTypes[position] : null;
    }

    /**
     * @param position Posicion entre las claves foraneas.
     * @return La entidad foranea cargada, o null si no se cargo.
     */
    public Entity getForeignEntity(int position) {
        return foreignEntities[position];
    }

    public void setForeignEntity(int position, Entity foreignEntity) {
        foreignEntities[position] = foreignEntity;
    }

    private int existingFieldIndex(String fieldName) {
        int index = getFieldIndex(fieldName);
        if (index == -1) {
            throw new ObjectNotFoundException("Campo no encontrado: " + fieldName);
        }
        return index;
    }

    private static int[] toIntArray(Integer[] values) {
        int[] array = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            array[i] = values[i];
        }
        return array;
    }
}
