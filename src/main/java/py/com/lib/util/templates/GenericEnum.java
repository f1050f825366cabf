package py.com.lib.util.templates;

/**
 * Enumerador con un valor asociado a cada constante.
 */
public interface GenericEnum {

    Object getValue();

    GenericEnum[] getEnums();
}
