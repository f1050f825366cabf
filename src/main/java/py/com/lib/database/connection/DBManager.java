package py.com.lib.database.connection;

import py.com.lib.util.templates.GenericEnum;

/**
 * Informacion sobre el <i>DBManager</i> que se usara.
 */
public enum DBManager implements GenericEnum {
    /**
     * <i>MySql</i> JDBC Driver - MySQL Driver.
     */
    MYSQL("com.mysql.jdbc.Driver", "jdbc:mysql://<host/>/<baseDatos/>"),
    /**
     * <i>PostgreSQL</i> JDBC Driver.
     */
    POSTGRES("org.postgresql.Driver", "jdbc:postgresql://<host/>/<baseDatos/>"),
    /**
     * <i>SQLite</i> JDBC.
     */
    SQLITE("org.sqlite.JDBC", "jdbc:sqlite:<host/>/<baseDatos/>.db"),
    /**
     * <i>SQL Server</i> JDBC Driver
     */
    SQL_SERVER("com.microsoft.sqlserver.jdbc.SQLServerDriver",
            "jdbc:sqlserver://<host/>;databaseName=<baseDatos/>"),
    /**
     * <i>DB2</i> JDBC Driver para IBM Data Server
     */
    DB2("com.ibm.db2.jcc.DB2Driver", "jdbc:db2://<host/>/<baseDatos/>");

    private final String driver;
    /**
     * URL template. <host/> and <baseDatos/> are placeholders filled in by getUrl.
     */
    private final String url;

    private DBManager(String driver, String url) {
        this.driver = driver;
        this.url = url;
    }

    /**
     * Obtiene el nombre de la clase del <i>driver</i>.
     *
     * @return Nombre de la clase del <i>driver</i>.
     */
    public String getDriver() {
        return driver;
    }

    /**
     * Obtiene la url.
     *
     * @param host La IP o dominio.
     * @param baseDatos El nombre de la base de datos.
     * @return La url.
     */
    public String getUrl(String host, String baseDatos) {
        String url = this.url;
        url = url.replace("<host/>", host);
        url = url.replace("<baseDatos/>", baseDatos);
        return url;
    }

    /**
     * Obtiene el enumerador del <i>DBManager</i>.
     *
     * @param value El <i>DBManager</i>. En caso de pasar un objeto, usa el
     * metodo <i>toString()</i> y compara.
     * @return El enumerador si coincide con algun <i>DBManager</i>.
     */
    public static DBManager getDBManager(Object value) {
        if (value == null) {
            return null;
        }
        // The match is against the constant name, exact and case sensitive after trimming. " MYSQL
        // " gives MYSQL, while "mysql" or an unknown name gives null.
        String dbManager = value.toString().trim();
        DBManager[] enums = DBManager.values();
        for (DBManager enumerador : enums) {
            String cadena = enumerador.toString();
            if (cadena.equals(dbManager)) {
                return enumerador;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        // The value is the driver class name, not the constant name; getStringValue returns the
        // name.
        return driver;
    }

    public String getStringValue() {
        return toString();
    }

    public GenericEnum getEnum(Object value) {
        return DBManager.getDBManager(value);
    }

    @Override
    public DBManager[] getEnums() {
        return DBManager.values();
    }
}
