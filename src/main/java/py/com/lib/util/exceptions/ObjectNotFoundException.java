package py.com.lib.util.exceptions;

/**
 * No existe el objeto buscado (un campo de una entidad, un recurso).
 */
public class ObjectNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message) {
        super(message);
    }
}
