package py.com.lib.util.utilities;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import py.com.lib.util.exceptions.ObjectCreationException;

/**
 * Creacion de colecciones, arreglos y objetos.
 */
public final class Factory {

    private Factory() {}

    public static <K, V> Map<K, V> getHashMap() {
        return new HashMap<K, V>();
    }

    public static <K, V> Map<K, V> getLinkedHashMap() {
        return new LinkedHashMap<K, V>();
    }

    public static <T> Set<T> getHashSet() {
        return new HashSet<T>();
    }

    public static <T> List<T> getLinkedList() {
        return new LinkedList<T>();
    }

    public static <T> List<T> getArrayList() {
        return new ArrayList<T>();
    }

    public static <T> List<T> getArrayList(int initialCapacity) {
        return new ArrayList<T>(initialCapacity);
    }

    /**
     * Lista modificable con los elementos del arreglo.
     */
    public static <T> List<T> arrayToList(T[] array) {
        return new ArrayList<T>(Arrays.asList(array));
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] createArray(Class<T> classType, int length) {
        return (T[]) Array.newInstance(classType, length);
    }

    /**
     * Crea un objeto con el constructor publico sin argumentos de la clase.
     *
     * @throws ObjectCreationException La clase no tiene ese constructor o fallo al crearlo.
     */
    public static <T> T createObjectFromClassType(Class<T> classType) throws ObjectCreationException {
        try {
            return classType.getConstructor().newInstance();
        } catch (Exception e) {
            throw new ObjectCreationException(e);
        }
    }
}
