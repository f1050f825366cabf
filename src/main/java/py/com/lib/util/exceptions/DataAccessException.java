package py.com.lib.util.exceptions;

/**
 * No se pudo acceder a los datos (conexion, consulta o actualizacion fallida).
 */
public class DataAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(Throwable cause) {
        super(cause);
    }
}
