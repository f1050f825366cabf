package py.com.lib.util.values;

import java.util.Map;

import py.com.lib.util.utilities.Factory;

/**
 * Variables globales de la aplicacion, sueltas o agrupadas en contextos
 * (por ejemplo "lib_dataBase" para la conexion a la base de datos).
 */
public final class Variables {

    private static final Map<String, Object> VARIABLES = Factory.getHashMap();
    private static final Map<String, Map<String, Object>> CONTEXTS = Factory.getHashMap();

    private Variables() {}

    public static synchronized void set(String name, Object value) {
        VARIABLES.put(name, value);
    }

    /**
     * Asigna una variable dentro del contexto, que se crea si no existe.
     */
    public static synchronized void set(String context, String name, Object value) {
        Map<String, Object> variables = CONTEXTS.get(context);
        if (variables == null) {
            variables = Factory.getHashMap();
            CONTEXTS.put(context, variables);
        }
        variables.put(name, value);
    }

    public static synchronized boolean existsContext(String context) {
        return CONTEXTS.containsKey(context);
    }

    public static synchronized Object get(String name) {
        return VARIABLES.get(name);
    }

    public static synchronized Object get(String context, String name) {
        Map<String, Object> variables = CONTEXTS.get(context);
        return variables == null ? null : variables.get(name);
    }

    /**
     * @return El valor si existe y es del tipo indicado; null en otro caso.
     */
    public static <T> T get(Class<T> type, String name) {
        return cast(type, get(name));
    }

    public static <T> T get(String context, Class<T> type, String name) {
        return cast(type, get(context, name));
    }

    public static boolean contains(Class<?> type, String name) {
        return get(type, name) != null;
    }

    public static boolean contains(String context, Class<?> type, String name) {
        return get(context, type, name) != null;
    }

    private static <T> T cast(Class<T> type, Object value) {
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
