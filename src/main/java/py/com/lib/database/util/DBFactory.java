/*
 * Turns JDBC result sets into library objects: Result records carrying column names, labels, types
 * and key indices, Entity instances filled by column name, or a printable text table. Result
 * metadata comes from ResultSetMetaData, plus primary and imported keys from DatabaseMetaData when
 * every column reports the same table. Row values are read through the
 * getFieldValueFromResultSetRow overloads, which pick a typed getter from the column's Java class
 * and turn SQL NULL into null. No method here closes the given result set, and the single-row
 * readers never call next, so the caller positions the cursor first.
 */
package py.com.lib.database.util;

import java.lang.reflect.InvocationTargetException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import py.com.lib.util.exceptions.DataAccessException;
import py.com.lib.util.exceptions.ObjectCreationException;
import py.com.lib.util.templates.Entity;
import py.com.lib.util.templates.Result;
import py.com.lib.util.utilities.Factory;

public final class DBFactory {

    private DBFactory() {

    }

    /**
     * Reads every remaining row from the cursor's position to the end, so rows already passed by
     * next are left out, and an empty result set gives an empty array. Any failure, including a
     * column class that cannot be loaded, is rethrown as DataAccessException.
     */
    public static Result[] createResultsFromResultSet(ResultSet rs) throws DataAccessException {
        try {
            DatabaseMetaData dbmd = rs.getStatement().getConnection().getMetaData();
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            String tableName = null;
            String schema = null;
            // A table name is kept only if it is non-empty and every column reports the same one;
            // a join of two tables, or any column reporting an empty table name, sets it to null,
            // and then no schema or key lookup happens.
            if (columnCount >= 1) {
                tableName = rsmd.getTableName(1);
                for (int i = 0; i < columnCount; i++) {
                    if (tableName == null || tableName.equals("") || !tableName.equals(rsmd.getTableName(1 + i))) {
                        tableName = null;
                        break;
                    }
                }
                if (tableName != null) {
                    schema = rsmd.getSchemaName(1);
                }
                // A blank schema becomes null, which getPrimaryKeys and getImportedKeys read as
                // not narrowing the search by schema.
                if (schema != null && schema.trim().equals("")) {
                    schema = null;
                }
            }
            Result result = new Result();
            Class<?>[] fieldTypes = new Class<?>[columnCount];
            String[] fieldNames = new String[columnCount];
            String[] fieldTitles = new String[columnCount];
            int[] mainFields = new int[columnCount];
            for (int i = 0; i < columnCount; i++) {
                String className = rsmd.getColumnClassName(i + 1);
                // Loads the class the driver reports for the column; these types later choose the
                // typed getter for each value, and a class that cannot be loaded fails the whole
                // call.
                fieldTypes[i] = Class.forName(className);
                fieldNames[i] = rsmd.getColumnName(i + 1);
                fieldTitles[i] = rsmd.getColumnLabel(i + 1);
                // Every column is marked as a main field in column order, so three columns give
                // {0, 1, 2}.
                mainFields[i] = i;
            }
            result.setEntityName(tableName);
            result.setSchema(schema);
            result.setFieldNames(fieldNames);
            result.setFieldTitles(fieldTitles);
            result.setFieldTypes(fieldTypes);
            result.setMainFields(mainFields);
            // Key lookup needs a real table name; the catalog is passed as null so it does not
            // narrow the search. Without a table, the key index arrays are never set on the
            // template.
            if (tableName != null && !tableName.trim().equals("")) {
                List<Integer> primaryKeysIndices = Factory.getLinkedList();
                ResultSet pkrs = dbmd.getPrimaryKeys(null, schema, tableName);
                while (pkrs.next()) {
                    String fieldName = pkrs.getString("COLUMN_NAME");
                    // Key columns that were not selected give -1 and are skipped, so only selected
                    // key columns are indexed.
                    int fieldIndex = result.getFieldIndex(fieldName);
                    if (fieldIndex != -1) {
                        primaryKeysIndices.add(fieldIndex);
                    }
                }
                pkrs.close();
                List<Integer> foreignKeysIndices = Factory.getLinkedList();
                ResultSet imkrs = dbmd.getImportedKeys(null, schema, tableName);
                while (imkrs.next()) {
                    // One index is added per metadata row, in the order the driver returns them,
                    // with no de-duplication.
                    String fieldName = imkrs.getString("FKCOLUMN_NAME");
                    int fieldIndex = result.getFieldIndex(fieldName);
                    if (fieldIndex != -1) {
                        foreignKeysIndices.add(fieldIndex);
                    }
                }
                imkrs.close();
                result.setPrimaryKeysIndices(primaryKeysIndices.toArray(new Integer[primaryKeysIndices.size()]));
                result.setForeignKeysIndices(foreignKeysIndices.toArray(new Integer[foreignKeysIndices.size()]));
            }
            List<Result> resultList = Factory.getLinkedList();
            Result clone;
            // Each row gets its own clone, so rows do not share the value array. Values are read
            // by column position, so two columns with the same name each keep their own value.
            while (rs.next()) {
                clone = result.clone();
                clone.setFieldValues(getFieldValuesByPosition(rs, clone.getFieldTypes()));
                resultList.add(clone);
            }
            return resultList.toArray(new Result[resultList.size()]);
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * Reads only the current row and does not move the cursor. With a null baseResult, metadata is
     * built as in createResultsFromResultSet, and values are read by column position as there. A
     * given baseResult is filled and returned itself, so reusing it for the next row overwrites the
     * previous values.
     */
    public static Result createResultFromCurrentResultSet(ResultSet rs, Result baseResult) throws DataAccessException {
        try {
            // Metadata is built here the same way as in createResultsFromResultSet, with the
            // single-table check and the key lookups, so a change to one belongs in both.
            if (baseResult == null) {
                DatabaseMetaData dbmd = rs.getStatement().getConnection().getMetaData();
                ResultSetMetaData rsmd = rs.getMetaData();
                int columnCount = rsmd.getColumnCount();
                String tableName = null;
                String schema = null;
                if (columnCount >= 1) {
                    tableName = rsmd.getTableName(1);
                    for (int i = 0; i < columnCount; i++) {
                        if (tableName == null || tableName.equals("") || !tableName.equals(rsmd.getTableName(1 + i))) {
                            tableName = null;
                            break;
                        }
                    }
                    if (tableName != null) {
                        schema = rsmd.getSchemaName(1);
                    }
                    if (schema != null && schema.trim().equals("")) {
                        schema = null;
                    }
                }
                Class<?>[] fieldTypes = new Class<?>[columnCount];
                String[] fieldNames = new String[columnCount];
                String[] fieldTitles = new String[columnCount];
                int[] mainFields = new int[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    String className = rsmd.getColumnClassName(i + 1);
                    fieldTypes[i] = Class.forName(className);
                    fieldNames[i] = rsmd.getColumnName(i + 1);
                    fieldTitles[i] = rsmd.getColumnLabel(i + 1);
                    mainFields[i] = i;
                }
                baseResult = new Result();
                baseResult.setEntityName(tableName);
                baseResult.setSchema(schema);
                baseResult.setFieldNames(fieldNames);
                baseResult.setFieldTitles(fieldTitles);
                baseResult.setFieldTypes(fieldTypes);
                baseResult.setMainFields(mainFields);
                if (tableName != null && !tableName.trim().equals("")) {
                    List<Integer> primaryKeysIndices = Factory.getLinkedList();
                    ResultSet pkrs = dbmd.getPrimaryKeys(null, schema, tableName);
                    while (pkrs.next()) {
                        String fieldName = pkrs.getString("COLUMN_NAME");
                        int fieldIndex = baseResult.getFieldIndex(fieldName);
                        if (fieldIndex != -1) {
                            primaryKeysIndices.add(fieldIndex);
                        }
                    }
                    pkrs.close();
                    List<Integer> foreignKeysIndices = Factory.getLinkedList();
                    ResultSet imkrs = dbmd.getImportedKeys(null, schema, tableName);
                    while (imkrs.next()) {
                        String fieldName = imkrs.getString("FKCOLUMN_NAME");
                        int fieldIndex = baseResult.getFieldIndex(fieldName);
                        if (fieldIndex != -1) {
                            foreignKeysIndices.add(fieldIndex);
                        }
                    }
                    imkrs.close();
                    baseResult.setPrimaryKeysIndices(primaryKeysIndices.toArray(new Integer[primaryKeysIndices.size()]));
                    baseResult.setForeignKeysIndices(foreignKeysIndices.toArray(new Integer[foreignKeysIndices.size()]));
                }
            }
            // A caller-supplied baseResult must have field types matching this result set's
            // columns, since values are read by position with those types.
            baseResult.setFieldValues(getFieldValuesByPosition(rs, baseResult.getFieldTypes()));
            return baseResult;
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * Creates one entity per remaining row and fills it through the entity's own field names and
     * types. Reflection failures are wrapped in ObjectCreationException, and so is an
     * IllegalArgumentException from a name and type count mismatch while loading a row. SQL errors
     * and the null checks before the try propagate unchanged.
     */
    public static <E extends Entity> E[] createEntitiesFromResultSet(Class<E> classType, ResultSet rs) throws SQLException, ObjectCreationException {
        if (rs == null) {
            throw new IllegalArgumentException("ResultSet no debe ser null");
        }
        if (classType == null) {
            throw new IllegalArgumentException("Tipo de dato no debe ser null");
        }
        try {
            List<E> results = Factory.getLinkedList();
            E entity;
            if (rs != null) {
                while (rs.next()) {
                    // getConstructor finds only public constructors, so an entity class whose
                    // no-argument constructor is not public fails here with NoSuchMethodException.
                    entity = classType.getConstructor().newInstance();
                    loadResultSetRowToEntity(rs, entity);
                    results.add(entity);
                }
            }
            return results.toArray(Factory.createArray(classType, results.size()));
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new ObjectCreationException(e);
        }
    }

    /**
     * Copies the current row into entity, reading each of its field names as a column label and
     * converting it with the matching field type. A label the result set lacks is rejected by the
     * driver with SQLException, and differing counts of names and types give
     * IllegalArgumentException.
     */
    public static <E extends Entity> E loadResultSetRowToEntity(ResultSet rs, E entity) throws SQLException {
        if (rs == null) {
            throw new IllegalArgumentException("ResultSet no debe ser null");
        }
        if (entity == null) {
            throw new IllegalArgumentException("Entidad no debe ser null");
        }
        Object[] fieldValues = getFieldValuesFromResultSetRow(rs, entity.getFieldTypes(), entity.getFieldNames());
        entity.setFieldValues(fieldValues);
        return entity;
    }

    /**
     * Formats the rows as a text table: a header of column names, then one line per row numbered
     * from 1. Columns id and nombre with one row 7, "abc" give "nº | id | nombre | " and "1) | 7 |
     * abc | ". Values are trimmed and SQL NULL prints as "null". The cursor ends past the last
     * row, so nothing is left to read afterwards.
     */
    public static String resultSetToString(ResultSet rs) throws SQLException, ClassNotFoundException {
        if (rs == null) {
            throw new IllegalArgumentException("ResultSet no debe ser null");
        }
        int rowNumber = 1;
        StringBuilder sb = new StringBuilder();
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();
        sb.append("nº | ");
        for (int i = 1; i <= columnCount; i++) {
            sb.append(rsmd.getColumnName(i)).append(" | ");
        }
        sb.append("\n");
        while (rs.next()) {
            // Each row reads the metadata again and reloads every column class by name.
            Object[] fieldValues = getFieldValuesFromResultSetRow(rs);
            sb.append(rowNumber++).append(") | ");
            for (int i = 0; i < fieldValues.length; i++) {
                if (fieldValues[i] != null) {
                    sb.append(fieldValues[i].toString().trim());
                } else {
                    sb.append(fieldValues[i]);
                }
                sb.append(" | ");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * One value per column, read by position with the types already taken from the metadata.
     */
    private static Object[] getFieldValuesByPosition(ResultSet rs, Class<?>[] columnClassTypes) throws SQLException {
        Object[] fieldValues = new Object[columnClassTypes.length];
        for (int i = 0; i < fieldValues.length; i++) {
            // The index passed is zero-based; the callee adds one for JDBC.
            fieldValues[i] = getFieldValueFromResultSetRow(rs, columnClassTypes[i], i);
        }
        return fieldValues;
    }

    /**
     * Reads every column of the current row by position, taking each column's class from the
     * metadata; a class name that cannot be loaded throws ClassNotFoundException.
     */
    public static Object[] getFieldValuesFromResultSetRow(ResultSet rs) throws SQLException, ClassNotFoundException {
        if (rs == null) {
            throw new IllegalArgumentException("ResultSet no debe ser null");
        }
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();
        Object[] fieldValues = new Object[columnCount];
        for (int i = 0; i < fieldValues.length; i++) {
            fieldValues[i] = getFieldValueFromResultSetRow(rs, i);
        }
        return fieldValues;
    }

    /**
     * A call with only rs resolves to the overload without names, so this one gets an empty array
     * only when one is passed explicitly, and then returns an empty array. Each name's type comes
     * from the metadata of the column findColumn resolves.
     */
    public static Object[] getFieldValuesFromResultSetRow(ResultSet rs, String... columnNames) throws SQLException, ClassNotFoundException {
        if (rs == null) {
            throw new IllegalArgumentException("ResultSet no debe ser null");
        }
        if (columnNames == null) {
            throw new IllegalArgumentException("Arreglo de nombres de columnas no debe ser null");
        }
        Object[] fieldValues = new Object[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            fieldValues[i] = getFieldValueFromResultSetRow(rs, columnNames[i]);
        }
        return fieldValues;
    }

    /**
     * Types come from the caller, not the metadata, pairing columnClassTypes[i] with
     * columnNames[i]; a null types array and a length mismatch raise the same count message.
     */
    public static Object[] getFieldValuesFromResultSetRow(ResultSet rs, Class<?>[] columnClassTypes, String[] columnNames) throws SQLException {
        if (rs == null) {
            throw new IllegalArgumentException("ResultSet no debe ser null");
        }
        if (columnNames == null) {
            throw new IllegalArgumentException("Arreglo de nombres de columnas no debe ser null");
        }
        if (columnClassTypes == null || columnClassTypes.length != columnNames.length) {
            throw new IllegalArgumentException("No coinciden la cantidad de campos con la cantidad de tipos de datos");
        }
        Object[] fieldValues = new Object[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            fieldValues[i] = getFieldValueFromResultSetRow(rs, columnClassTypes[i], columnNames[i]);
        }
        return fieldValues;
    }

    /**
     * columnIndex is zero-based, as in the other position-based methods. The cast to T is
     * unchecked, so a wrong T fails only where the caller uses the value.
     */
    public static <T> T getFieldValueFromResultSetRow(ResultSet rs, int columnIndex) throws SQLException, ClassNotFoundException {
        if (rs == null) {
            throw new IllegalArgumentException("ResultSet no debe ser null");
        }
        ResultSetMetaData rsmd = rs.getMetaData();
        String columnClassName = rsmd.getColumnClassName(columnIndex + 1);
        Class<T> columnClassType = (Class<T>) Class.forName(columnClassName);
        return getFieldValueFromResultSetRow(rs, columnClassType, columnIndex);
    }

    /**
     * Matches the exact class with equals, so a subclass of a listed type falls through to
     * getObject; a null class also reads getObject.
     */
    public static <T> T getFieldValueFromResultSetRow(ResultSet rs, Class<T> columnClassType, int columnIndex) throws SQLException {
        if (rs == null) {
            throw new IllegalArgumentException("ResultSet no debe ser null");
        }
        // Converts the zero-based index to JDBC's one-based numbering; a caller passing one-based
        // positions would read the next column.
        columnIndex = columnIndex + 1;
        if (columnClassType == null) {
            return (T) rs.getObject(columnIndex);
        } else if (columnClassType.equals(String.class)) {
            return (T) rs.getString(columnIndex);
        } else if (columnClassType.equals(Short.class)) {
            // Numeric and boolean getters return 0 or false for SQL NULL, so wasNull is checked
            // right after the read. A NULL INTEGER gives getInt 0 and wasNull true, so the result
            // is null, while a stored 0 stays 0.
            Short value = rs.getShort(columnIndex);
            if (rs.wasNull()) {
                return null;
            } else {
                return (T) value;
            }
        } else if (columnClassType.equals(Integer.class)) {
            Integer value = rs.getInt(columnIndex);
            if (rs.wasNull()) {
                return null;
            } else {
                return (T) value;
            }
        } else if (columnClassType.equals(Long.class)) {
            Long value = rs.getLong(columnIndex);
            if (rs.wasNull()) {
                return null;
            } else {
                return (T) value;
            }
        } else if (columnClassType.equals(Float.class)) {
            Float value = rs.getFloat(columnIndex);
            if (rs.wasNull()) {
                return null;
            } else {
                return (T) value;
            }
        } else if (columnClassType.equals(Double.class)) {
            Double value = rs.getDouble(columnIndex);
            if (rs.wasNull()) {
                return null;
            } else {
                return (T) value;
            }
        } else if (columnClassType.equals(java.sql.Date.class)) {
            return (T) rs.getDate(columnIndex);
        } else if (columnClassType.equals(java.sql.Time.class)) {
            return (T) rs.getTime(columnIndex);
        } else if (columnClassType.equals(java.sql.Timestamp.class)) {
            return (T) rs.getTimestamp(columnIndex);
        } else if (columnClassType.equals(java.util.Date.class)) {
            // The java.util.Date is built from the timestamp's milliseconds, so both date and time
            // of day are kept; a NULL timestamp gives null.
            java.sql.Timestamp sqlTimeStamp = rs.getTimestamp(columnIndex);
            if (sqlTimeStamp == null) {
                return null;
            } else {
                return (T) new java.util.Date(sqlTimeStamp.getTime());
            }
        } else if (columnClassType.equals(byte[].class)) {
            return (T) rs.getBytes(columnIndex);
        } else if (columnClassType.equals(Boolean.class)) {
            Boolean value = rs.getBoolean(columnIndex);
            if (rs.wasNull()) {
                return null;
            } else {
                return (T) value;
            }
        } else {
            // Any other class, such as BigDecimal, comes back as the driver's getObject value.
            return (T) rs.getObject(columnIndex);
        }
    }

    /**
     * The label is resolved to a position only to read that column's class from the metadata; the
     * value itself is then read by label. An unknown label makes findColumn throw SQLException.
     */
    public static <T> T getFieldValueFromResultSetRow(ResultSet rs, String columnName) throws SQLException, ClassNotFoundException {
        if (rs == null) {
            throw new IllegalArgumentException("ResultSet no debe ser null");
        }
        if (columnName == null) {
            throw new IllegalArgumentException("Nombre de columna no debe ser null");
        }
        int index = rs.findColumn(columnName);
        ResultSetMetaData rsmd = rs.getMetaData();
        String columnClassName = rsmd.getColumnClassName(index);
        Class<T> columnClassType = (Class<T>) Class.forName(columnClassName);
        return getFieldValueFromResultSetRow(rs, columnClassType, columnName);
    }

    /**
     * Same dispatch as the position-based overload, but Short, Long and Float are not listed, so
     * such columns come back from getObject in the class the driver chooses.
     */
    public static <T> T getFieldValueFromResultSetRow(ResultSet rs, Class<T> columnClassType, String columnName) throws SQLException {
        if (rs == null) {
            throw new IllegalArgumentException("ResultSet no debe ser null");
        }
        if (columnName == null) {
            throw new IllegalArgumentException("Nombre de columna no debe ser null");
        }
        if (columnClassType == null) {
            return (T) rs.getObject(columnName);
        } else if (columnClassType.equals(String.class)) {
            return (T) rs.getString(columnName);
        } else if (columnClassType.equals(Integer.class)) {
            Integer value = rs.getInt(columnName);
            if (rs.wasNull()) {
                return null;
            } else {
                return (T) value;
            }
        } else if (columnClassType.equals(Double.class)) {
            // Here the NULL check clears the boxed value instead of returning early; the result is
            // the same as in the other branches.
            Double value = rs.getDouble(columnName);
            if (rs.wasNull()) {
                value = null;
            }
            return (T) value;
        } else if (columnClassType.equals(java.sql.Date.class)) {
            return (T) rs.getDate(columnName);
        } else if (columnClassType.equals(java.sql.Time.class)) {
            return (T) rs.getTime(columnName);
        } else if (columnClassType.equals(java.sql.Timestamp.class)) {
            return (T) rs.getTimestamp(columnName);
        } else if (columnClassType.equals(java.util.Date.class)) {
            java.sql.Timestamp sqlTimeStamp = rs.getTimestamp(columnName);
            if (sqlTimeStamp == null) {
                return null;
            } else {
                return (T) new java.util.Date(sqlTimeStamp.getTime());
            }
        } else if (columnClassType.equals(byte[].class)) {
            return (T) rs.getBytes(columnName);
        } else if (columnClassType.equals(Boolean.class)) {
            Boolean value = rs.getBoolean(columnName);
            if (rs.wasNull()) {
                return null;
            } else {
                return (T) value;
            }
        } else {
            return (T) rs.getObject(columnName);
        }
    }

}
