package py.com.lib.util.utilities;

import java.io.InputStream;

import py.com.lib.util.exceptions.ObjectNotFoundException;

/**
 * Acceso a los recursos del class path.
 */
public final class ResourcesManager {

    private ResourcesManager() {}

    /**
     * @param resourceName Nombre del recurso en el class path, por ejemplo "sql/datos.sql".
     * @throws ObjectNotFoundException El recurso no existe.
     */
    public static InputStream getResourceInputStream(String resourceName) {
        InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
        if (inputStream == null) {
            throw new ObjectNotFoundException("Recurso no encontrado: " + resourceName);
        }
        return inputStream;
    }

    public static String getLineSeparator() {
        return System.lineSeparator();
    }
}
