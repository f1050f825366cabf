package py.com.lib.util.templates;

/**
 * Forma de comparar un campo con un valor en una sentencia SQL.
 */
public interface DatabaseComparator {

    /**
     * @param field El campo.
     * @param value El valor, ya preparado como texto SQL o como "?".
     * @return La condicion SQL.
     */
    String compare(String field, String value);
}
