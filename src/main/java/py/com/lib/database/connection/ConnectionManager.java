package py.com.lib.database.connection;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import py.com.lib.database.values.Values;
import py.com.lib.util.log.Debug;

/**
 * Facilita la gestion de las {@link DBConnection}, para que sea posible
 * compartir una conexion en el caso de existir.
 * <br><br>
 * Ej. <blockquote><pre>
   public final void connect() throws ClassNotFoundException, SQLException {
        //si hay un cambio en alguno de los parametros se cerrara la conexion
        //actual en caso de existir, y creara uno nuevo
        DBConnection connection = ConnectionManager.getConnection(
                DBManager.MYSQL, DATA_BASE, USER, PASSWORD, HOST);

        //hace lo mismo que el ejemplo anterior pero usa una clave diferente a la
        //por defecto. Esta clave puede ser cualquier objeto, en este caso estoy
        //usando cadenas.
        String key = "la clave";
        DBConnection connection = ConnectionManager.getConnection(
                key, DBManager.MYSQL, DATA_BASE, USER, PASSWORD, HOST);

        //para cerrar todas las conexiones abiertas
        ConnectionManager.closeAllConnections();

        //para mostrar informacion sobre las conexiones
        String info = ConnectionManager.connectionsToString();
        System.out.println(info);
    }
   </pre></blockquote>
 */
public final class ConnectionManager {

    /**
     * Shared by every thread. All reads and writes of this map in the class happen inside
     * synchronized(connectionMap), which is also the monitor used by notifyAll. Keys are matched
     * with equals and hashCode, so two equal keys share one connection.
     */
    private static Map<Object, DBConnection> connectionMap;

    static {
        connectionMap = new HashMap<Object, DBConnection>();
    }

    /**
     * Only static methods, so no instances are created.
     */
    private ConnectionManager() {

    }

    /**
     * Devuelve la conexion identificada por la clave por defecto {@link
     * ConnectionManager#getDefaultKey()}
     * <br><br>
     * Ej.
     * <blockquote><pre>
       DBConnection connection = ConnectionManager.getConnection();
     * </pre></blockquote>
     *
     * @return La conexion identificada por la clave por defecto.
     * @throws java.lang.ClassNotFoundException
     * @throws java.sql.SQLException
     */
    public static DBConnection getConnection() throws ClassNotFoundException, SQLException {
        Object key = getDefaultKey();
        return getConnection(key);
    }

    /**
     * Devuelve la conexion identificada por la clave.
     * <br><br>
     * Ej.
     * <blockquote><pre>
       String key = "la clave";
       DBConnection connection = ConnectionManager.getConnection(key);
     * </pre></blockquote>
     *
     * @param key Una clave para identificar a la conexion. Esta clave puede ser
     * cualquier objeto no nulo.
     * @return La conexion identificada por la clave.
     * @throws java.lang.ClassNotFoundException
     * @throws java.sql.SQLException
     */
    public static DBConnection getConnection(Object key) throws ClassNotFoundException, SQLException {
        // A null key is rejected before locking, so no entry is ever stored under null, which
        // HashMap would otherwise accept.
        if (key == null) {
            throw new IllegalArgumentException(Values.Messages.ERROR_CONNECTION_KEY);
        }

        synchronized (connectionMap) {
            DBConnection connection = connectionMap.get(key);
            // The new entry is stored before connect() runs. If connecting throws, the unconnected
            // entry stays in the map and the next call with this key retries connect() on the same
            // instance.
            if (connection == null) {
                connection = new DBConnection(key);
                connectionMap.put(key, connection);
                Debug.message(Values.Constants.DATABASE_CONTEXT, "Conexiones: " + connectionMap.size());
            }
            // A stored connection that is no longer connected is reopened in place, so callers
            // keep receiving the same instance for the key.
            if (!connection.isConnected()) {
                connection.connect();
            }
            // notifyAll requires holding the monitor of connectionMap, which this block does. It
            // wakes any thread waiting on that map.
            connectionMap.notifyAll();
            return connection;
        }
    }

