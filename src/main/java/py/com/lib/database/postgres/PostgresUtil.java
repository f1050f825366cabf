package py.com.lib.database.postgres;

import py.com.lib.database.service.Database;
import py.com.lib.util.exceptions.DataAccessException;
import py.com.lib.util.templates.Result;

/**
 * Utilidades para Base de datos PostgreSQL.
 */
public class PostgresUtil {

    /**
     * Sincroniza en el esquema global de la base de datos, todas las secuencias de las tablas
     * con el mayor identificador actual dentro de cada tabla.
     * Como los identificadores de las tablas tienen como valor por defecto
     * <i>nextval</i>, insertar explicitamente un ID en alguna tabla puede generar
     * un error la siguiente vez que se quiera guardar un dato sin especificar el ID.
     *
     * @param database La base de datos.
     * @throws DataAccessException No se pudo acceder a la base de datos.
     */
    public static void updateSequences(Database database) throws DataAccessException {
        String schema = database.getGlobalSchema();
        PostgresUtil.updateSequences(database, schema);
    }

    /**
     * Sincroniza en el esquema especificado, todas las secuencias de las tablas con el
     * mayor identificador actual dentro de cada tabla.
     * Como los identificadores de las tablas tienen como valor por defecto
     * <i>nextval</i>, insertar explicitamente un ID en alguna tabla puede generar
     * un error la siguiente vez que se quiera guardar un dato sin especificar el ID.
     *
     * @param database La base de datos.
     * @param schema El esquema donde buscara las secuencias. Si es nulo, busca en
     * todos los esquemas.
     * @throws DataAccessException No se pudo acceder a la base de datos.
     */
    public static void updateSequences(Database database, String schema)
            throws DataAccessException {
        //informacion sobre las secuencias
        StringBuilder sequenceInfoSQL = new StringBuilder();
        sequenceInfoSQL.append("SELECT");
        sequenceInfoSQL.append(" columna.table_catalog AS basedatos,");
        sequenceInfoSQL.append(" columna.table_schema AS esquema,");
        sequenceInfoSQL.append(" columna.table_name AS tabla,");
        sequenceInfoSQL.append(" columna.column_name AS columna,");
        sequenceInfoSQL.append(" columna.data_type AS tipo,");
        sequenceInfoSQL.append(" secuencia.sequence_name AS secuencia ");
        sequenceInfoSQL.append("FROM");
        sequenceInfoSQL.append(" information_schema.columns AS columna,");
        sequenceInfoSQL.append(" information_schema.sequences AS secuencia ");
        sequenceInfoSQL.append("WHERE");
        // Pairs each column with the sequence named in its default. A default of
        // nextval('public.cliente_id_seq'::regclass) matches sequence cliente_id_seq, with or
        // without the schema prefix. The doubled quotes are SQL escapes for one quote, and \\( in
        // Java becomes \( in the regex.
        sequenceInfoSQL.append(" columna.column_default ~ ('^nextval\\(''('|| columna.table_schema ||'\\.)?' || secuencia.sequence_name || '''.*\\)$')");
        sequenceInfoSQL.append(" AND columna.table_schema LIKE ?;");

        // A null schema becomes "%", which LIKE matches against every schema.
        Object schemaPattern = (schema == null) ? "%" : schema;
        Result[] sequencesInfo = database.executeQuery(sequenceInfoSQL.toString(), schemaPattern);
        for (Result sequenceInfo : sequencesInfo) {
            //se obtiene informacion de una secuencia
            String sequence = PostgresUtil.getSequence(sequenceInfo);

            //se obtiene el mayor identificador actual dentro de la tabla
            Object maxId = PostgresUtil.getMaxId(database, sequenceInfo);

            //se sincroniza el identificador maximo con el verdadero valor actual de la tabla
            StringBuilder updateSQL = new StringBuilder();
            // setval with two arguments marks the value as already used, so the next nextval
            // returns maxId + 1. A max id of 40 gives 41, and an empty table (maxId 1) gives 2.
            updateSQL.append("SELECT setVal(?, ?);");
            database.executeQuery(updateSQL.toString(), sequence, maxId);
        }
    }

    /**
     * Obtener el nombre de la secuencia a traves de su informacion.
     *
     * @param sequenceInfo Informacion sobre la secuencia proveniente de la base
     * de datos.
     * @return El nombre totalmente calificado de la secuencia.
     */
    private static String getSequence(Result sequenceInfo) {
        // The schema comes from the table's column row, not from the sequence row.
        String schemaName = (String) sequenceInfo.getFieldValue("esquema");
        String sequenceName = (String) sequenceInfo.getFieldValue("secuencia");

        return PostgresUtil.getName(schemaName, sequenceName);
    }

    /**
     * Obtiene el mayor identificador actual dentro de la tabla donde se emplea
     * la secuencia especificada. Si no hay datos en la tabla, se toma por
     * defecto el valor de 1.
     *
     * @param database La base de datos.
     * @param sequenceInfo Informacion sobre la secuencia proveniente de la base
     * de datos.
     * @return El mayor identificador actual dentro de la tabla donde se emplea
     * la secuencia.
     * @throws DataAccessException No se pudo acceder a la base de datos.
     */
    private static Object getMaxId(Database database, Result sequenceInfo)
            throws DataAccessException {
        String idFieldName = (String) sequenceInfo.getFieldValue("columna");
        String schemaName = (String) sequenceInfo.getFieldValue("esquema");
        String entityName = (String) sequenceInfo.getFieldValue("tabla");

        //consultar el mayor identificador de la entidad
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT");
        // Names from information_schema are quoted, so capitals and reserved words are kept.
        sql.append(" MAX(").append(PostgresUtil.quote(idFieldName)).append(") AS max_id ");
        sql.append("FROM ");
        sql.append(PostgresUtil.getName(schemaName, entityName));

        Result[] results = database.executeQuery(sql.toString());
        // An aggregate without GROUP BY returns one row, and MAX over an empty table is NULL. Both
        // a null value and any other result shape fall back to 1.
        if (results.length == 1 && results[0] != null) {
            Object maxId = results[0].getFieldValue("max_id");
            if (maxId == null) {
                maxId = 1;//1 es el primer identificador dentro de las secuencias
            }
            return maxId;
        }
        return 1;
    }

    /**
     * Obtener el nombre totalmente calificado de una columna, tabla o esquema.
     *
     * @param schemaName Nombre del esquema.
     * @param name Nombre de la columna, tabla o esquema.
     * @return El nombre totalmente calificado.
     */
    private static String getName(String schemaName, String name) {
        // A null or blank schema yields the bare name, which is then resolved through the
        // search_path. Each part is quoted: Pedido stays Pedido, and order stays a name.
        if (schemaName == null || schemaName.trim().isEmpty()) {
            return PostgresUtil.quote(name);
        } else {
            return PostgresUtil.quote(schemaName) + "." + PostgresUtil.quote(name);
        }
    }

    /**
     * Encierra un identificador entre comillas dobles, duplicando las que contenga.
     *
     * @param name Nombre de la columna, tabla, secuencia o esquema.
     * @return El identificador entre comillas.
     */
    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
