/*
 * Groups the database library's shared constants into three nested holder classes, each abstract
 * with only a private constructor so none can be instantiated.
 */
package py.com.lib.database.values;

public interface Values {

    abstract class Constants {
        private Constants() {}

        public static final String DATABASE_CONTEXT = "lib_dataBase";
        public static final Integer DEFAULT_LOGIN_TIMEOUT = 10;
    }

    abstract class VariableNames {
        /**
         * Key names kept as plain strings, with one constant per setting from manager and database
         * name through login timeout.
         */
        public static final String DATABASE_MANAGER = "dbManager";
        public static final String DATABASE_NAME = "database";
        public static final String USER_NAME = "user";
        public static final String PASSWORD = "password";
        public static final String HOST_ADDRESS = "host";
        public static final String DEFAULT_SCHEMA = "schema";
        public static final String LOGIN_TIMEOUT = "loginTimeout";

        private VariableNames() {}
    }

    abstract class Messages {
        /**
         * Spanish error text stating that a null key is not allowed for connection management.
         */
        public static final String ERROR_CONNECTION_KEY = "No se permite una clave null para la gestion de conexiones";

        private Messages() {}
    }
}
