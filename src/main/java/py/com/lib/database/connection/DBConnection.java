package py.com.lib.database.connection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import py.com.lib.database.service.ActiveStatements;
import py.com.lib.database.sql.SQLStatement;
import py.com.lib.database.sql.SelectStatement;
import py.com.lib.database.util.DBFilters;
import py.com.lib.database.values.Values;
import py.com.lib.util.utilities.Factory;
import py.com.lib.util.values.Variables;

/**
 * Conexion JDBC a una base de datos, identificada por una clave en
 * {@link ConnectionManager}. Cada sentencia que ejecuta queda registrada en
 * {@link ActiveStatements} bajo esa clave mientras se ejecuta, para poder
 * cancelarla desde otro hilo.
 */
public class DBConnection {

    private final Object key;
    private DBManager dbManager;
    private String database;
    private String user;
    private String password;
    private String host;
    private Integer loginTimeout;
    private Connection connection;

    /**
     * Toma los datos de conexion de {@link Variables}: del contexto
     * {@link Values.Constants#DATABASE_CONTEXT} si existe, si no de las
     * variables sueltas.
     *
     * @param key La clave de la conexion.
     */
    public DBConnection(Object key) {
        this.key = key;
        String context = Variables.existsContext(Values.Constants.DATABASE_CONTEXT)
                ? Values.Constants.DATABASE_CONTEXT : null;
        Object manager = variable(context, Object.class, Values.VariableNames.DATABASE_MANAGER);
        if (manager != null) {
            dbManager = DBManager.valueOf(manager.toString());
        }
        database = variable(context, String.class, Values.VariableNames.DATABASE_NAME);
        user = variable(context, String.class, Values.VariableNames.USER_NAME);
        password = variable(context, String.class, Values.VariableNames.PASSWORD);
        host = variable(context, String.class, Values.VariableNames.HOST_ADDRESS);
        loginTimeout = variable(context, Integer.class, Values.VariableNames.LOGIN_TIMEOUT);
        if (loginTimeout == null) {
            loginTimeout = Values.Constants.DEFAULT_LOGIN_TIMEOUT;
        }
    }

    /**
     * @param key La clave de la conexion.
     * @param dbManager El <i>DBManager</i>.
     * @param database Nombre de la base de datos.
     * @param user Usuario de la base de datos.
     * @param password Contrasenia para acceder a la base de datos.
     * @param host La direccion IP o dominio (en SQLite, la carpeta del archivo).
     */
    public DBConnection(Object key, DBManager dbManager, String database, String user,
            String password, String host) {
        this.key = key;
        this.dbManager = dbManager;
        this.database = database;
        this.user = user;
        this.password = password;
        this.host = host;
        this.loginTimeout = Values.Constants.DEFAULT_LOGIN_TIMEOUT;
    }

    private static <T> T variable(String context, Class<T> type, String name) {
        return context == null ? Variables.get(type, name) : Variables.get(context, type, name);
    }

    /**
     * Carga el <i>driver</i> y abre la conexion.
     *
     * @throws ClassNotFoundException No se encuentra el <i>driver</i>.
     * @throws SQLException No se pudo conectar.
     */
    public void connect() throws ClassNotFoundException, SQLException {
        Class.forName(dbManager.getDriver());
        DriverManager.setLoginTimeout(loginTimeout);
        connection = DriverManager.getConnection(dbManager.getUrl(host, database), user, password);
    }

    public boolean isConnected() throws SQLException {
        return connection != null && !connection.isClosed();
    }

