package py.com.lib.database.service;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import py.com.lib.database.connection.ConnectionManager;
import py.com.lib.database.connection.DBConnection;
import py.com.lib.database.connection.DBManager;
import py.com.lib.database.sql.DeleteStatement;
import py.com.lib.database.sql.InsertStatement;
import py.com.lib.database.sql.SQLStatement;
import py.com.lib.database.sql.SelectStatement;
import py.com.lib.database.sql.UpdateStatement;
import py.com.lib.database.sql.WhereExpression;
import py.com.lib.database.util.DBFactory;
import py.com.lib.database.values.Values;
import py.com.lib.util.exceptions.DataAccessException;
import py.com.lib.util.exceptions.ObjectCreationException;
import py.com.lib.util.files.PropertiesManager;
import py.com.lib.util.log.Debug;
import py.com.lib.util.log.Errors;
import py.com.lib.util.templates.DataAccessObject;
import py.com.lib.util.templates.DatabaseComparator;
import py.com.lib.util.templates.Entity;
import py.com.lib.util.templates.Result;
import py.com.lib.util.utilities.Factory;
import py.com.lib.util.utilities.ResourcesManager;
import py.com.lib.util.utilities.Utilities;
import py.com.lib.util.values.Variables;

/*
 * <p>Administrador de una base de datos.</p>
 * 
 */
public class Database implements DataAccessObject {
	private static final String EMPTY_STRING = "";
	private static final String NO_HAY_CAMPOS_QUE_INSERTAR = "No hay campos que insertar";
	private static final String ROWCOUNT = "row count: ";
	private static final String ENTIDAD_SIN_CAMPOS = "Entidad no contiene campos";
	private static final String ERROR_ENTIDAD_NULL = "Entidad no debe ser null";
	/**
	 * Shared by all instances and keyed by the connection key; entries are created on first use in
	 * getReadWriteLock().
	 */
	private static final Map<Object, ReadWriteLock> RW_LOCKS = Factory.getHashMap();
	protected DBConnection connection; //Conexion a la base de datos. Debe inicializarse llamando al metodo connect()
	private Object key; //key of the connection in ConnectionManager, indicates which connection to use
	private DBManager dbManager; //database manager
	private String databaseName; //database name
	private String user; //database user name
	private String password; //database password
	private String host; //database host
	private String defaultSchema;
	private boolean autoCommit;

	//***************Constructores***************//
	/**
	 * Carga los datos para conectar a una base de datos.
	 */
	public Database() {
		// loadVariables must run before setKey, because the SQLite key is built from the loaded
		// host and database name.
		autoCommit = false;
		loadVariables();
		setKey(ConnectionManager.getDefaultKey());
	}
	
	public Database(Object key) {
		autoCommit = false;
		loadVariables();
		setKey(key);
	}
	
	/**
	 * Inicializa la clase con parametros conocidos.
	 * @param dbManager Administrador de la base de datos
	 * @param databaseName Base de datos a utilizar
	 * @param user Usuario para acceso a la base de datos
	 * @param password Password para acceso a la base de datos
	 * @param host host para acceso a la base de datos
	 */
	public Database(DBManager dbManager, String databaseName, String user, String password, String host) {
		// The key is not set here; getKey() resolves it on first use.
		setDbManager(dbManager);
		setDatabaseName(databaseName);
		setUser(user);
		setPassword(password);
		setHost(host);
		autoCommit = false;
	}
	
	public Database(DBManager dbManager, String databaseName, String user, String password, String host, String defaultSchema) {
		setDbManager(dbManager);
		setDatabaseName(databaseName);
		setUser(user);
		setPassword(password);
		setHost(host);
		setDefaultSchema(defaultSchema);
		autoCommit = false;
	}

	public Database(Object key, DBManager dbManager, String databaseName, String user, String password, String host) {
		setDbManager(dbManager);
		setDatabaseName(databaseName);
		setUser(user);
		setPassword(password);
		setHost(host);
		setKey(key);
		autoCommit = false;
	}
	
	public Database(Object key, DBManager dbManager, String databaseName, String user, String password, String host, String defaultSchema) {
		setDbManager(dbManager);
		setDatabaseName(databaseName);
		setUser(user);
		setPassword(password);
		setHost(host);
		setDefaultSchema(defaultSchema);
		setKey(key);
		autoCommit = false;
	}
	
	/**
	 * Inicializa la clase con los parametros definidos en el archivo de propiedades.
	 * @param propertiesFile Archivo de propiedades.
	 * @throws FileNotFoundException
	 */
	public Database(File propertiesFile) throws FileNotFoundException {
		this(null, propertiesFile);
	}
	
	public Database(Object key, File propertiesFile) throws FileNotFoundException {
		// The FileInputStream is opened before anything else, so a missing file throws
		// FileNotFoundException and no fields are set.
		this(key, new FileInputStream(propertiesFile));
	}
	
	/**
	 * Inicializa la clase con los parametros definidos en el archivo de propiedades.
	 * @param inputStream InputStream que hace referencia al archivo de propiedades.
	 */
	public Database(InputStream inputStream) {
		this(null, inputStream);
	}
	
	public Database(Object key, InputStream inputStream) {
		PropertiesManager propertiesManager = new PropertiesManager(inputStream);
		Map<String, String> properties = propertiesManager.getProperties();
		String databaseManagerString = properties.get(Values.VariableNames.DATABASE_MANAGER);
		String databaseNameString = properties.get(Values.VariableNames.DATABASE_NAME);
		String userString = properties.get(Values.VariableNames.USER_NAME);
		String passwordString = properties.get(Values.VariableNames.PASSWORD);
		String hostString = properties.get(Values.VariableNames.HOST_ADDRESS);
		String defaultSchemaString = properties.get(Values.VariableNames.DEFAULT_SCHEMA);
		
		// Here the manager text goes through DBManager.getDBManager, not valueOf as in
		// loadVariables. The properties read are dbManager, database, user, password, host and
		// schema.
		DBManager databaseManager = DBManager.getDBManager(databaseManagerString);
		setDbManager(databaseManager);
		setDatabaseName(databaseNameString);
		setUser(userString);
		setPassword(passwordString);
		setHost(hostString);
		setDefaultSchema(defaultSchemaString);
		setKey(key);
		autoCommit = false;
	}

	//***************sets y gets***************//
	private void setDbManager(DBManager dbManager) {
		this.dbManager = dbManager;
	}

	private void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	private void setUser(String user) {
		this.user = user;
	}

	private void setPassword(String password) {
		this.password = password;
	}

	private void setHost(String host) {
		this.host = host;
	}
	
	private void setDefaultSchema(String defaultSchema) {
		this.defaultSchema = defaultSchema;
	}

	/**
	 * For SQLite the key passed in is ignored and replaced by host followed by databaseName. Every
	 * Database on the same host and file therefore shares one connection key and one lock. Both
	 * fields must already be set when this runs: with host null and databaseName "app.db" the key
	 * becomes "nullapp.db".
	 */
	private void setKey(Object key) {
		if(useLock()) {
			this.key = new StringBuilder().append(host).append(databaseName).toString();
		}
		else {
			this.key = key;
		}
	}

	/**
	 * Retorna el objeto DBConnection que maneja la conexion a una base de datos.
	 * Si la conexion aun no se ha inicializado, ejecuta el metodo connect().
	 * @return Conexion a la base de datos.
	 * @throws DataAccessException
	 */
	public DBConnection getConnection() throws DataAccessException {
		// Any connect failure, including ClassNotFoundException, comes back as
		// DataAccessException.
		try {
			connect();
		}
		catch(Exception e) {
			throw new DataAccessException(e);
		}
		return connection;
	}
	
	/**
	 * Clave de la conexion en ConnectionManager.
	 * @return
	 */
	public Object getKey() {
		// Resolved lazily and cached: SQLite uses host plus databaseName, and every other manager
		// uses ConnectionManager's default key.
		if(key == null) {
			if(useLock()) {
				key = new StringBuilder().append(host).append(databaseName).toString();
			}
			else {
				key = ConnectionManager.getDefaultKey();
			}
		}
		return key;
	}

	/**
	 * Only SQLite gets the derived key and the read/write locks, since SQLite allows one writer
	 * per database at a time. For every other manager the lock and unlock methods do nothing.
	 */
	private boolean useLock() {
		if(dbManager == DBManager.SQLITE) {
			return true;
		}
		return false;
	}

	//***************metodos***************//
	/**
	 * Conecta a la base de datos y si la conexion fue satisfactoria, inicializa el atributo connection.
	 * Si la conexion ya existe, no hace nada (por lo que se pueden hacer multiples llamadas a este metodo sin cuidado anterior)
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	private void connect() throws SQLException, ClassNotFoundException {
		// Connects when there is no connection or it reports being disconnected, so calling this
		// again is harmless.
		if(connection == null || !connection.isConnected()) {
			Object key = getKey();
			// Without a host only the key is passed, so this object's connection settings are not
			// given to ConnectionManager.
			if(host == null) {
				connection = ConnectionManager.getConnection(key);
			}
			else {
				connection = ConnectionManager.getConnection(key, dbManager, databaseName, user, password, host);	
			}
			// autoCommit is applied again on every connect, so a reopened connection follows this
			// object's setting.
			connection.setAutoCommit(autoCommit);
		}
	}
	
	/**
	 * Inserta una entidad especificada en la base de datos.
	 * @param entity Entidad generica que normalmente se refiere a una entidad como AUTO.
	 * @return Devuelve la cantidad de registros afectados.(serian 0 o 1)
	 * @throws DataAccessException
	 */

