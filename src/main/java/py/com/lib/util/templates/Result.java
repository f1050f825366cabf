package py.com.lib.util.templates;

import py.com.lib.util.utilities.Utilities;

/**
 * Registro generico de una consulta, con los campos que devolvio la base de datos.
 */
public class Result extends Entity implements Cloneable {

    /**
     * Copia del registro con su propio arreglo de valores.
     */
    @Override
    public Result clone() {
        try {
            Result clone = (Result) super.clone();
            clone.setFieldValues(getFieldValues().clone());
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return Los campos principales con sus valores en una linea, por ejemplo "id: 1, nombre: Ana".
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (int index : mainFields) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(getFieldName(index)).append(": ").append(Utilities.toString(getFieldValue(index)));
        }
        return sb.toString();
    }
}
