package py.com.lib.database.service;

import py.com.lib.util.templates.DatabaseComparator;

/**
 * Sentencias para comparar cadenas de una base de datos.
 */
public enum StringComparator implements DatabaseComparator {
    /**
     * Igual. Campo = Valor
     */
    EQUALS("%s = %s", "%s"),
    /**
     * Se aplica un filtro a traves del smbolo % que es el comodin de las bases
     * de datos para definir que algunos caracteres de los datos no importan.
     * LIKE "Valor%" compara con aquellos datos que inician con "Valor",
     * LIKE "%Valor" compara con aquellos datos que terminan con "Valor",
     * LIKE "%Valor%" compara con aquellos datos que contengan a "Valor"
     * Campo LIKE Valor
     */
    LIKE("%s LIKE %s", "%s"),
    /**
     * Compara con aquellos datos que inician con el Valor. Campo LIKE "Valor%"
     */
    STARTS_WITH("%s LIKE %s", "%s%%"),
    /**
     * Compara con aquellos datos que terminan con el Valor. Campo LIKE "%Valor"
     */
    ENDS_WITH("%s LIKE %s", "%%%s"),
    /**
     * Compara con aquellos datos que contengan al Valor. Campo LIKE "%Valor%"
     */
    CONTAINS("%s LIKE %s", "%%%s%%"),
    /**
     * Encontrar el Valor sin importar la posicion de los caracteres y sin
     * diferencia si son mayusculas o minusculas. LOWER(Campo) LIKE "%Valor%"
     */
    FIND("LOWER(%s) LIKE %s", "%%%s%%");
    /**
     * Expresion para realizar la comparacion.
     */
    private final String comparisonFormat;
    /**
     * Para agregar comodines.
     */
    private final String wildcardFormat;

    private StringComparator(String comparisonFormat, String wildcardFormat) {
        this.comparisonFormat = comparisonFormat;
        this.wildcardFormat = wildcardFormat;
    }

    @Override
    public String compare(String field, String value) {
        // The value is inserted unchanged, as in NumberComparator. With "?", LIKE gives "nombre
        // LIKE ?" and FIND gives "LOWER(nombre) LIKE ?".
        return String.format(comparisonFormat, field, value);
    }

    /**
     * Agregar un comodin a la cadena recibida para buscarla en las bases de
     * datos. Ej.
     * <br><br>
     * <blockquote><pre>
     * Object value = "a";
     * sentencia.setString(index, EQUALS.addWildcards(value.toString()));
     *
     * // y se imprimira
     * set string a
     *
     * Object value = "a";
     * sentencia.setString(index, STARTS_WITH.addWildcards(value.toString()));
     *
     * // y se mostrara
     * set string a%
     * </pre></blockquote>
     *
     * @param data La cadena a la que se agregara un comodin para buscarla en
     * una base de datos.
     * @return La cadena con un comodin agregado.
     */
    public String addWildcards(String data) {
        // For the comparators that add wildcards, literal % and _ in the data are escaped with a
        // backslash first, so where backslash is the LIKE escape character only the wildcards from
        // wildcardFormat stay active. "50%" with CONTAINS gives "%50\%%". EQUALS compares the
        // data as it is, and LIKE keeps the caller's own wildcards.
        if (this != StringComparator.EQUALS && this != StringComparator.LIKE) {
            data = data.replace("%", "\\%");
            data = data.replace("_", "\\_");
        }
        if (this == StringComparator.FIND) {
            // Lowercased to match LOWER(field) in the FIND format.
            data = data.toLowerCase();
        }
        // %% in the format is a literal %, so STARTS_WITH turns "ab" into "ab%". A null data
        // throws NullPointerException at the first replace; EQUALS and LIKE turn it into "null".
        return String.format(wildcardFormat, data);
    }
}