	public int insert(Entity entity) throws DataAccessException {
		checkEntity(entity);
		String entityName = getEntityString(entity);
		Object[] fieldValues = entity.getFieldValues();
		String[] fieldNames = entity.getFieldNames();
		InsertStatement sqlStatement = new InsertStatement(entityName);
		for(int i=0; i<fieldValues.length; i++) {
			// Null fields are left out, so the INSERT does not name those columns at all.
			if(fieldValues[i] != null) {
				sqlStatement.addNameValuePair(fieldNames[i], fieldValues[i]);
			}
		}
		// An entity whose values are all null would produce an INSERT with no columns, so it is
		// rejected.
		if(sqlStatement.getFieldValues().length<1) {
			throw new DataAccessException(NO_HAY_CAMPOS_QUE_INSERTAR);
		}
		try {
			return executeSQL(sqlStatement);
		}
		catch(Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Throws IllegalArgumentException, not DataAccessException. Every caller runs it before its
	 * own try block, so these errors reach the caller unwrapped. It only requires a non-empty
	 * values array, not any non-null value.
	 */
	private void checkEntity(Entity entity) {
		if(entity == null) {
			throw new IllegalArgumentException(ERROR_ENTIDAD_NULL);
		}
		Object[] fieldValues = entity.getFieldValues();
		if(fieldValues == null || fieldValues.length<1) {
			throw new IllegalArgumentException(ENTIDAD_SIN_CAMPOS);
		}
		if(entity.getEntityName() == null || entity.getEntityName().trim().equals(EMPTY_STRING)) {
			throw new IllegalArgumentException("Nombre de entidad no definido");
		}
	}

	/**
	 * Inserta un conjunto de entidades en un batch.
	 * Los campos de clave primaria no se incluyen en la insercion.
	 * @param entities
	 * @return
	 * @throws DataAccessException
	 */
	public <E extends Entity> int insertBatch(E[] entities) throws DataAccessException {
		return insertBatch(Arrays.asList(entities));
	}
	
	/**
	 * Inserta un conjunto de entidades en un batch.
	 * Los campos de clave primaria no se incluyen en la insercion.
	 * @param entities
	 * @return
	 * @throws DataAccessException
	 */
	public <E extends Entity> int insertBatch(List<E> entities) throws DataAccessException {
		if(entities == null) {
			throw new IllegalArgumentException("Array de entidades no puede ser null");
		}
		if(entities.isEmpty()) {
			return 0;
		}
		PreparedStatement ps = null;
		try {
			boolean firstEntity = true;
			for(Entity entity: entities) {
				if(entity == null) {
					continue;
				}
    			String[] fieldNames = entity.getFieldNames();
    			Object[] fieldValues = entity.getFieldValues();
    			int[] primaryKeyIndices = entity.getPrimaryKeyFieldsIndices();
    			int numberOfFields = entity.getNumberOfFields();
    			List<String> insertNamesList = Factory.getLinkedList();
    			List<Object> insertValuesList = Factory.getLinkedList();
    			// Primary key fields are always left out of a batch insert. Unlike insert(), null
    			// values of the other fields are still bound and sent.
    			for(int i=0; i<numberOfFields; i++) {
    				if(!Utilities.arrayContains(primaryKeyIndices, i)) {
    					insertNamesList.add(fieldNames[i]);
    					insertValuesList.add(fieldValues[i]);
    				}
    			}
    			// The INSERT is prepared once from the first non-null entity. Later entities are
    			// bound by position, so they must list the same non-key fields in the same order.
    			if(firstEntity) {
    				String entityName = getEntityString(entity);
    				if(numberOfFields<1) {
    					throw new DataAccessException(NO_HAY_CAMPOS_QUE_INSERTAR);
    				}
    				String[] insertFieldNames = insertNamesList.toArray(new String[insertNamesList.size()]);
    				Object[] insertFieldValues = insertValuesList.toArray();
    				InsertStatement sql = new InsertStatement(entityName);
    				sql.addNameValuePair(insertFieldNames, insertFieldValues);
    				String preparedString = sql.toPreparedString();
    				Debug.message(Values.Constants.DATABASE_CONTEXT, preparedString);
    				ps = getConnection().prepareStatement(preparedString);
    				firstEntity = false;
    			}
    			Object[] insertFieldValues = insertValuesList.toArray();
    			for(int index=0; index<insertFieldValues.length; index++) {
    				DBConnection.setParameterStatement(ps, index, insertFieldValues[index]);
    			}
    			Debug.message(Values.Constants.DATABASE_CONTEXT, Utilities.toString(insertValuesList));
    			ps.addBatch();
			}
			// The statement stays registered with ActiveStatements while the batch runs;
			// cancelAll() works through the same registry.
			ActiveStatements.addStatement(getKey(), ps);
			int[] rowCounts;
            // Execution and commit happen under one write lock, so no other Database sharing this
            // key writes between them on SQLite. The batch always commits here, even when
            // autoCommit is false.
            try {
                writeLock();
                rowCounts = ps.executeBatch();
                commit();
                ps.clearBatch();
            }
            finally {
                writeUnlock();
                ActiveStatements.removeStatement(getKey(), ps);
                ps.close();
            }
			// Each entry is the driver's count for one batched row. A driver may report
			// Statement.SUCCESS_NO_INFO (-2), which is added as it is: {1, -2, 1} sums to 0.
			int rowCountSum = 0;
			for (int rowCount : rowCounts) {
				rowCountSum += rowCount;
			}
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(rowCountSum));
			return rowCountSum;
		}
		catch(Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	public <E extends Entity> int updateBatch(E[] entities) throws DataAccessException {
		return updateBatch(Arrays.asList(entities));
	}
	
	public <E extends Entity> int updateBatch(List<E> entities) throws DataAccessException {
		if(entities == null) {
			throw new IllegalArgumentException("Array de entidades no puede ser null");
		}
		if(entities.isEmpty()) {
			return 0;
		}
		PreparedStatement ps = null;
		try {
			boolean firstEntity = true;
			Map<String, Object> setFields = Factory.getLinkedHashMap();
			Map<String, Object> whereFields = Factory.getLinkedHashMap();
			for(Entity entity: entities) {
				if(entity == null) {
					continue;
				}
    			String[] fieldNames = entity.getFieldNames();
    			Object[] fieldValues = entity.getFieldValues();
    			int[] primaryKeysIndices = entity.getPrimaryKeyFieldsIndices();
    			setFields.clear();
    			whereFields.clear();
    			for(int i=0; i<fieldNames.length; i++) {
    				if(Utilities.arrayContains(primaryKeysIndices, i)) {
    					whereFields.put(fieldNames[i], fieldValues[i]);
    				}
    				else {
    					setFields.put(fieldNames[i], fieldValues[i]);
    				}
    			}
    			// An entity whose fields are all primary keys has nothing to set, so it is left
    			// out of the batch.
    			if(!setFields.isEmpty()) {
        			if(firstEntity) {
        				if(fieldNames.length<1) {
        					throw new DataAccessException(NO_HAY_CAMPOS_QUE_INSERTAR);
        				}
        				UpdateStatement sql = new UpdateStatement(getEntityString(entity));
        				for(Map.Entry<String, Object> entry: whereFields.entrySet()) {
        					String fieldName = entry.getKey();
        					Object fieldValue = entry.getValue();
        					sql.addWhereANDValue(fieldName, fieldValue);
        				}
        				for (Map.Entry<String, Object> entry: setFields.entrySet()) {
        					String fieldName = entry.getKey();
        					Object fieldValue = entry.getValue();
        					sql.addSetValue(fieldName, fieldValue);
        				}
        				String preparedString = sql.toPreparedString();
        				Debug.message(Values.Constants.DATABASE_CONTEXT, preparedString);
        				ps = getConnection().prepareStatement(preparedString);
        				firstEntity = false;
        			}
        			// SET values are bound before WHERE values, matching their order in an UPDATE
        			// statement. The statement is prepared once from the first entity that has a
        			// non-key field. Every later entity must have the same field names in the same
        			// order and the same split into key and non-key fields, because values are
        			// bound by position.
        			List<Object> orderedValues = Factory.getArrayList(setFields.size() + whereFields.size());
        			orderedValues.addAll(setFields.values());
        			orderedValues.addAll(whereFields.values());
        			for(int i=0; i<orderedValues.size(); i++) {
        				DBConnection.setParameterStatement(ps, i, orderedValues.get(i));
        			}
        			Debug.message(Values.Constants.DATABASE_CONTEXT, Utilities.toString(orderedValues));
        			ps.addBatch();
    			}
			}
			ActiveStatements.addStatement(getKey(), ps);
			int[] rowCounts;
            // Same rule as insertBatch: execution and commit share the write lock, and the batch
            // commits whatever autoCommit is set to.
            try {
                writeLock();
                rowCounts = ps.executeBatch();
                commit();
                ps.clearBatch();
            }
            finally {
                writeUnlock();
                ActiveStatements.removeStatement(getKey(), ps);
                ps.close();
            }
			int rowCountSum = 0;
			for (int rowCount : rowCounts) {
				rowCountSum += rowCount;
			}
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(rowCountSum));
			return rowCountSum;
		}
		catch(Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Actualiza una entidad especificada a partir de las claves primarias de la misma.
	 * @param entity
	 * @return Devuelve la cantidad de registros afectados. (debe enviarse entity con las claves primarias y los campos a actualizar 
	 * promediando ambos de forma a identificar unicamente al registro y actualizar los campos con nuevos valores. Cantidad esperada de 
	 * afectados serian 0 o 1)
	 * @throws DataAccessException
	 */
	public int updateAvailableFields(Entity entity) throws DataAccessException {
		checkEntity(entity);
		try {
			int[] primaryKeyIndices = entity.getPrimaryKeyFieldsIndices();
			// This IllegalArgumentException is thrown inside the try, so it reaches the caller
			// wrapped in DataAccessException, unlike the ones from checkEntity.
			if(primaryKeyIndices == null || primaryKeyIndices.length<1) {
				throw new IllegalArgumentException("Entidad "+entity.getClass().getSimpleName() +" debe tener definida sus claves primarias");
			}
			UpdateStatement sql = new UpdateStatement(getEntityString(entity));
			String[] fieldNames = entity.getFieldNames();
			Object[] fieldValues = entity.getFieldValues();
			for(int i=0; i<fieldNames.length; i++) {
				String fieldName = fieldNames[i];
				Object fieldValue = fieldValues[i];
				if(Utilities.arrayContains(primaryKeyIndices, i)) {
					// Every primary key field must have a value, so the WHERE clause always covers
					// the full key.
					if(fieldValue == null) {
						StringBuilder errorMessage = new StringBuilder();
						errorMessage.append("Debe ingresar ");
						errorMessage.append(fieldName);
						throw new DataAccessException(errorMessage.toString());
					}
					sql.addWhereANDValue(fieldName, fieldValue);
				}
				else if(fieldValue != null) {
					sql.addSetValue(fieldName, fieldValue);
				}
			}
			if(sql.getSetExpressions().isEmpty()) {
				throw new DataAccessException("No hay campos que actualizar");
			}
			return executeSQL(sql);
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Actualiza una entidad especificada a partir de las claves primarias de la misma.
	 * @param entity
	 * @return Devuelve la cantidad de registros afectados. (debe enviarse entity con las claves primarias y los campos a actualizar 
	 * promediando ambos de forma a identificar unicamente al registro y actualizar los campos con nuevos valores. Cantidad esperada de 
	 * afectados serian 0 o 1)
	 * @throws DataAccessException
	 */
	public int update(Entity entity) throws DataAccessException {
		checkEntity(entity);
		try {
			int[] primaryKeyIndices = entity.getPrimaryKeyFieldsIndices();
			if(primaryKeyIndices == null || primaryKeyIndices.length<1) {
				throw new IllegalArgumentException("Entidad "+entity.getClass().getSimpleName() +" debe tener definida sus claves primarias");
			}
			UpdateStatement sql = new UpdateStatement(getEntityString(entity));
			String[] fieldNames = entity.getFieldNames();
			Object[] fieldValues = entity.getFieldValues();
			for(int i=0; i<fieldNames.length; i++) {
				String fieldName = fieldNames[i];
				Object fieldValue = fieldValues[i];
				if(Utilities.arrayContains(primaryKeyIndices, i)) {
					if(fieldValue == null) {
						StringBuilder errorMessage = new StringBuilder();
						errorMessage.append("Clave primaria \"");
						errorMessage.append(fieldName);
						errorMessage.append("\" no debe ser null");
						throw new DataAccessException(errorMessage.toString());
					}
					sql.addWhereANDValue(fieldName, fieldValue);
				}
				else {
					// Null non-key values are written too, so update() sets those columns to null.
					// updateAvailableFields() skips them instead.
					sql.addSetValue(fieldName, fieldValue);
				}
			}
			if(sql.getSetExpressions().isEmpty()) {
				throw new DataAccessException("No hay campos que actualizar");
			}
			return executeSQL(sql);
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Guarda una entidad especificada, es decir, realiza una insercion o actualizacion de la entidad.
	 * @param entity
	 * @return
	 * @throws DataAccessException
	 */
	public int store(Entity entity) throws DataAccessException {
		// Which path runs depends on exists(): update() also writes nulls, while insert() leaves
		// null fields out.
		if(exists(entity)) {
			return update(entity);
		}
		else {
			return insert(entity);
		}
	}
	
	/**
	 * Guarda una entidad especificada, es decir, realiza una insercion o actualizacion de la entidad.
	 * @param entity
	 * @return
	 * @throws DataAccessException
	 */
	public int storeAvailableFields(Entity entity) throws DataAccessException {
		// Same choice as store(), but an existing row keeps its columns wherever the entity holds
		// null.
		if(exists(entity)) {
			return updateAvailableFields(entity);
		}
		else {
			return insert(entity);
		}
	}

	/**
	 * Elimina una entidad especificada por la clave primaria de la misma.
	 * @param entity
	 * @return Devuelve la cantidad de registros afectados. (Cantidad esperada hubiere sido 0 o 1).
	 * @throws DataAccessException En caso de que entity no tenga definida su clave primaria.
	 */
	public int delete(Entity entity) throws DataAccessException {
		checkEntity(entity);
		int[] primaryKeyFieldsIndices = entity.getPrimaryKeyFieldsIndices();
		if(primaryKeyFieldsIndices == null || primaryKeyFieldsIndices.length == 0) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("Entidad ");
			errorMessage.append(entity.getClass().getSimpleName());
			errorMessage.append(" debe tener definida sus claves primarias");
			throw new DataAccessException(errorMessage.toString());
		}
		try {
			DeleteStatement sql = new DeleteStatement(getEntityString(entity));
			for(int i=0; i<primaryKeyFieldsIndices.length; i++) {
				Object fieldValue = entity.getFieldValue(primaryKeyFieldsIndices[i]);
				String fieldName = entity.getFieldName(primaryKeyFieldsIndices[i]);
				// A null key value stops the delete before any SQL runs, so the WHERE clause
				// always has one condition per key field.
				if(fieldValue == null) {
					StringBuilder errorMessage = new StringBuilder();
					errorMessage.append("Clave primaria \"");
					errorMessage.append(fieldName);
					errorMessage.append("\" no debe ser null");
					throw new DataAccessException(errorMessage.toString());
				}
				sql.addWhereANDValue(fieldName, fieldValue);
			}
			return executeSQL(sql);
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Elimina todos los registros de una entidad especificada por el argumento classType.
	 * 
	 * @param <E>
	 * 
	 * @param classType
	 * @return
	 * @throws DataAccessException
	 */
	public <E extends Entity> int deleteAll(Class<E> classType) throws DataAccessException {
		try {
			E entity = classType.getConstructor().newInstance();
			return deleteAll(entity);		
		}
		catch (DataAccessException e) {
			throw e;
		}
		catch (Exception e) {
			throw new DataAccessException(new ObjectCreationException(e));
		}
	}
	
	/**
	 * Elimina los registros de la entidad que coincidan con los campos no nulos de entity.
	 * 
	 * @param entity
	 * @return
	 * @throws DataAccessException
	 */
	public int deleteAll(Entity entity) throws DataAccessException {
		checkEntity(entity);
		try {
			DeleteStatement sql = new DeleteStatement(getEntityString(entity));
			Object[] fieldValues = entity.getFieldValues();
			String[] fieldNames = entity.getFieldNames();
			// Only non-null fields filter the delete; with none set, no condition is added.
			for(int i=0; i<fieldValues.length; i++) {
				Object fieldValue = fieldValues[i];
				if(fieldValue != null) {
					sql.addWhereANDValue(fieldNames[i], fieldValues[i]);					
				}
			}
			return executeSQL(sql);		
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Carga una entidad utilizando las claves primarias de la misma.
	 * @param <E>
	 * @param entity
	 * @return Retorna entity cargado. Si no se encontro ninguna entidad con la clave especificada, 
	 * entonces devuelve null, (en ese caso se retorna sin haber modificado el entity enviado como argumento).
	 * @throws DataAccessException
	 */
	public <E extends Entity> E load(E entity) throws DataAccessException {
		return load(entity, false);
	}
	
	/**
	 * Carga una entidad utilizando las claves primarias de la misma.
	 * @param <E>
	 * @param entity
	 * @param loadForeignEntities Cargar entidades foraneas
	 * @return Retorna entity cargado. Si no se encontro ninguna entidad con la clave especificada, 
	 * entonces devuelve null, (en ese caso se retorna sin haber modificado el entity enviado como argumento).
	 * @throws DataAccessException
	 */
	public <E extends Entity> E load(E entity, boolean loadForeignEntities) throws DataAccessException {
		checkEntity(entity);
		int[] primaryKeyFieldsIndices = entity.getPrimaryKeyFieldsIndices();
		if(primaryKeyFieldsIndices == null || primaryKeyFieldsIndices.length == 0) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("Entidad ");
			errorMessage.append(entity.getClass().getSimpleName());
			errorMessage.append(" debe tener definida sus claves primarias");
			throw new DataAccessException(errorMessage.toString());
		}
		try {
			int numberOfFields = entity.getNumberOfFields();
			if(numberOfFields<1) {
				throw new DataAccessException("No hay campos que cargar");
			}
			SelectStatement sql = new SelectStatement();
			sql.addFields(entity.getFieldNames());
			sql.addFrom(getEntityString(entity));
			for(int i=0; i<primaryKeyFieldsIndices.length; i++) {
				Object keyValue = entity.getFieldValue(primaryKeyFieldsIndices[i]);
				String keyName = entity.getFieldName(primaryKeyFieldsIndices[i]);
				sql.addWhereANDValue(keyName, keyValue);
			}
			ResultSet rs = executeSelectQuery(sql);
			Entity[] results = getResult(entity, rs);
			// More than one row means the key did not identify one record; the
			// IllegalStateException reaches the caller wrapped in DataAccessException.
			if(results.length>1) {
				throw new IllegalStateException("No se pudo identificar de forma unica un registro");
			}
			// When nothing is found, null is returned and the entity passed in keeps its values.
			if(results.length == 0) {
				return null;
			}
			else {
				entity.setFieldValues(results[0].getFieldValues());
			}
			if(loadForeignEntities) {
				loadForeignEntities(entity);
			}
			return entity;
		}
		catch(Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Retorna el numero total de registros de una entidad especificada en la tabla referenciada por el objeto entity.
	 * @param entity
	 * @return
	 * @throws DataAccessException
	 */
	public long count(Entity entity) throws DataAccessException {
		checkEntity(entity);
		try {
			SelectStatement sql = new SelectStatement();
			sql.addFields("COUNT(*) AS row_count");
			sql.addFrom(getEntityString(entity));
			ResultSet rs = executeSelectQuery(sql);
			Result[] results = DBFactory.createResultsFromResultSet(rs);
			rs.getStatement().close();
			if(results.length != 1) {
				throw new DataAccessException("Resultado inesperado de consulta");
			}
			// The count is read as any Number: PostgreSQL returns Long and SQLite Integer.
			Number rowCount = (Number) results[0].getFieldValue("row_count"); 
			return rowCount.longValue();
		}
		catch(Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Consulta todos los registros del tipo de entidad definida en la clase entityType.
	 * 
	 * @param <E>
	 * 
	 * @param entityType Tipo de entidad a la cual se va a consultar.
	 * @return Retorna un array de entidades. Si no se encontro ninguna entidad, entonces el array se retorna vacio.
	 * @throws DataAccessException
	 */
	public <E extends Entity> E[] query(Class<E> entityType) throws DataAccessException {
		try {
			E entity = Factory.createObjectFromClassType(entityType);
			return query(entity);
		}
		catch (ObjectCreationException e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * El objeto entity es unicamente para definir los campos por los cuales se va a consultar. (utilizar setFieldValue(...), setFieldsValues(...)).
	 * Si uno de los campos de entity no se define (o se define con null) el mismo no se utilizara como filtro a la consulta. 
	 * Por lo mismo al realizar la consulta serian evaluados solo los campos que hayan sido definidos con valores no nulos.
	 * @param entity
	 * @return
	 * @throws DataAccessException
	 */
	public <E extends Entity> E[] query(E entity) throws DataAccessException {
		checkEntity(entity);
		try {
			String[] fieldNames = entity.getFieldNames();
			Object[] fieldValues = entity.getFieldValues();
			int numberOfFields = entity.getNumberOfFields();
			SelectStatement sql = new SelectStatement();
			sql.addFields(fieldNames);
			sql.addFrom(getEntityString(entity));
			for(int i=0; i<numberOfFields; i++) {
				if(fieldValues[i] != null) {
					sql.addWhereANDValue(fieldNames[i], fieldValues[i]);
				}
			}
			ResultSet rs = executeSelectQuery(sql);
			return getResult(entity, rs);
		}
		catch(Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * El objeto entity es unicamente para definir los campos por los cuales se va a consultar. (utilizar setFieldValue(...) o 
	 * setFieldsValues(...)).
	 * El argumento comparators debe ser un array con igual cantidad de elementos  que el array de campos de la entidad. (cada elemento en su indice correspondiente)
	 * @param entity
	 * @param comparators Array de comparadores. Si se define un StringComparator el valor se modificara agregando wildcards
	 * @return
	 * @throws DataAccessException
	 */
	public <E extends Entity> E[] query(E entity, DatabaseComparator... comparators) throws DataAccessException {
		checkEntity(entity);
		try {
			String[] fieldNames = entity.getFieldNames();
			Object[] fieldValues = entity.getFieldValues();
			int numberOfFields = entity.getNumberOfFields();
			SelectStatement sql = new SelectStatement();
			sql.addFields(fieldNames);
			sql.addFrom(getEntityString(entity));
			for(int i=0; i<numberOfFields; i++) {
				String fieldName = fieldNames[i];
				Object fieldValue = fieldValues[i];
				// When comparators is not null, it must have at least one element per field,
				// indexed like the field arrays. A field with a comparator is filtered even when
				// its value is null; a field without one is filtered only when its value is
				// non-null.
				if(comparators != null && comparators[i] != null) {
					DatabaseComparator comparator = comparators[i];
					// Wildcards are added only to non-null values matched through a
					// StringComparator; the value is converted with toString() first.
					if(fieldValue != null && comparator instanceof StringComparator) {
						StringComparator stringComparator = (StringComparator) comparator;
						fieldValue = stringComparator.addWildcards(fieldValue.toString());
					}
					sql.addWhereANDValue(fieldName, comparator, fieldValue);
				}
				else if(fieldValue != null) {
					sql.addWhereANDValue(fieldName, fieldValue);	
				}
			}
			ResultSet rs = executeSelectQuery(sql);
			return getResult(entity, rs);
		}
		catch(Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * El objeto entity es unicamente para definir los campos por los cuales se va a consultar. (utilizar setFieldValue(...) o 
	 * setFieldsValues(...)).
	 * El argumento whereExpressions define expresiones SQL adicionales a ser aplicadas en la consulta.
	 * @param entity
	 * @param whereExpressions Array de expresiones concatenadas
	 * @return
	 * @throws DataAccessException
	 */
	public <E extends Entity> E[] query(E entity, WhereExpression... whereExpressions) throws DataAccessException {
		checkEntity(entity);
		try {
			String[] fieldNames = entity.getFieldNames();
			Object[] fieldValues = entity.getFieldValues();
			int numberOfFields = entity.getNumberOfFields();
			SelectStatement sql = new SelectStatement();
			sql.addFields(fieldNames);
			sql.addFrom(getEntityString(entity));
			for(int i=0; i<numberOfFields; i++) {
				String fieldName = fieldNames[i];
				Object fieldValue = fieldValues[i];
				if(fieldValue != null) {
					sql.addWhereANDValue(fieldName, fieldValue);	
				}
			}
			// The extra expressions are added after the equality conditions taken from the
			// non-null fields.
			sql.addWhere(whereExpressions);
			ResultSet rs = executeSelectQuery(sql);
			return getResult(entity, rs);
		}
		catch(Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Result entities get generic Result rows; any other entity type is filled as instances of the
	 * entity's own class.
	 */
	private <E extends Entity> E[] getResult(E entity, ResultSet rs) throws DataAccessException, SQLException, ObjectCreationException {
		Entity[] result = (entity instanceof Result) ? DBFactory.createResultsFromResultSet(rs) : 
			DBFactory.createEntitiesFromResultSet((Class) entity.getClass(), rs);
		// Closing the statement also closes rs, so rows must be fully turned into entities before
		// this line.
		rs.getStatement().close();
		Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(result.length));
		return (E[]) result;
	}
	
	/**
	 * Consulta todos los registros de la entidad definida en el parametro entityType coincidiendo el valor de searchString con 
	 * alguno de los campos de la entidad. Cada campo se procesa como un concatenado, incluyendo caracter '-' como separador. 
	 * Si searchString es null o vacio, se consultan todos los registros.
	 * @param <E>
	 * @param entityType
	 * @param searchString
	 * @return
	 * @throws DataAccessException
	 */
	public <E extends Entity> E[] search(Class<E> entityType, String searchString) throws DataAccessException {
		if(entityType == null) {
			throw new IllegalArgumentException("Tipo de entidad no puede ser null");
		}
		try {
			E entity = Factory.createObjectFromClassType(entityType);
			if(entity.getEntityName() == null || entity.getEntityName().trim().equals(EMPTY_STRING)) {
				throw new DataAccessException("Nombre de entidad no definido");
			}
			if(searchString == null || searchString.trim().equals(EMPTY_STRING)) {
				return query(entity);
			}
			SelectStatement sql = new SelectStatement();
			sql.addFields(entity.getFieldNames());
			sql.addFrom(getEntityString(entity));
			String mergedFieldNames = getMergedFields(entity);
			// Each whitespace-separated word adds its own AND condition on the merged text, so
			// every word must appear somewhere in the row. "ana 42" needs both "ana" and "42".
			for(String searchUnit: searchString.split("\\s")) {
				searchUnit = StringComparator.FIND.addWildcards(searchUnit);
				sql.addWhereANDValue(mergedFieldNames, StringComparator.FIND, searchUnit);
			}
			ResultSet rs = executeSelectQuery(sql);
			return getResult(entity, rs);
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Builds one text expression over all fields for a partial-match search. For an Integer field
	 * id and a String field name it yields "CONCAT(CAST(id AS CHARACTER), '-', name)".
	 */
	private <E extends Entity>String getMergedFields(E entity) {
		StringBuilder mergedFieldNames = new StringBuilder();
		mergedFieldNames.append("CONCAT(");
		boolean addComma = false;
		for(String fieldName: entity.getFieldNames()) {
			if(addComma) {
				mergedFieldNames.append(", '-', ");
			}
			addComma = true;
			// Field types that String can be assigned to (String, CharSequence, Object) are not
			// cast; every other type is cast to CHARACTER so CONCAT receives text.
			boolean isString = entity.getFieldType(fieldName).isAssignableFrom(String.class);
			if(!isString) {
				mergedFieldNames.append("CAST(");
			}
			mergedFieldNames.append(fieldName);
			if(!isString) {
				mergedFieldNames.append(" AS CHARACTER)");
			}
		}
		mergedFieldNames.append(")");
		return mergedFieldNames.toString();
	}
	
	/**
	 * Busqueda de tipo base de datos. Los campos de tipo String del atributo entity se dividen por espacios y cada parte
	 * se busca como coincidencia parcial. Los demas campos no nulos se comparan por igualdad.
	 * @param <E>
	 * @param entity
	 * @return
	 * @throws DataAccessException
	 */
	public <E extends Entity> E[] search(E entity) throws DataAccessException {
		checkEntity(entity);
		try {
			String[] fieldNames = entity.getFieldNames();
			Object[] fieldValues = entity.getFieldValues();
			int numberOfFields = entity.getNumberOfFields();
			SelectStatement sql = new SelectStatement();
			sql.addFields(fieldNames);
			sql.addFrom(getEntityString(entity));
			for(int i=0; i<numberOfFields; i++) {
				Object fieldValue = fieldValues[i];
				String fieldName = fieldNames[i];
				if(fieldValue != null) {
					if(fieldValue instanceof String) {
						// A String value is split into words, and each word becomes its own
						// partial-match AND condition. "ana lopez" on field name requires both
						// words in that field. Values of other types are compared for equality.
						for(String searchUnit: ((String)fieldValue).split("\\s")) {
							searchUnit = StringComparator.FIND.addWildcards(searchUnit);
							sql.addWhereANDValue(fieldName, StringComparator.FIND, searchUnit);
						}						
					}
					else {
						sql.addWhereANDValue(fieldName, fieldValue);
					}
				}
			}
			ResultSet rs = executeSelectQuery(sql);
			return getResult(entity, rs);
		}
		catch(Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	//***************EXECUTE SQL***************//
	/**
	 * Ejecuta una instruccion SQL obtenida a traves del objeto sqlStatement. 
	 * Los valores involucrados en el SQL son pasados en forma de parametros para prevenir SQL injection.
	 * @param sqlStatement
	 * @return Retorna la cantidad de registros afectados por la instruccion. 
	 * @throws DataAccessException
	 */
	public int executeSQL(SQLStatement sqlStatement) throws DataAccessException {
		try {
			StringBuilder message = new StringBuilder();
			message.append(sqlStatement.toPreparedString()).append("\n");
			message.append(Arrays.toString(sqlStatement.getFieldValues()));
			Debug.message(Values.Constants.DATABASE_CONTEXT, message.toString());
			int rowCount;
            try {
                // The write lock covers only the update call; logging happens outside it.
                writeLock();
                rowCount = getConnection().executeUpdate(sqlStatement);
            }
            finally {
                writeUnlock();
            }
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(rowCount));
			return rowCount;
		}
		catch(SQLException e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Ejecuta una instruccion SQL obtenida a traves del parametro sql. 
	 * @param sql
	 * @return Retorna la cantidad de registros afectados por la instruccion.
	 * @throws DataAccessException
	 */
	public int executeSQL(String sql) throws DataAccessException {
		try {
			Debug.message(Values.Constants.DATABASE_CONTEXT, sql);
			int rowCount;
            try {
                writeLock();
                rowCount = getConnection().executeUpdate(sql);
            }
            finally {
                writeUnlock();
            }
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(rowCount));
			return rowCount;
		}
		catch(Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	public int executeSQL(String sqlStatement, Object... parameters) throws DataAccessException {
		try {
			Debug.message(Values.Constants.DATABASE_CONTEXT, sqlStatement);
			int rowCount;
			try {
                writeLock();
				// Parameters are passed to DBConnection by position and must match the
				// placeholders in sqlStatement one to one.
				rowCount = getConnection().executeUpdate(sqlStatement, parameters);				
			}
			finally {
                writeUnlock();
			}
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(rowCount));
			return rowCount;
		}
		catch(Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	public int executeSQL(String namedSQLStatement, Map<String, Object> parameters) throws DataAccessException {
		try {
			Debug.message(Values.Constants.DATABASE_CONTEXT, namedSQLStatement);
			int rowCount;
            try {
                writeLock();
                // Parameters are matched by name against the named placeholders in
                // namedSQLStatement.
                rowCount = getConnection().executeNamedUpdate(namedSQLStatement, parameters);
            }
            finally {
                writeUnlock();
            }
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(rowCount));
			return rowCount;
		}
		catch(SQLException e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Ejecuta una instruccion SQL obtenida desde un flujo de datos (inputStream). Puede que no sea posible ejecutar comandos
	 * ilimitados (ya sea por el lenguaje o por algun driver que no da soporte al paquete completo de comandos) por lo cual se recomienda 
	 * mantener simples y poco numerosos los comandos emitidos a traves de este metodo.
	 * @param inputStream
	 * @return Retorna la cantidad de registros afectados por la instruccion.
	 * @throws DataAccessException
	 */
	public int executeSQL(InputStream inputStream) throws DataAccessException {
		// Read errors from extractSQL are raised before the try and already come back as
		// DataAccessException.
		String sql = extractSQL(inputStream);
		try {
			Debug.message(Values.Constants.DATABASE_CONTEXT, sql);
			int rowCount;
            try {
                writeLock();
                rowCount = getConnection().executeUpdate(sql);
            }
            finally {
                writeUnlock();
            }
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(rowCount));
			return rowCount;
		}
		catch(SQLException e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Ejecuta una instruccion SQL obtenida desde un archivo ubicado en sqlFile. Puede que no sea posible ejecutar comandos ilimitados 
	 * (ya sea por el lenguaje o por algun driver que no da soporte al paquete completo de comandos) por lo cual se recomienda mantener 
	 * simples y poco numerosos los comandos emitidos a traves de este metodo.
	 * @param sqlFile
	 * @return
	 * @throws DataAccessException
	 */
	public int executeSQLFile(File sqlFile) throws DataAccessException {
		try (FileInputStream fis = new FileInputStream(sqlFile)) {
			return executeSQL(fis);
		}
		catch(IOException e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Ejecuta un comando SQL cargado en un recurso de nombre resourceName. (Por facilidad al momento de mostrar mensajes de error se 
	 * recomienda unas sola instruccion SQL por archivo)
	 * @param resourceName
	 * @return
	 * @throws DataAccessException 
	 */
	public int executeSQLFile(String resourceName) throws DataAccessException {
		// The resource is found through ResourcesManager and then follows the same line filtering
		// as executeSQL(InputStream). The stream is closed afterwards.
		try (InputStream inputStream = ResourcesManager.getResourceInputStream(resourceName)) {
			return executeSQL(inputStream);
		}
		catch(IOException e) {
			throw new DataAccessException(e);
		}
	}
	
	private String rowCountString(int rowCount) {
		StringBuilder message = new StringBuilder();
		message.append(ROWCOUNT);
		message.append(rowCount);
		return message.toString();
	}
	
	/**
	 * Extrae texto SQL desde el InputStream procesando linea por linea filtrando comentarios y lineas vacias (ignorando dichas lineas),
	 *  luego concatena cada linea aplicando ademas un separador de linea. Finalmente devuelve
	 *  la cadena compuesta por las partes (lineas filtradas)
	 * @param fileInputStream
	 * @return String con el contenido del InputStream
	 */
	private String extractSQL(InputStream fileInputStream) throws DataAccessException {
		DataInputStream dis = new DataInputStream(fileInputStream);
		BufferedReader br = new BufferedReader(new InputStreamReader(dis));
		String line;
		StringBuilder sql = new StringBuilder();
		try {
			while ((line = br.readLine())!= null) {
		        // Skips blank lines and lines whose first non-space characters are "--". A comment
		        // after SQL on the same line is kept. The stream is read with the platform's
		        // default charset.
		        if(line.trim().equals("") || line.matches("^\\s*--.*")) {
		        	continue;
		        }
		        // Kept lines are joined with the platform line separator and sent as one string in
		        // a single executeUpdate.
		        sql.append(line).append(ResourcesManager.getLineSeparator());
		    }
		}
		catch (IOException e) {
			throw new DataAccessException(e);
		}
		return sql.toString();
	}

	//***************EXECUTE QUERY***************//
	/**
	 * Ejecuta una consulta SQL obtenida a traves del objeto sqlStatement. 
	 * Los valores involucrados en el SQL son pasados en forma de parametros para prevenir SQL injection.
	 * @param sqlStatement
	 * @return ResultSet de la consulta
	 * @throws SQLException
	 * @throws DataAccessException
	 */
	private ResultSet executeSelectQuery(SelectStatement sqlStatement) throws SQLException, DataAccessException {
		try {
			// Returns an open ResultSet. The caller must close its statement, as getResult() and
			// exists() do.
			Debug.message(Values.Constants.DATABASE_CONTEXT, sqlStatement.toPreparedString());
			Debug.append(Values.Constants.DATABASE_CONTEXT, Arrays.toString(sqlStatement.getFieldValues()));
			ResultSet rs;
            try {
                readLock();
                rs = getConnection().executeQuery(sqlStatement);
            }
            finally {
                readUnlock();
            }
			return rs;
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Ejecuta una consulta SQL definida por el objeto sql. (Los valores involucrados en el SQL son pasados en forma de parametros para 
	 * prevenir SQL injection). Crea un array de Result.
	 * @param sql
	 * @return Array de Result
	 * @throws DataAccessException
	 */
	public Result[] executeQuery(SelectStatement sql) throws DataAccessException {
		try {
			StringBuilder message = new StringBuilder();
			message.append(sql.toPreparedString()).append("\n");
			message.append(Arrays.toString(sql.getFieldValues()));
			Debug.message(Values.Constants.DATABASE_CONTEXT, message.toString());
			ResultSet rs;
            try {
                readLock();
                rs = getConnection().executeQuery(sql);
            }
            finally {
                readUnlock();
            }
			Result[] results = DBFactory.createResultsFromResultSet(rs);
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(results.length));
			rs.getStatement().close();
			return results;
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Ejecuta una consulta SQL definida por el parametro sql. Crea un array de Result.
	 * @param sql
	 * @return Array de Result
	 * @throws DataAccessException
	 */
	public Result[] executeQuery(String sql) throws DataAccessException {
		try {
			Debug.message(Values.Constants.DATABASE_CONTEXT, sql);
			ResultSet rs;
            try {
                readLock();
                rs = getConnection().executeQuery(sql);
            }
            finally {
                readUnlock();
            }
			Result[] results = DBFactory.createResultsFromResultSet(rs);
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(results.length));
			rs.getStatement().close();
			return results;
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Ejecuta una instruccion SQL obtenida atraves de sqlStatement. 
	 * (El valor sqlStatement corresponde a un texto SQL con parametros tipo statement (?)). 
	 * Crea un array de Result.
	 * Los elementos de parameters tienen la relacion directa con los parametros en sqlStatement, por lo tanto deberian tener el tamaño
	 * y ubicacion identicos en el array.
	 * @param sqlStatement
	 * @param parameters
	 * @return Un array de Result correspondientes a la consulta
	 * @throws DataAccessException
	 */
	public Result[] executeQuery(String sqlStatement, Object... parameters) throws DataAccessException {
		try {
			StringBuilder message = new StringBuilder();
			message.append(sqlStatement).append("\n");
			message.append(Arrays.toString(parameters));
			Debug.message(Values.Constants.DATABASE_CONTEXT, message.toString());
			ResultSet rs;
            try {
                readLock();
                rs = getConnection().executeQuery(sqlStatement, parameters);
            }
            finally {
                readUnlock();
            }
			Result[] results = DBFactory.createResultsFromResultSet(rs);
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(results.length));
			rs.getStatement().close();
			return results;
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Ejecuta una instruccion SQL obtenida a traves del atributo namedSqlStatement. 
	 * (El valor namedSqlStatement corresponde a un texto SQL con parametros tipo nombre (:nombreParametro). 
	 * Crea un array de Result.
	 * Los elementos de parameters tienen la relacion directa con los parametros en namedSqlStatement, por lo tanto deben tener nombres equivalents.
	 * @param namedSqlStatement
	 * @param parameters
	 * @return Un array de Result correspondientes a la consulta
	 * @throws DataAccessException
	 */
	public Result[] executeQuery(String namedSqlStatement, Map<String, Object> parameters) throws DataAccessException {
		try {
			StringBuilder message = new StringBuilder();
			message.append(namedSqlStatement).append("\n");
			message.append(Utilities.toString(parameters));
			Debug.message(Values.Constants.DATABASE_CONTEXT, message.toString());
			ResultSet rs;
            try {
                readLock();
                rs = getConnection().executeNamedQuery(namedSqlStatement, parameters);
            }
            finally {
                readUnlock();
            }
			Result[] results = DBFactory.createResultsFromResultSet(rs);
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(results.length));
			rs.getStatement().close();
			return results;
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Ejecuta una consulta SQL definida por el parametro sql. Crea un array de entitades de classType.
	 * 
	 * @param <E>
	 * 
	 * @param classType
	 * @param sql
	 * @return Array de entidades de clase classType
	 * @throws DataAccessException
	 */
	public <E extends Entity> E[] executeQuery(Class<E> classType, String sql) throws DataAccessException {
		try {
			Debug.message(Values.Constants.DATABASE_CONTEXT, sql);
			ResultSet rs;
            try {
                readLock();
                rs = getConnection().executeQuery(sql);
            }
            finally {
                readUnlock();
            }
			E[] results = DBFactory.createEntitiesFromResultSet(classType, rs);
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(results.length));
			rs.getStatement().close();
			return results;
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Ejecuta una consulta SQL definida por el objeto sql. (Los valores involucrados en el SQL son pasados en forma de parametros para 
	 * prevenir SQL injection). Crea un array de entitades de classType.
	 * @param <E>
	 * @param classType
	 * @param sql
	 * @return Array de entidades de clase classType
	 * @throws DataAccessException
	 */
	public <E extends Entity> E[] executeQuery(Class<E> classType, SelectStatement sql) throws DataAccessException {
		try {
			String preparedString = sql.toPreparedString();
			Object[] parameters = sql.getFieldValues();
			StringBuilder message = new StringBuilder();
			// The log shows sql.toString(), but the prepared string is what runs, with its
			// parameters.
			message.append(sql).append("\n");
			message.append(Arrays.toString(parameters));
			Debug.message(Values.Constants.DATABASE_CONTEXT, message.toString());
			ResultSet rs;
            try {
                readLock();
                rs = getConnection().executeQuery(preparedString, parameters);
            }
            finally {
                readUnlock();
            }
			E[] results = DBFactory.createEntitiesFromResultSet(classType, rs);
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(results.length));
			rs.getStatement().close();
			return results;
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Ejecuta una instruccion SQL obtenida atraves de sqlStatement. 
	 * (El valor sqlStatement corresponde a un texto SQL con parametros tipo statement (?)). 
	 * Crea un array de entidades de clase classType.
	 * Los elementos de parameters tienen la relacion directa con los parametros en sqlStatement, por lo tanto deberian tener el tamaño
	 * y ubicacion identicos en el array.
	 * @param <E>
	 * @param classType
	 * @param sqlStatement
	 * @param parameters
	 * @return Array de entidades de clase classType
	 * @throws DataAccessException
	 */
	public <E extends Entity> E[] executeQuery(Class<E> classType, String sqlStatement, Object... parameters) throws DataAccessException {
		try {
			StringBuilder message = new StringBuilder();
			message.append(sqlStatement).append("\n");
			message.append(Arrays.toString(parameters));
			Debug.message(Values.Constants.DATABASE_CONTEXT, message.toString());
			ResultSet rs;
            try {
                readLock();
                rs = getConnection().executeQuery(sqlStatement, parameters);
            }
            finally {
                readUnlock();
            }
			E[] results = DBFactory.createEntitiesFromResultSet(classType, rs);
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(results.length));
			rs.getStatement().close();
			return results;
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Ejecuta una instruccion SQL obtenida atraves de namedSqlStatement. 
	 * (El valor namedSqlStatement corresponde a un texto SQL con parametros tipo nombre (:nombreParametro). 
	 * Crea un array de entidades de clase classType.
	 * Los elementos de parameters tienen la relacion directa con los parametros en namedSqlStatement, por lo tanto deben tener nombres equivalents.
	 * @param <E>
	 * @param classType
	 * @param namedSqlStatement
	 * @param parameters
	 * @return Array de entidades de clase classType
	 * @throws DataAccessException
	 */
	public <E extends Entity> E[] executeQuery(Class<E> classType, String namedSqlStatement, Map<String, Object> parameters) throws DataAccessException {
		try {
			StringBuilder message = new StringBuilder();
			message.append(namedSqlStatement).append("\n");
			message.append(Utilities.toString(parameters));
			Debug.message(Values.Constants.DATABASE_CONTEXT, message.toString());
			ResultSet rs;
            try {
                readLock();
                rs = getConnection().executeNamedQuery(namedSqlStatement, parameters);
            }
            finally {
                readUnlock();
            }
			E[] results = DBFactory.createEntitiesFromResultSet(classType, rs);
			Debug.append(Values.Constants.DATABASE_CONTEXT, rowCountString(results.length));
			rs.getStatement().close();
			return results;
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Carga entidades relacionadas a la entidad especificada, donde su clave primaria sea el valor de claves foraneas del objeto entity.
	 * @param <E>
	 * @param entity
	 * @return objeto entity con todas sus entidades relacionadas (foraneas) cargadas (de acuerdo a los campos foraneos no nulos)
	 * @throws DataAccessException
	 */
	public <E extends Entity> E loadForeignEntities(E entity) throws DataAccessException {
		// The cast selects the Integer overload; a bare null would be ambiguous between the
		// String... and Integer... overloads.
		return loadForeignEntities(entity, (Integer[]) null);
	}
	
	public <E extends Entity> E loadForeignEntities(E entity, String... foreignKeyFieldNames) throws DataAccessException {
		checkEntity(entity);
		List<Integer> foreignKeyFieldsIndicesList = Factory.getLinkedList();
		// Names are converted to field indices and passed on; whether an index is really a foreign
		// key is checked in the Integer overload.
		for(String foreignKeyFieldName: foreignKeyFieldNames) {
			int foreignFieldIndex = entity.getFieldIndex(foreignKeyFieldName);
			foreignKeyFieldsIndicesList.add(foreignFieldIndex);
		}
		return loadForeignEntities(entity, foreignKeyFieldsIndicesList.toArray(
				new Integer[foreignKeyFieldsIndicesList.size()]));
	}
	
	/**
	 * Carga entidades relacionadas a la entidad especificada, donde su clave primaria sea el valor de claves foraneas del objeto entity.
	 * @param <E>
	 * @param entity
	 * @param foreignKeyFieldsIndicesList Campos a ser cargados. Si es null o vacio, la carga se extiende a todos los campos foraneos de la entidad.
	 * @return objeto entity con todas sus entidades relacionadas (foraneas) cargadas (de acuerdo a los campos foraneos no nulos)
	 * @throws DataAccessException
	 */
	public <E extends Entity> E loadForeignEntities(E entity, Integer... foreignKeyFieldsIndicesList) throws DataAccessException {
		checkEntity(entity);
		int[] foreignKeyFieldsIndices = entity.getForeignKeyFieldsIndices();
		// An entity with no foreign keys is returned unchanged, without any query.
		if(foreignKeyFieldsIndices == null || foreignKeyFieldsIndices.length == 0) {
			return entity;
		}
		// When specific fields are requested, only those are loaded and the method returns without
		// reaching the all-fields loop below.
		if(foreignKeyFieldsIndicesList != null && foreignKeyFieldsIndicesList.length>0) {
			for(Integer foreignKeyPosition: foreignKeyFieldsIndicesList) { //recorre los campos que contienen claves foraneas
				if(foreignKeyPosition == null) {
					continue;
				}
				Object foreignKeyValue = entity.getFieldValue(foreignKeyPosition);
				if(foreignKeyValue == null) {
					continue;
				}
				// Converts a field index into the position among the foreign key fields. With
				// foreign key fields {2, 5}, field 5 gives position 1, and that position is what
				// getForeignEntityType and setForeignEntity expect.
				int foreignKeyIndex = Utilities.findIndex(foreignKeyFieldsIndices, foreignKeyPosition);
				if(foreignKeyIndex == -1) {
					StringBuilder errorMessage = new StringBuilder();
					errorMessage.append("campo ");
					errorMessage.append(foreignKeyPosition);
					errorMessage.append(" no esta definido como clave foranea");
					throw new DataAccessException(errorMessage.toString());
				}
				Class<?> foreignEntityType = entity.getForeignEntityType(foreignKeyIndex);
				if(foreignEntityType != null) {
					Entity foreignEntity = null;
					try {
						foreignEntity = (Entity) Factory.createObjectFromClassType(foreignEntityType);
					}
					catch (Exception e) {
						throw new DataAccessException(e);
					}
					int[] primaryKeysIndices = foreignEntity.getPrimaryKeyFieldsIndices();
					if(primaryKeysIndices != null && primaryKeysIndices.length>0) {
						// Only the first primary key field receives the foreign key value; any
						// other key fields keep the value the new instance was created with.
						foreignEntity.setFieldValue(primaryKeysIndices[0], foreignKeyValue);
					}
					else {
						throw new DataAccessException("clave primaria de entidad foranea no definida");
					}
					entity.setForeignEntity(foreignKeyIndex, foreignEntity);
					load(foreignEntity);
				}
			}
			return entity;
		}
		for(int i=0; i<foreignKeyFieldsIndices.length; i++) {
			int foreignKeyPosition = foreignKeyFieldsIndices[i];
			Object foreignKeyValue = entity.getFieldValue(foreignKeyPosition);
			if(foreignKeyValue == null) {
				continue;
			}
			// Here the loop index i is itself the foreign key position, so it is passed straight
			// to getForeignEntityType and setForeignEntity.
			Class<?> foreignEntityType = entity.getForeignEntityType(i);
			if(foreignEntityType != null) {
				Entity foreignEntity = null;
				try {
					foreignEntity = (Entity) Factory.createObjectFromClassType(foreignEntityType);
				}
				catch (Exception e) {
					throw new DataAccessException(e);
				}
				int[] primaryKeyFieldsIndices = foreignEntity.getPrimaryKeyFieldsIndices();
				if(primaryKeyFieldsIndices == null || primaryKeyFieldsIndices.length == 0) {
					StringBuilder errorMessage = new StringBuilder();
					errorMessage.append("Entidad ");
					errorMessage.append(entity.getClass().getSimpleName());
					errorMessage.append(" debe tener definida sus claves primarias");
					throw new DataAccessException(errorMessage.toString());
				}
				foreignEntity.setFieldValue(primaryKeyFieldsIndices[0], foreignKeyValue);
				entity.setForeignEntity(i, foreignEntity);
				// Loads recursively: each foreign entity also gets its own foreign entities
				// loaded. The explicit-field branch above loads only one level.
				load(foreignEntity, true);
			}
		}
		return entity;
	}
	
	//***************DATABASE'S INFO***************//
	/**
	 * Indica si la tabla referenciada por entity existe en la base de datos.
	 * @param entity
	 * @return
	 * @throws DataAccessException
	 */
	public boolean existsTable(Entity entity) throws DataAccessException {
		checkEntity(entity);
		String name = getEntityString(entity);
		return existsTable(name);
	}

	/**
	 * Indica si la tabla referenciada existe en la base de datos.
	 * @param tableName
	 * @return
	 * @throws DataAccessException
	 */
	public boolean existsTable(String tableName) throws DataAccessException {
		if(tableName == null) {
			throw new IllegalArgumentException("nombre de tabla no puede ser null");
		}
		// A name with one dot is read as schema.table. Without a dot the schema stays null, which
		// tells JDBC getTables not to filter by schema.
		String[] split = tableName.split("\\.");
		String name = null;
		String schema = null;
		if(split.length==1) {
			name = split[0];
		}
		else if(split.length==2) {
			schema = split[0];
			name = split[1];
		}
		try {
            readLock();
			DatabaseMetaData dbm = getConnection().getMetaData();
			ResultSet rs = dbm.getTables(null, schema, name, null);
			// Closed at once: on SQLite an open metadata cursor keeps the tables locked.
			boolean exists = rs.next();
			rs.close();
			return exists;
		}
		catch (SQLException e) {
			throw new DataAccessException(e);
		}
        finally {
            readUnlock();
        }
	}
	
	
    public boolean isEmpty(Entity entity) throws DataAccessException {
        checkEntity(entity);
        String name = getEntityString(entity);
        return isEmpty(name);
    }
    
    /**
     * Indica si una tabla especifica no posee registros.
     * @param tableName
     * @return True si la tabla no posee registros. False en caso contrario.
     * @throws DataAccessException
     */
    public boolean isEmpty(String tableName) throws DataAccessException {
    	if(tableName == null) {
    		throw new IllegalArgumentException("nombre de tabla no puede ser null");
    	}
    	// The subquery is limited to one row, so the outer COUNT(*) is 0 or 1 however large the
    	// table is.
    	SelectStatement sql = new SelectStatement();
    	SelectStatement subQuery = new SelectStatement();
    	subQuery.addFields("1");
    	subQuery.addFrom(tableName);
    	subQuery.setLimit(1);
    	sql.addFields("COUNT(*) AS not_empty");
    	sql.addFrom(subQuery, "one_row");
        Result[] results;
        // The read lock is reentrant, so executeQuery can take it again on this thread while it is
        // held here.
        try {
            readLock();
            results = executeQuery(sql.toString());
        }
        finally {
            readUnlock();
        }
        if(results.length != 1) {
    		StringBuilder errorMessage = new StringBuilder();
    		errorMessage.append("cantidad inesperada de resultados: ");
    		errorMessage.append(results.length);		
    		throw new DataAccessException(errorMessage.toString());
    	}
    	Object notEmpty = results[0].getFieldValue("not_empty");
        if(notEmpty == null) {
    		throw new DataAccessException("resultado inesperado: null");		
    	}
        // The count may come back as Long or Integer depending on the driver. Any other type is
        // rejected rather than guessed.
        if(notEmpty instanceof Long) {
        	Long notEmptyNumber = (Long) notEmpty;
            if(notEmptyNumber == 0L) {
            	return true;
            }
        }
        else if(notEmpty instanceof Integer) {
        	Integer notEmptyNumber = (Integer) notEmpty;
            if(notEmptyNumber == 0) {
            	return true;
            }
        }
        else {
    		StringBuilder errorMessage = new StringBuilder();
    		errorMessage.append("tipo de dato de consulta inválido: ");
    		errorMessage.append(notEmpty.getClass().getName());		
    		throw new DataAccessException(errorMessage.toString());
        }
    	return false;
    }
	
	/**
	 * Uses this object's default schema, which may be null; a null schema is passed to getTables
	 * as it is.
	 */
	public String[] listTables() throws DataAccessException {
		return listTables(defaultSchema);
	}
	
	public String[] listTables(String schema) throws DataAccessException {
		String namePattern = "%";
		String[] types = {"TABLE"};
		// Matched against lowercased metadata column names: "TABLE_NAME" becomes "table_name" and
		// matches, while "TABLE_CAT" and "TABLE_SCHEM" do not. The first match is used. If none
		// matches, every row is skipped and the array is empty.
		String columnNameRegex = ".*(tbl|table).*(name).*";
		try {
            readLock();
			DatabaseMetaData dbm = getConnection().getMetaData();
			ResultSet rs = dbm.getTables(null, schema, namePattern, types);
			ResultSetMetaData rsMetaData = rs.getMetaData();
			int columnIndex = -1;
			int columnCount = rsMetaData.getColumnCount();
			for(int i=1; i<=columnCount; i++) {
				String columnName = rsMetaData.getColumnName(i);
				if(columnName.toLowerCase().trim().matches(columnNameRegex)) {
					columnIndex = i;
					break;
				}
			}
			List<String> tableList = Factory.getLinkedList();
			while (rs.next()) {
				if(columnIndex != -1) {
					String tableName = rs.getString(columnIndex);
					tableList.add(tableName);
				}
			}
			rs.close();
			return tableList.toArray(new String[tableList.size()]);
		}
		catch (SQLException e) {
			throw new DataAccessException(e);
		}
        finally {
            readUnlock();
        }
	}
	
	/**
	 * Indica si la base de datos existe.
	 * @return
	 * @throws DataAccessException
	 */
	public boolean existsDatabase() throws DataAccessException {
		try {
			connect();
			return true;
		}
		catch (SQLException e) {
			String sqlState = String.valueOf(e.getSQLState());
			// SQLState class 3D (invalid catalog name) and class 42 (syntax error or access rule
			// violation) are read as "no such database". Any other state, or none, is rethrown.
			if(sqlState.matches("^3D.*")) {
				return false;
			}
			if(sqlState.matches("^42.*")) {
				return false;
			}
			throw new DataAccessException(e);
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Indica si la fila referenciada de entity existe en la base de datos. Para esto compara todos los campos definidos como clave primaria.
	 * @param entity
	 * @return
	 * @throws DataAccessException
	 */
	public boolean exists(Entity entity) throws DataAccessException {
		checkEntity(entity);
		int[] primaryKeyFieldsIndices = entity.getPrimaryKeyFieldsIndices();
		if(primaryKeyFieldsIndices == null || primaryKeyFieldsIndices.length == 0) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("Entidad ");
			errorMessage.append(entity.getClass().getSimpleName());
			errorMessage.append(" debe tener definida sus claves primarias");
			throw new DataAccessException(errorMessage.toString());
		}
		try {
			SelectStatement sql = new SelectStatement();
			sql.addFrom(getEntityString(entity));
			for(int i=0; i<primaryKeyFieldsIndices.length; i++) {
				String primaryKeyName = entity.getFieldName(primaryKeyFieldsIndices[i]);
				Object primaryKey = entity.getFieldValue(primaryKeyFieldsIndices[i]);
				// A null key value answers false without querying. For the same reason store()
				// always inserts an entity with any null key.
				if(primaryKey == null) {
					return false;
				}
				sql.addWhereANDValue(primaryKeyName, primaryKey);
			}
			ResultSet rs;
            try {
                // executeSelectQuery takes the same read lock again; this works because the read
                // lock is reentrant.
                readLock();
                rs = executeSelectQuery(sql);                
            }
            finally {
                readUnlock();
            }
			// Only the first row is checked, and closing the statement also closes its result set.
			boolean exists = rs.next();
            rs.getStatement().close();
			return exists;
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	//***************UTILITIES***************//
	/**
	 * Copia los datos de una base de datos a otra. 
	 * Para ello obtiene las tablas de cada una de las bases de datos y sobre las tablas en comun ejecuta
	 * la copia.
	 * @param sourceDatabase Base de datos origen
	 * @param targetDatabase Base de datos destino
	 * @param batchSize Cantidad de registros a procesar por batch
	 * @return Cantidad de registros insertados
	 * @throws DataAccessException 
	 */
	public static int copyData(Database sourceDatabase, Database targetDatabase, int batchSize) throws DataAccessException {
		String[] sourceTables = sourceDatabase.listTables();
		String[] targetTables = targetDatabase.listTables();
		String sourceSchemaName = sourceDatabase.getSchemaString();
		String targetSchemaName = targetDatabase.getSchemaString();
		
		String[] commonTables = Utilities.intersectArrays(sourceTables, targetTables);
		int rowCount = 0;
		// Schema strings are either empty or end in ".": schema "sales" and table "clients" give
		// "sales.clients", and no schema gives "clients". Only table names found in both listings
		// are copied.
		for(String tableName: commonTables) {
			rowCount += Database.copyData(sourceDatabase.getConnection(), targetDatabase.getConnection(), 
					sourceSchemaName + tableName, targetSchemaName + tableName, batchSize);
		}
		return rowCount;
	}
	
	/**
	 * Realiza un backup de datos de la entidad sourceEntityName a la entidad targetEntityName.
	 * @param sourceDatabase
	 * @param targetDatabase
	 * @param sourceEntityName
	 * @param targetEntityName
	 * @param batchSize
	 * @return Cantidad de registros guardados
	 * @throws DataAccessException
	 */
	public static int copyData(Database sourceDatabase, Database targetDatabase, 
			String sourceEntityName, String targetEntityName, int batchSize) throws DataAccessException {
		return Database.copyData(sourceDatabase.getConnection(), targetDatabase.getConnection(), sourceEntityName, 
				targetEntityName, batchSize);
	}
	
	/**
	 * Copia los datos de la entidad sourceEntityName a la entidad targetEntityName, a traves de un proceso por batches.
	 * @param sourceConnection Base de datos origen
	 * @param targetConnection Base de datos destino
	 * @param sourceEntityName
	 * @param targetEntityName
	 * @param batchSize Cantidad de registros a procesar por batch
	 * @return Cantidad de registros guardados
	 * @throws DataAccessException
	 */
	public static int copyData(DBConnection sourceConnection, DBConnection targetConnection, 
			String sourceEntityName, String targetEntityName, int batchSize) throws DataAccessException {
		SelectStatement querySQL = new SelectStatement();
		querySQL.addFrom(sourceEntityName);
		try {
			Debug.message(Values.Constants.DATABASE_CONTEXT, querySQL);
			ResultSet rs = sourceConnection.executeQuery(batchSize, querySQL.toString());
			Result result = null;
			InsertStatement insert = new InsertStatement();
			insert.setEntityName(targetEntityName);
			PreparedStatement ps = null;
			int rowCount = 0;
			while(rs.next()) {
				result = DBFactory.createResultFromCurrentResultSet(rs, result);
				// The INSERT column list comes from the first row's field names. When the source
				// has no rows, no statement is prepared and 0 is returned.
				if(ps == null) {
					insert.setFieldNames(result.getFieldNames());
					ps = targetConnection.prepareStatement(insert.toPreparedString());
					Debug.append(Values.Constants.DATABASE_CONTEXT, insert.toPreparedString());
				}
				Object[] parameters = result.getFieldValues();
				for(int i=0; i<parameters.length; i++) {
					DBConnection.setParameterStatement(ps, i, parameters[i]);
				}
				ps.addBatch();
				rowCount++;
				// batchSize must be positive, because 0 makes the modulo throw ArithmeticException
				// on the first row. With 500 and 1200 rows, batches are sent at rows 500 and 1000,
				// and the executeBatch after the loop sends the last 200.
				if(rowCount % batchSize == 0) {
					ActiveStatements.addStatement(targetConnection.getKey(), ps);
					ps.executeBatch();
					ps.clearBatch();
				}
			}
			if(ps != null) {
				ps.executeBatch();
				Debug.append(Values.Constants.DATABASE_CONTEXT, "inserted: "+rowCount);
				// The target is committed only here, once all batches have been sent.
				targetConnection.commit();
				rs.getStatement().close();
				ps.close();
				ActiveStatements.removeStatement(targetConnection.getKey(), ps);
				return rowCount;
			}
			Debug.append(Values.Constants.DATABASE_CONTEXT, "no data found.");
			rs.getStatement().close();
			return rowCount;
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Ingresa en una entidad la salida de una consulta SQL en una
	 * base de datos origen, a traves de un proceso por batches.
	 * @param sourceDatabase
	 * @param targetDatabase
	 * @param sqlQuery
	 * @param parameters Parametros de la consulta
	 * @return Cantidad de registros ingresados en la tabla
	 * @throws DataAccessException
	 */
	public static int copyQueryData(Database sourceDatabase, Database targetDatabase, String targetEntityName,
			int batchSize, String sqlQuery, Object... parameters) throws DataAccessException {
		return Database.copyQueryData(sourceDatabase.getConnection(), targetDatabase.getConnection(), 
				targetEntityName, batchSize, sqlQuery, parameters);
	}
	
	/**
	 * Ingresa en una entidad la salida de una consulta SQL en una
	 * base de datos origen, a traves de un proceso por batches.
	 * @param sourceConnection
	 * @param targetConnection
	 * @param sqlQuery
	 * @param parameters Parametros de la consulta
	 * @return Cantidad de registros ingresados en la tabla
	 * @throws DataAccessException
	 */
	public static int copyQueryData(DBConnection sourceConnection, DBConnection targetConnection, 
			String targetEntityName, int batchSize, String sqlQuery, Object... parameters) throws DataAccessException {		
		try {
			Debug.message(Values.Constants.DATABASE_CONTEXT, sqlQuery);
			ResultSet rs = sourceConnection.executeQuery(batchSize, sqlQuery, parameters);
			Result result = null;
			InsertStatement insert = new InsertStatement();
			insert.setEntityName(targetEntityName);
			PreparedStatement ps = null;
			int rowCount = 0;
			while(rs.next()) {
				result = DBFactory.createResultFromCurrentResultSet(rs, result);
				// The target columns are the column names of the query result, so the query's
				// column labels must match the target entity's column names.
				if(ps == null) {
					insert.setFieldNames(result.getFieldNames());
					ps = targetConnection.prepareStatement(insert.toPreparedString());
					Debug.append(Values.Constants.DATABASE_CONTEXT, insert.toPreparedString());
				}
				Object[] insertParameters = result.getFieldValues();
				for(int i=0; i<insertParameters.length; i++) {
					DBConnection.setParameterStatement(ps, i, insertParameters[i]);
				}
				ps.addBatch();
				rowCount++;
				// Same batching rule as copyData: batchSize must be positive, and a batch is sent
				// every batchSize rows.
				if(rowCount % batchSize == 0) {
					ActiveStatements.addStatement(targetConnection.getKey(), ps);
					ps.executeBatch();
					ps.clearBatch();
				}
			}
			if(ps != null) {
				ps.executeBatch();
				Debug.append(Values.Constants.DATABASE_CONTEXT, "inserted: "+rowCount);
				targetConnection.commit();
				rs.getStatement().close();
				ps.close();
				ActiveStatements.removeStatement(targetConnection.getKey(), ps);
				return rowCount;
			}
			Debug.append(Values.Constants.DATABASE_CONTEXT, "no data found.");
			rs.getStatement().close();
			return rowCount;
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Guarda todos los cambios que fueron generados sobre la base de datos. 
	 * Solo debe ser necesario llamar a este metodo cuando autoCommit es falso.
	 * @throws DataAccessException 
	 */
	public void commit() throws DataAccessException {
		try {
			// Before any connection has been opened there is nothing to commit, and nothing
			// happens.
			if(connection != null) {
				connection.commit();
			}
		}
		catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}
		
	/**
	 * Habilita o deshabilita el autocommit de la conexion.
	 * @param autoCommit
	 * @throws DataAccessException
	 */
	public void setAutoCommit(boolean autoCommit) throws DataAccessException {
		// The value is kept even without a connection and is applied by connect() when one is
		// opened.
		this.autoCommit = autoCommit;
		try {
			if(connection != null) {
				connection.setAutoCommit(autoCommit);
			}
		}
		catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Indica si la opcion autocommit esta habilitada.
	 * @return
	 * @throws DataAccessException
	 */
	public boolean getAutoCommit() throws DataAccessException {
		try {
			if(connection != null) {
				// The cached value is refreshed from the live connection whenever one exists.
				autoCommit = connection.getAutoCommit();
			}
		}
		catch (SQLException e) {
			throw new DataAccessException(e);
		}
		return autoCommit;
	}
		
	public void rollback() throws DataAccessException {
		try {
			if(connection != null) {
				// Like commit(), this does nothing when no connection has been opened yet.
				connection.rollback();
			}
		}
		catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Reports a failed rollback through Errors instead of throwing, so it can be used in a catch
	 * block.
	 */
	public void silentRollback() {
		try {
			rollback();
		}
		catch (DataAccessException e) {
			Errors.message(e);
		}
	}

	/**
	 * Cierra la conexion en curso.
	 * @throws DataAccessException
	 */
	public void closeConnection() throws DataAccessException {
		try {
			// Uses the key field directly: a Database that never set or resolved its key closes
			// the default connection.
			if(key == null) {
				ConnectionManager.closeConnection();
			}
			else {
				ConnectionManager.closeConnection(key);
			}
		}
		catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Cierra la conexion en curso.
	 */
	public void silentClose() {
		try {
			closeConnection();
		}
		catch(DataAccessException e) {
			Errors.message(e);
		}
	}

	/**
	 * Cierra una conexion existente.
	 * @param key Clave (nombre) de la conexion.
	 * @throws DataAccessException
	 */
	public static void closeConnection(Object key) throws DataAccessException {
		try {
			ConnectionManager.closeConnection(key);
		}
		catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}
	
	/**
	 * Cierra una conexion existente.
	 * @param key Clave (nombre) de la conexion.
	 */
	public static void silentClose(Object key) {
		try {
			ConnectionManager.closeConnection(key);
		}
		catch(SQLException e) {
			Errors.message(e);
		}
	}
	
	/**
	 * Devuelve el esquema asociado a la entidad indicada. 
	 * Si la entidad no indica el esquema, se emplea el esquema global  de haberse definido. 
	 * En caso contratio, devuelve un String vacio.
	 * @param entity
	 * @return Esquema asociado a la entidad con un punto (.) al final.
	 * @see Entity#setSchema(String)
	 */
	public static String getGlobalSchemaString(Entity entity) {
		String schema = entity.getSchema();
		if(schema == null) {
			// When the "lib_dataBase" context exists but has no schema, plain variables are not
			// consulted as a fallback.
			if(Variables.existsContext(Values.Constants.DATABASE_CONTEXT)) {
				if(Variables.contains(Values.Constants.DATABASE_CONTEXT, String.class, Values.VariableNames.DEFAULT_SCHEMA)) {
					schema = Variables.get(Values.Constants.DATABASE_CONTEXT, String.class, Values.VariableNames.DEFAULT_SCHEMA);
				}
			}
			else {
				if(Variables.contains(String.class, Values.VariableNames.DEFAULT_SCHEMA)) {
					schema = Variables.get(String.class, Values.VariableNames.DEFAULT_SCHEMA);
				}
			}
		}
		// A non-blank schema gets a trailing dot: "sales" becomes "sales.", which is prefixed
		// directly to the entity name.
		if(schema == null || schema.trim().equals(EMPTY_STRING)) {
			return EMPTY_STRING;
		}
		else {
			return new StringBuilder().append(schema).append(".").toString();
		}
	}
	
	/**
	 * Devuelve el esquema global definido. En caso contratio, devuelve un String vacio.
	 * @return Esquema global con un punto (.) al final.
	 */
	public static String getGlobalSchemaString() {
		String schema = null;
		if(Variables.existsContext(Values.Constants.DATABASE_CONTEXT)) {
			if(Variables.contains(Values.Constants.DATABASE_CONTEXT, String.class, Values.VariableNames.DEFAULT_SCHEMA)) {
				schema = Variables.get(Values.Constants.DATABASE_CONTEXT, String.class, Values.VariableNames.DEFAULT_SCHEMA);
			}
		}
		else {
			if(Variables.contains(String.class, Values.VariableNames.DEFAULT_SCHEMA)) {
				schema = Variables.get(String.class, Values.VariableNames.DEFAULT_SCHEMA);
			}
		}
		if(schema == null || schema.trim().equals(EMPTY_STRING)) {
			return EMPTY_STRING;
		}
		else {
			return new StringBuilder().append(schema).append(".").toString();
		}
	}
	
	/**
	 * Devuelve el esquema asociado a la entidad indicada. 
	 * Si la entidad no indica el esquema, se emplea el esquema definido en el objeto DataBase, de haberse definido. 
	 * En caso contratio, devuelve un String vacio.
	 * @param entity
	 * @return Esquema asociado a la entidad.
	 * @see Entity#setSchema(String)
	 */
	public String getSchema(Entity entity) {
		// A non-null entity schema is returned as given; only the default schema is checked for
		// blank text.
		String schema = entity.getSchema();
		if(schema == null) {
			schema = defaultSchema;
			if(schema == null || schema.trim().equals(EMPTY_STRING)) {
				return EMPTY_STRING;
			}
		}
		return schema;
	}
	
	/**
	 * Devuelve el esquema asociado a la entidad indicada. 
	 * Si la entidad no indica el esquema, se emplea el esquema definido en el objeto DataBase, de haberse definido. 
	 * En caso contratio, devuelve un String vacio.
	 * @param entity
	 * @return Esquema asociado a la entidad con un punto (.) al final.
	 * @see Entity#setSchema(String)
	 */
	public String getSchemaString(Entity entity) {
		// A non-null entity schema is used as given. Only a null one falls back to defaultSchema,
		// and a blank default gives "".
		String schema = entity.getSchema();
		if(schema == null) {
			schema = defaultSchema;
			if(schema == null || schema.trim().equals(EMPTY_STRING)) {
				return EMPTY_STRING;
			}
		}
		return new StringBuilder().append(schema).append(".").toString();
	}
	
	/**
	 * Devuelve el esquema por defecto asociado al objeto Database. 
	 * En caso contratio, devuelve un String vacio.
	 * @return Esquema asociado al objeto Database.
	 */
	public String getSchemaString() {
		String schema = defaultSchema;
		if(schema == null || schema.trim().equals(EMPTY_STRING)) {
			return EMPTY_STRING;
		}
		return new StringBuilder().append(schema).append(".").toString();
	}
	
	/**
	 * Devuelve el esquema por defecto asociado al objeto Database.
	 * @return Esquema global asociado al objeto Database.
	 */
	public String getGlobalSchema() {
		String schema = defaultSchema;
		if(schema == null || schema.trim().equals(EMPTY_STRING)) {
			return EMPTY_STRING;
		}
		return schema;
	}

	/**
	 * Devuelve el nombre completo de la entidad incluyendo el esquema.
	 * @param entity
	 * @return
	 */
	public static String getGlobalEntityString(Entity entity) {
		StringBuilder sb = new StringBuilder();
		sb.append(getGlobalSchemaString(entity));
		sb.append(entity.getEntityName());
		return sb.toString();
	}
	
	/**
	 * Devuelve el nombre completo de la entidad incluyendo el esquema asociado al objeto Database.
	 * @param entity
	 * @return
	 */
	public String getEntityString(Entity entity) {
		StringBuilder sb = new StringBuilder();
		sb.append(getSchemaString(entity));
		sb.append(entity.getEntityName());
		return sb.toString();
	}
	
	//***************obtener datos***************//
	public static void printResultSet(ResultSet rs) throws SQLException, ClassNotFoundException {
		System.out.println(DBFactory.resultSetToString(rs));
	}
	
	/**
	 * Static and not tied to one key: it reaches every statement registered with ActiveStatements.
	 */
	public static void cancelAll() {
		ActiveStatements.cancelAll();
	}

	/**
	 * Variables in the "lib_dataBase" context take precedence; only without that context are plain
	 * variables read. dbManager is read with DBManager.valueOf, so its text must be an enum
	 * constant name.
	 */
	private void loadVariables() {
		if(Variables.existsContext(Values.Constants.DATABASE_CONTEXT)) {
			Object databaseManager = Variables.get(Values.Constants.DATABASE_CONTEXT, Values.VariableNames.DATABASE_MANAGER);
			if(databaseManager != null) {
				dbManager = DBManager.valueOf(databaseManager.toString());
			}
			databaseName = Variables.get(Values.Constants.DATABASE_CONTEXT, String.class, Values.VariableNames.DATABASE_NAME);
			user = Variables.get(Values.Constants.DATABASE_CONTEXT, String.class, Values.VariableNames.USER_NAME);
			password = Variables.get(Values.Constants.DATABASE_CONTEXT, String.class, Values.VariableNames.PASSWORD);
			host = Variables.get(Values.Constants.DATABASE_CONTEXT, String.class, Values.VariableNames.HOST_ADDRESS);
			// The schema is copied only when present, so defaultSchema otherwise stays null.
			if(Variables.contains(Values.Constants.DATABASE_CONTEXT, String.class, Values.VariableNames.DEFAULT_SCHEMA)) {
				defaultSchema = Variables.get(Values.Constants.DATABASE_CONTEXT, String.class, Values.VariableNames.DEFAULT_SCHEMA);
			}
		}
		else {
			Object databaseManager = Variables.get(Values.VariableNames.DATABASE_MANAGER);
			if(databaseManager != null) {
				dbManager = DBManager.valueOf(databaseManager.toString());
			}
			databaseName = Variables.get(String.class, Values.VariableNames.DATABASE_NAME);
			user = Variables.get(String.class, Values.VariableNames.USER_NAME);
			password = Variables.get(String.class, Values.VariableNames.PASSWORD);
			host = Variables.get(String.class, Values.VariableNames.HOST_ADDRESS);
			if(Variables.contains(String.class, Values.VariableNames.DEFAULT_SCHEMA)) {
				defaultSchema = Variables.get(String.class, Values.VariableNames.DEFAULT_SCHEMA);
			}
		}
	}
	
	/**
	 * toString shows a fixed mask when a password is set and null when none is.
	 */
	private Object hidePassword(String password) {
		if(password != null) {
			return "********";
		}
		return null;
	}
	
    /**
     * Must match an earlier writeLock() on the same key. Callers release it in finally so a failed
     * statement does not leave it held.
     */
    private void writeUnlock() {
        if(useLock()) {
            ReadWriteLock readWriteLock = getReadWriteLock();
            Lock writeLock = readWriteLock.writeLock();
            writeLock.unlock();
        }
    }
    
    private void writeLock() {
        if(useLock()) {
            ReadWriteLock readWriteLock = getReadWriteLock();
            Lock writeLock = readWriteLock.writeLock();
            writeLock.lock();
        }
    }
    
    /**
     * Must match an earlier readLock() on the same key; callers release it in finally.
     */
    private void readUnlock() {
        if(useLock()) {
            ReadWriteLock readWriteLock = getReadWriteLock();
            Lock readLock = readWriteLock.readLock();
            readLock.unlock();
        }
    }
    
    private void readLock() {
        if(useLock()) {
            ReadWriteLock readWriteLock = getReadWriteLock();
            Lock readLock = readWriteLock.readLock();
            readLock.lock();
        }
    }
    
    /**
     * Locks live in the static RW_LOCKS map under the connection key, so separate Database objects
     * with equal keys block each other. The first caller for a key creates the lock, and later
     * callers reuse it; the map is read and filled under its own monitor, so two threads never
     * create two locks for one key.
     */
    private ReadWriteLock getReadWriteLock() {
    	Object key = getKey();
    	synchronized(RW_LOCKS) {
            if(!RW_LOCKS.containsKey(key)) {
                ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
                RW_LOCKS.put(key, readWriteLock);
            }
            return RW_LOCKS.get(key);
    	}
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DBConnection: ").append(connection).append("\n");
		sb.append("Key: ").append(key).append("\n");
		sb.append("DBManager: ").append(dbManager).append("\n");
		sb.append("Database: ").append(databaseName).append("\n");
		sb.append("User: ").append(user).append("\n");
		sb.append("Password: ").append(hidePassword(password)).append("\n");
		sb.append("Host: ").append(host).append("\n");
		if(defaultSchema != null) {
			sb.append("Default Schema: ").append(defaultSchema).append("\n");			
		}
		sb.append("Auto Commit: ").append(autoCommit).append("\n");
		return sb.toString();
	}
}