    public void closeConnection() throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }

    public Object getKey() {
        return key;
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    public boolean getAutoCommit() throws SQLException {
        return connection.getAutoCommit();
    }

    /**
     * Confirma los cambios; con <i>autocommit</i> habilitado no hay nada que confirmar.
     */
    public void commit() throws SQLException {
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    /**
     * Asigna un parametro de la sentencia.
     *
     * @param index Posicion del parametro, contando desde 0.
     * @param value El valor; un <i>java.util.Date</i> se envia como <i>Timestamp</i>.
     */
    public static void setParameterStatement(PreparedStatement ps, int index, Object value) throws SQLException {
        if (value == null) {
            ps.setNull(index + 1, Types.NULL);
        } else if (value.getClass() == Date.class) {
            ps.setTimestamp(index + 1, new Timestamp(((Date) value).getTime()));
        } else {
            ps.setObject(index + 1, value);
        }
    }

    public int executeUpdate(SQLStatement sqlStatement) throws SQLException {
        return executeUpdate(sqlStatement.toPreparedString(), sqlStatement.getFieldValues());
    }

    public int executeUpdate(String sql) throws SQLException {
        return update(connection.createStatement(), sql);
    }

    public int executeUpdate(String sql, Object... parameters) throws SQLException {
        return update(prepare(sql, parameters), null);
    }

    /**
     * @param sql SQL con parametros por nombre (:nombre, @nombre o $nombre).
     * @param parameters Valor de cada nombre.
     */
    public int executeNamedUpdate(String sql, Map<String, Object> parameters) throws SQLException {
        return update(prepareNamed(sql, parameters), null);
    }

    /**
     * Las consultas devuelven el <i>ResultSet</i> abierto; se cierra con
     * <i>rs.getStatement().close()</i>.
     */
    public ResultSet executeQuery(SelectStatement sqlStatement) throws SQLException {
        return executeQuery(sqlStatement.toPreparedString(), sqlStatement.getFieldValues());
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        return query(connection.createStatement(), sql);
    }

    public ResultSet executeQuery(String sql, Object... parameters) throws SQLException {
        return query(prepare(sql, parameters), null);
    }

    public ResultSet executeNamedQuery(String sql, Map<String, Object> parameters) throws SQLException {
        return query(prepareNamed(sql, parameters), null);
    }

    /**
     * @param fetchSize Cantidad de registros que se traen de la base de datos por vez.
     */
    public ResultSet executeQuery(int fetchSize, String sql, Object... parameters) throws SQLException {
        PreparedStatement ps = prepare(sql, parameters);
        ps.setFetchSize(fetchSize);
        return query(ps, null);
    }

    private PreparedStatement prepare(String sql, Object... parameters) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            setParameterStatement(ps, i, parameters[i]);
        }
        return ps;
    }

    /**
     * Cambia cada nombre por "?" y asigna, en orden, el valor del mapa para ese nombre.
     */
    private PreparedStatement prepareNamed(String sql, Map<String, Object> parameters) throws SQLException {
        List<String> names = Factory.getArrayList();
        String translatedSQL = DBFilters.translateNamedQuery(sql, names);
        Object[] values = new Object[names.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = parameters.get(names.get(i));
        }
        return prepare(translatedSQL, values);
    }

    /**
     * Ejecuta <i>sql</i> con el <i>Statement</i>, o la sentencia ya preparada si <i>sql</i> es null.
     */
    private int update(Statement statement, String sql) throws SQLException {
        ActiveStatements.addStatement(key, statement);
        try {
            return sql == null ? ((PreparedStatement) statement).executeUpdate() : statement.executeUpdate(sql);
        } finally {
            ActiveStatements.removeStatement(key, statement);
            statement.close();
        }
    }

    private ResultSet query(Statement statement, String sql) throws SQLException {
        ActiveStatements.addStatement(key, statement);
        try {
            return sql == null ? ((PreparedStatement) statement).executeQuery() : statement.executeQuery(sql);
        } catch (SQLException e) {
            statement.close();
            throw e;
        } finally {
            ActiveStatements.removeStatement(key, statement);
        }
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DBConnection)) {
            return false;
        }
        DBConnection other = (DBConnection) object;
        return dbManager == other.dbManager && Objects.equals(database, other.database)
                && Objects.equals(user, other.user) && Objects.equals(password, other.password)
                && Objects.equals(host, other.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbManager, database, user, password, host);
    }

    /**
     * Sin la contrasenia.
     */
    @Override
    public String toString() {
        return dbManager + " " + user + "@" + host + "/" + database
                + (connection == null ? " (sin conectar)" : "");
    }
}
