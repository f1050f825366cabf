package py.com.lib.util.utilities;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Utilidades de arreglos, fechas y textos.
 */
public final class Utilities {

    private Utilities() {}

    public static boolean arrayContains(int[] array, int value) {
        return findIndex(array, value) != -1;
    }

    public static boolean arrayContains(Object[] array, Object value) {
        return Arrays.asList(array).contains(value);
    }

    /**
     * @return La primera posicion del valor en el arreglo, o -1 si no esta.
     */
    public static int findIndex(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return Los elementos del primer arreglo que tambien estan en el segundo, en el orden del primero.
     */
    public static <T> T[] intersectArrays(T[] first, T[] second) {
        List<T> intersection = Factory.getArrayList();
        for (T element : first) {
            if (arrayContains(second, element)) {
                intersection.add(element);
            }
        }
        return intersection.toArray(Arrays.copyOf(first, 0));
    }

    /**
     * @return false si algun arreglo es null o si sus longitudes difieren.
     */
    public static boolean checkArraySizes(Object[]... arrays) {
        for (Object[] array : arrays) {
            if (array == null || array.length != arrays[0].length) {
                return false;
            }
        }
        return true;
    }

    public static String bytesToHexaString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static String dateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Igualdad que compara los arreglos por su contenido.
     */
    public static boolean equals(Object first, Object second) {
        return Arrays.deepEquals(new Object[] {first}, new Object[] {second});
    }

    /**
     * Texto de listas, mapas y arreglos con su contenido; null como "null".
     */
    public static String toString(Object object) {
        String text = Arrays.deepToString(new Object[] {object});
        return text.substring(1, text.length() - 1);
    }
}
