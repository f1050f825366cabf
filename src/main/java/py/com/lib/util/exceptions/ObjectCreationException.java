package py.com.lib.util.exceptions;

/**
 * No se pudo crear un objeto a partir de su clase.
 */
public class ObjectCreationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObjectCreationException(Throwable cause) {
        super(cause);
    }
}