    /**
     * Devuelve la conexion identificada por la clave por defecto {@link
     * ConnectionManager#getDefaultKey()}.
     * <br><br>
     * Ej.
     * <blockquote><pre>
     * //estos datos muestan pedidos por el constructor y metodo
     * //de conexion de la clase DBConnection.
     *
     * String host = "172.16.15.10";
     * String dataBase = "base";
     * String user = "usuario";
     * String password = "contrasenia";
     *
     * DBConnection connection;
     * connection = getConnection(MYSQL, dataBase, user, password, host);
     *
     * //aqui se detecta un cambio en uno de los parametros
     * connection = getConnection(SQL_SERVER, dataBase, "UID", "PASSWORD", host);
     * </pre></blockquote>
     *
     * @param dbManager El <i>DBManager</i>.
     * @param database Nombre de la base de datos.
     * @param user Usuario de la base de datos.
     * @param password Contrasenia para acceder a la base de datos.
     * @param host La direccion IP o dominio.
     * @return La conexion identificada por la clave por defecto.
     * @throws java.lang.ClassNotFoundException
     * @throws java.sql.SQLException
     */
    public static DBConnection getConnection(DBManager dbManager,
            String database, String user, String password, String host)
            throws ClassNotFoundException, SQLException {
        Object key = getDefaultKey();
        return getConnection(key, dbManager, database, user, password, host);
    }

    /**
     * Devuelve la conexion identificada por la clave.
     * <br><br>
     * Ej.
     * <blockquote><pre>
     * //estos datos muestan pedidos por el constructor y metodo
     * //de conexion de la clase DBConnection.
     *
     * String host = "172.16.15.10";
     * String dataBase = "base";
     * String user = "usuario";
     * String password = "contrasenia";
     *
     * String key = "clave";
     * String key2 = "otra";
     *
     * DBConnection connection;
     * connection = getConnection(key, MYSQL, dataBase, user, password, host);
     *
     * //aqui se detecta un cambio en uno de los parametros de la
     * //misma clave, asi que cierra la conexion actual (en caso de existir) y
     * //crea uno nuevo
     * connection = getConnection(key, SQL_SERVER, dataBase, "UID", "PASSWORD", host);
     *
     * connection = getConnection(key2, MYSQL, dataBase, user, password, host);
     *
     *
     * System.out.println(connectionsToString());
     * connection = getConnection(key2, MYSQL, dataBase, user, password, host);
     * //devuelve la misma conexion de antes sin cambios en los parametros
     *
     * </pre></blockquote>
     *
     * @param key Una clave para identificar a la conexion. Esta clave puede ser
     * cualquier objeto no nulo.
     * @param dbManager El <i>DBManager</i>.
     * @param database Nombre de la base de datos.
     * @param user Usuario de la base de datos.
     * @param password Contrasenia para acceder a la base de datos.
     * @param host La direccion IP o dominio.
     * @return La conexion identificada por la clave.
     * @throws java.lang.ClassNotFoundException
     * @throws java.sql.SQLException
     */
    public static DBConnection getConnection(Object key,
            DBManager dbManager, String database, String user,
            String password, String host) throws ClassNotFoundException, SQLException {

        if (key == null) {
            throw new IllegalArgumentException(Values.Messages.ERROR_CONNECTION_KEY);
        }

        synchronized (connectionMap) {
            DBConnection currentConnection = connectionMap.get(key);
            // The candidate is built from the parameters only to compare it with the stored one,
            // and DBConnection.equals decides what counts as a change. With no stored entry,
            // equals(null) is false and the else branch runs.
            DBConnection newConnection = new DBConnection(key, dbManager, database, user, password, host);

            DBConnection connection;
            if (newConnection.equals(currentConnection)) {
                // Same parameters: the candidate is discarded and the stored instance is reused,
                // reconnected if needed.
                if (!currentConnection.isConnected()) {
                    currentConnection.connect();
                }
                connection = currentConnection;
            } else {
                // Parameters changed: the old connection is closed before the new one is opened,
                // so a key never holds two open connections.
                if (currentConnection != null) {
                    currentConnection.closeConnection();
                }
                newConnection.connect();
                connectionMap.remove(key);
                connectionMap.put(key, newConnection);
                Debug.message(Values.Constants.DATABASE_CONTEXT, "Conexiones: " + connectionMap.size());
                connection = newConnection;
            }
            connectionMap.notifyAll();
            return connection;
        }
    }

