package py.com.lib.util.templates;

/**
 * Marca a las clases que acceden a los datos de las entidades.
 */
public interface DataAccessObject {
}
