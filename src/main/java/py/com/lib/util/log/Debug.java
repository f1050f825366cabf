package py.com.lib.util.log;

import java.util.logging.Logger;

/**
 * Mensajes de depuracion (por ejemplo el SQL que se ejecuta), enviados a
 * <i>java.util.logging</i> con nivel FINE bajo el nombre del contexto.
 */
public final class Debug {

    private Debug() {}

    public static void message(String context, Object message) {
        Logger.getLogger(context).fine(String.valueOf(message));
    }

    /**
     * Continuacion del ultimo mensaje del contexto, por ejemplo la cantidad de
     * registros de la sentencia anterior.
     */
    public static void append(String context, Object message) {
        message(context, "\t" + message);
    }
}
