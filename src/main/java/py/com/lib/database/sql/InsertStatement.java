/*
 * Builds an INSERT for one entity from two parallel lists, where the name at index i belongs with
 * the value at index i. The setters replace both lists and the add methods append to them.
 * toString and toPreparedString read the lists to write the column list, followed by either inline
 * literals from SQLStatement.prepareField or one ? per column. getFieldValues hands over the
 * values in column order for binding to the prepared form.
 */
package py.com.lib.database.sql;

import java.util.List;
import java.util.Map;

import py.com.lib.util.utilities.Factory;
import py.com.lib.util.utilities.Utilities;

public class InsertStatement extends SQLStatement {

	private String entityName;
	/**
	 * Index-aligned with fieldValues. setFieldValues and the array-based methods check the
	 * lengths, while the map setter and the single addNameValuePair keep the lists aligned by
	 * adding to both together.
	 */
	private List<String> fieldNames = Factory.getArrayList();
	private List<Object> fieldValues = Factory.getArrayList();
	
	public InsertStatement() {}
	
	public InsertStatement(String entityName) {
		setEntityName(entityName);
	}
	
	public InsertStatement(String entityName, Map<String, Object> nameValuePairs) {
		this(entityName);
		setNameValuePairs(nameValuePairs);
	}
	
	public InsertStatement(String entityName, String[] fieldNames, Object[] fieldValues) {
		setEntityName(entityName);
		setNameValuePairs(fieldNames, fieldValues);
	}
	
	public InsertStatement setEntityName(String entityName) {
		this.entityName = entityName;
		return this;
	}
	
	/**
	 * Column order follows the map's entry iteration order, so a HashMap gives no fixed order
	 * while a LinkedHashMap keeps insertion order. Names and values are taken from the same entry,
	 * which keeps them aligned.
	 */
	public InsertStatement setNameValuePairs(Map<String, Object> nameValuePairs) {
		if(nameValuePairs == null) throw new IllegalArgumentException("mapa de valores no debe ser null");
		fieldNames.clear();
		fieldValues.clear();
		for(Map.Entry<String, Object> entry: nameValuePairs.entrySet()) {
			fieldNames.add(entry.getKey());
			fieldValues.add(entry.getValue());
		}
		return this;
	}
	
	public InsertStatement setFieldNames(String[] fieldNames) {
		if(fieldNames == null) 
			throw new IllegalArgumentException("arrays de nombre de campos no debeb ser null");
		this.fieldNames.clear();
		this.fieldNames.addAll(Factory.arrayToList(fieldNames));
		return this;
	}
	
	/**
	 * Needs setFieldNames to have been called first. The length is checked against the names
	 * already stored, so calling this first with a non-empty array throws.
	 */
	public InsertStatement setFieldValues(Object[] fieldValues) {
		if(fieldValues == null) 
			throw new IllegalArgumentException("arrays de valores no debeb ser null");
		if (this.fieldNames.size() != fieldValues.length)
			throw new IllegalArgumentException("arreglos de nombre de campos y valores deben ser de misma longitud");
		this.fieldValues.clear();
		this.fieldValues.addAll(Factory.arrayToList(fieldValues));
		return this;
	}
	
	/**
	 * Clears and refills both lists only after the size check passes, so a rejected call leaves
	 * the earlier contents untouched.
	 */
	public InsertStatement setNameValuePairs(String[] fieldNames, Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, fieldValues))
			throw new IllegalArgumentException("arreglos de nombre de campos y valores deben ser de misma longitud");
		this.fieldNames.clear();
		this.fieldValues.clear();
		this.fieldNames.addAll(Factory.arrayToList(fieldNames));
		this.fieldValues.addAll(Factory.arrayToList(fieldValues));
		return this;
	}
	
	public InsertStatement addNameValuePair(String fieldName, Object fieldValue) {
		this.fieldNames.add(fieldName);
		this.fieldValues.add(fieldValue);
		return this;
	}
	
	/**
	 * Appends to the existing columns rather than replacing them. A rejected size check throws
	 * before either list changes.
	 */
	public InsertStatement addNameValuePair(String[] fieldNames, Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, fieldValues))
			throw new IllegalArgumentException("arreglos de nombre de campos y valores deben ser de misma longitud");
		this.fieldNames.addAll(Factory.arrayToList(fieldNames));
		this.fieldValues.addAll(Factory.arrayToList(fieldValues));
		return this;
	}
	
	/**
	 * Returns a new array, so changing it does not change the statement's columns.
	 */
	public String[] getFieldNames() {
		return this.fieldNames.toArray(new String[this.fieldNames.size()]);
	}
	
	public boolean fieldNamesSet() {
		return !this.fieldNames.isEmpty();
	}
	
	public boolean fieldValuesSet() {
		return !this.fieldValues.isEmpty();
	}

	@Override
	public Object[] getFieldValues() {
		return this.fieldValues.toArray(new Object[this.fieldValues.size()]);
	}

	@Override
	public String toPreparedString() {
		// Values are not read here, so this works even when no values are set. Entity t with names
		// [id, name] gives "INSERT INTO t (id, name) VALUES (?, ?)", and no names give empty
		// parentheses.
		if (this.entityName == null || this.fieldNames == null) return null;
		StringBuilder sb = new StringBuilder();
		appendInsert(sb, this.entityName );
		appendValues(sb, this.fieldNames, null);
		return sb.toString();
	}
	
	@Override
	public String toString() {
		if (this.entityName == null || this.fieldNames == null || this.fieldValues == null) return null;
		// Returns null instead of rendering when names and values differ in count, which can
		// happen after setFieldNames alone.
		if (this.fieldNames.size() != this.fieldValues.size() ) return null;
		StringBuilder sb = new StringBuilder();
		appendInsert(sb, this.entityName );
		appendValues(sb, this.fieldNames, this.fieldValues);
		return sb.toString();
	}
	
	private void appendInsert(StringBuilder sb, String entityName) {
		sb.append("INSERT INTO ").append(entityName);
	}
	
	/**
	 * A null fieldValues list selects the placeholder form. Keys and values are built in separate
	 * buffers so that one loop can write both comma-separated lists in step.
	 */
	private void appendValues(StringBuilder sb, List<String> fieldNames, List<Object> fieldValues) {
		StringBuilder keys = new StringBuilder();
		StringBuilder values = new StringBuilder();
		boolean appendComma = false;
		for (int i=0; i < fieldNames.size(); i++) {
			String fieldName = fieldNames.get(i);
			if (appendComma) {
				keys.append(", ");
				values.append(", ");
			}
			appendComma = true;
			keys.append(fieldName);
			if (fieldValues != null) {
				Object fieldValue = fieldValues.get(i);
				values.append(prepareField(fieldValue));
			} else {
				values.append("?");
			}
		}
		sb.append(" (").append(keys).append(")");
		sb.append(" VALUES (").append(values).append(")");
	}
	
}
