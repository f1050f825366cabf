package py.com.lib.database.service;

import py.com.lib.util.templates.DatabaseComparator;

/**
 * Sentencias para comparar numeros de una base de datos.
 */
public enum NumberComparator implements DatabaseComparator {
    /**
     * Igual. Campo = Valor
     */
    EQUALS("%s = %s"),
    /**
     * Mayor. Campo > Valor
     */
    GREATER_THAN("%s > %s"),
    /**
     * Menor. Campo < Valor
     */
    LESS_THAN("%s < %s"),
    /**
     * Mayor o igual. Campo >= Valor
     */
    GREATER_OR_EQUAL("%s >= %s"),
    /**
     * Menor o igual. Campo <= Valor
     */
    LESS_OR_EQUAL("%s <= %s"),
    /**
     * El valor se encuentra dentro. Campo IN (lista)
     */
    IN("%s IN (%s)"),
    /**
     * Datos nulos. Campo IS NULL
     */
    IS_NULL("%s IS NULL"),
    /**
     * Datos no nulos. Campo IS NOT NULL
     */
    IS_NOT_NULL("%s IS NOT NULL");
    /**
     * Expresion para realizar la comparacion.
     */
    private final String comparisonFormat;

    private NumberComparator(String comparisonFormat) {
        this.comparisonFormat = comparisonFormat;
    }

    @Override
    public String compare(String field, String value) {
        // The value is inserted unchanged, so it must already be a placeholder such as "?" or SQL
        // text. IN with "id" and "1, 2" gives "id IN (1, 2)". IS_NULL and IS_NOT_NULL have only
        // one %s, so String.format ignores the value.
        return String.format(comparisonFormat, field, value);
    }
}
