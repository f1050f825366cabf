/*
 * Loads key=value text from a stream once, at construction, into a plain string map. The stream is
 * closed whether loading succeeds or fails.
 */
package py.com.lib.util.files;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

import py.com.lib.util.utilities.Factory;

/**
 * Lee un archivo de propiedades (clave=valor) y cierra el flujo.
 */
public class PropertiesManager {

    private final Map<String, String> properties = Factory.getHashMap();

    public PropertiesManager(InputStream inputStream) {
        Properties loaded = new Properties();
        // try-with-resources closes the caller's stream, so it cannot be read again afterwards.
        try (InputStream input = inputStream) {
            loaded.load(input);
        } catch (IOException e) {
            // I/O errors are rethrown unchecked, so the constructor declares no exception.
            throw new UncheckedIOException(e);
        }
        // Copies each pair so callers get a Map<String, String> instead of a Properties object.
        for (String name : loaded.stringPropertyNames()) {
            properties.put(name, loaded.getProperty(name));
        }
    }

    /**
     * Returns the internal map itself, so changes made by a caller are seen by later callers.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
