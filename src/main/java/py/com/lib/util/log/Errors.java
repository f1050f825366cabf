package py.com.lib.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registro de errores que no se vuelven a lanzar.
 */
public final class Errors {

    private static final Logger LOGGER = Logger.getLogger(Errors.class.getName());

    private Errors() {}

    /**
     * Informa un error que no se relanza.
     */
    public static void message(Throwable throwable) {
        LOGGER.log(Level.WARNING, throwable.getMessage(), throwable);
    }

    /**
     * Un error esperado que se ignora a proposito; solo queda en el nivel FINEST.
     */
    public static void ignore(Throwable throwable) {
        LOGGER.log(Level.FINEST, throwable.getMessage(), throwable);
    }
}