    /**
     * Cierra la conexion identificada por la clave por defecto {@link
     * ConnectionManager#getDefaultKey()}. Ver {@link
     * DBConnection#closeConnection()}.
     *
     * @throws java.sql.SQLException
     */
    public static void closeConnection() throws SQLException {
        Object key = getDefaultKey();
        closeConnection(key);
    }

    /**
     * Cierra la conexion identificada por la clave. Ver {@link
     * DBConnection#closeConnection()}.
     *
     * @param key La clave.
     * @throws java.sql.SQLException
     */
    public static void closeConnection(Object key) throws SQLException {
        if (key == null) {
            throw new IllegalArgumentException(Values.Messages.ERROR_CONNECTION_KEY);
        }

        synchronized (connectionMap) {
            // A key with no entry is not an error; the remove, log and notify still run.
            DBConnection connection = connectionMap.get(key);
            if (connection != null) {
                connection.closeConnection();
            }
            connectionMap.remove(key);
            Debug.message(Values.Constants.DATABASE_CONTEXT, "Conexiones: " + connectionMap.size());
            connectionMap.notifyAll();
        }
    }

    /**
     * Cierra todas las conexiones segun la {@link DBConnection#closeConnection()}.
     *
     * @throws java.sql.SQLException
     */
    public static void closeAllConnections() throws SQLException {
        synchronized (connectionMap) {
            // The entry set is only iterated while the lock is held. Closing happens before
            // clear(), so every stored connection gets closeConnection().
            Set<Entry<Object, DBConnection>> set = connectionMap.entrySet();
            for (Entry<Object, DBConnection> entry : set) {
                DBConnection connection = entry.getValue();
                if (connection != null) {
                    connection.closeConnection();
                }
            }
            connectionMap.clear();
            Debug.message(Values.Constants.DATABASE_CONTEXT, "Conexiones: " + connectionMap.size());
            connectionMap.notifyAll();
        }
    }

    /**
     * Devuelve la cantidad de conexiones que existen.
     *
     * @return Cantidad de conexiones.
     */
    public static int getNumberOfConnections() {
        // Counts keys, whether or not each connection is currently connected.
        return connectionMap.size();
    }

    /**
     * Devuelve el estado de todas las conexiones.
     *
     * @return Estado de las conexiones.
     */
    public static String connectionsToString() {
        StringBuilder sb = new StringBuilder();
        // Holding the lock keeps the entry set from changing during iteration, which would
        // otherwise throw ConcurrentModificationException. getNumberOfConnections is called inside
        // the block; the monitor is reentrant.
        synchronized (connectionMap) {
            Set<Entry<Object, DBConnection>> set = connectionMap.entrySet();
            for (Entry<Object, DBConnection> entry : set) {
                sb.append(entry.getKey()).append(" -> ");
                sb.append(entry.getValue()).append("\n");
            }
            sb.append("total: ").append(getNumberOfConnections());
            connectionMap.notifyAll();
        }
        return sb.toString();
    }

    /**
     * La clave por defecto identifica a toda conexion que no fue identificada
     * por una clave explicitamente.
     * <br><br>
     * Ej.
     * <blockquote><pre>
       Object key = ConnectionManager.getDefaultKey();
     * </pre></blockquote>
     *
     * @return La clave por defecto.
     */
    public static Object getDefaultKey() {
        // The calling thread is the default key, so each thread gets its own default connection
        // and its own statement set in ActiveStatements. Thread does not override equals, so only
        // the same thread object matches, and a default connection opened on one thread is not
        // found from another. The map keeps a reference to the Thread until the entry is closed.
        return Thread.currentThread();
    }
}
