/*
 * Builds a DELETE statement for one target table from an ordered list of WHERE conditions, each
 * tagged with the connector AND or OR that joins it to the condition before it. The add methods
 * only append to that list. toString renders each expression through its own toString.
 * toPreparedString renders each expression's prepared form, and getFieldValues gathers the values
 * for its parameters in the same list order. Both renderings return null until a target is set,
 * and a statement with no conditions renders without a WHERE clause.
 */
package py.com.lib.database.sql;

import java.util.List;

import py.com.lib.util.data.Pair;
import py.com.lib.util.templates.DatabaseComparator;
import py.com.lib.util.utilities.Factory;
import py.com.lib.util.utilities.Utilities;

public class DeleteStatement extends SQLStatement {
	
	private static final String OR = "OR";
	private static final String AND = "AND";
	
	private CharSequence target;
	/**
	 * Kept in insertion order. The connector of the first pair is never rendered, because a
	 * connector is only written between two expressions.
	 */
	private List<Pair<String, WhereExpression>> whereExpressions = Factory.getLinkedList();

	public DeleteStatement(CharSequence target) {
		setFrom(target);
	}

	public CharSequence getTarget() {
		return target;
	}
	
	public void setTarget(CharSequence target) {
		this.target = target;
	}

	public List<Pair<String, WhereExpression>> getWhereExpressions() {
		return whereExpressions;
	}
	
	public void setWhereExpressions(List<Pair<String, WhereExpression>> whereExpressions) {
		this.whereExpressions = whereExpressions;
	}
	
	/**
	 * Has the same effect as setTarget but returns this, so callers can chain addWhere calls after
	 * it.
	 */
	public DeleteStatement setFrom(CharSequence target) {
		this.target = target;
		return this;
	}
	
	/**
	 * Plain addWhere joins with AND. Each string becomes its own expression, so addWhere("a", "b")
	 * adds two AND-tagged pairs.
	 */
	public DeleteStatement addWhere(CharSequence ... expressionStrings) {
		addWhereAND(expressionStrings);
		return this;
	}
	
	public DeleteStatement addWhereAND(CharSequence ... expressionStrings) {
		addWhereConnector(AND, expressionStrings);
		return this;
	}
	
	public DeleteStatement addWhereOR(CharSequence ... expressionStrings) {
		addWhereConnector(OR, expressionStrings);
		return this;
	}
	
	private void addWhereConnector(String connector, CharSequence ... expressionStrings) {
		for (CharSequence expressionString: expressionStrings) {
			WhereExpression whereExpression = new WhereExpression(expressionString);
			Pair<String, WhereExpression> pair = new Pair<String, WhereExpression>(connector, whereExpression);
			whereExpressions.add(pair);
		}
	}
	
	public DeleteStatement addWhereANDValue(Object left, Object right) {
		addWhereConnectorValue(AND, left, null, right);
		return this;
	}
	
	public DeleteStatement addWhereORValue(Object left, Object right) {
		addWhereConnectorValue(OR, left, null, right);
		return this;
	}
	
	public DeleteStatement addWhereANDValue(Object left, DatabaseComparator comparator, Object right) {
		addWhereConnectorValue(AND, left, comparator, right);
		return this;
	}
	
	public DeleteStatement addWhereORValue(Object left, DatabaseComparator comparator, Object right) {
		addWhereConnectorValue(OR, left, comparator, right);
		return this;
	}
	
	/**
	 * If Utilities.checkArraySizes rejects the arrays, nothing is added and this is returned
	 * unchanged. Otherwise fieldNames[i] is paired with fieldValues[i] and a null comparator,
	 * which WhereExpression receives as is.
	 */
	public DeleteStatement addWhereANDValue(String[] fieldNames, Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, fieldValues)) return this;
		for (int i = 0; i < fieldNames.length; i++) {
			addWhereConnectorValue(AND, fieldNames[i], null, fieldValues[i]);
		}
		return this;
	}
	
	public DeleteStatement addWhereORValue(String[] fieldNames, Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, fieldValues)) return this;
		for (int i = 0; i < fieldNames.length; i++) {
			addWhereConnectorValue(OR, fieldNames[i], null, fieldValues[i]);
		}
		return this;
	}
	
	/**
	 * Works like the two-array form but also takes comparators[i] for each pair. All three arrays
	 * go through one size check before anything is added.
	 */
	public DeleteStatement addWhereANDValue(String[] fieldNames, DatabaseComparator[] comparators, Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, comparators, fieldValues)) return this;
		for (int i = 0; i < fieldNames.length; i++) {
			addWhereConnectorValue(AND, fieldNames[i], comparators[i], fieldValues[i]);
		}
		return this;
	}
	
	public DeleteStatement addWhereORValue(String[] fieldNames, DatabaseComparator[] comparators, Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, comparators, fieldValues)) return this;
		for (int i = 0; i < fieldNames.length; i++) {
			addWhereConnectorValue(OR, fieldNames[i], comparators[i], fieldValues[i]);
		}
		return this;
	}
	
	private void addWhereConnectorValue(String connector, Object left, DatabaseComparator comparator, Object right) {
		WhereExpression whereExpression = new WhereExpression(left, comparator, right);
		Pair<String, WhereExpression> pair = new Pair<String, WhereExpression>(connector, whereExpression);
		this.whereExpressions.add(pair);
	}
	
	/**
	 * Flattens getValues of every expression, in list order, into one array. This order must
	 * follow the order in which prepareWhere writes the expressions, so that the positional
	 * parameters of toPreparedString line up with the values.
	 */
	@Override
	public Object[] getFieldValues() {
		List<Object> result = Factory.getLinkedList();
		for (Pair<String, WhereExpression> wherePair: whereExpressions) {
			WhereExpression whereExpression  = wherePair.getSecond();
			for (Object value: whereExpression.getValues()) {
				result.add(value);
			}
		}
		return result.toArray();
	}
	
	@Override
	public String toPreparedString() {
		if (target == null) return null;
		StringBuilder sb = new StringBuilder();
		appendTarget(sb, target );
		prepareWhere(sb, whereExpressions);
		return sb.toString();
	}
	
	@Override
	public String toString() {
		if (target == null) return null;
		StringBuilder sb = new StringBuilder();
		appendTarget(sb, target );
		appendWhere(sb, whereExpressions);
		return sb.toString();
	}

	private void appendTarget(StringBuilder sb, CharSequence target) {
		sb.append("DELETE FROM ");
		sb.append(target);
	}

	/**
	 * Connectors are written left to right with no parentheses. A list tagged AND, OR, AND with
	 * expressions e1, e2, e3 gives " WHERE e1 OR e2 AND e3", which SQL evaluates as e1 OR (e2 AND
	 * e3) because AND binds tighter.
	 */
	private void appendWhere(StringBuilder sb, List<Pair<String, WhereExpression>> whereExpressions) {
		boolean appendConnector = false;
		if (whereExpressions.isEmpty()) return;
		sb.append(" WHERE ");
		for (Pair<String, WhereExpression> pair: whereExpressions) {
			if (appendConnector) {
				String connector = pair.getFirst();
				sb.append(" ");
				sb.append(connector);
				sb.append(" ");
			}
			WhereExpression whereExpression = pair.getSecond();
			sb.append(whereExpression);
			appendConnector = true;
		}
	}
	
	/**
	 * Mirrors appendWhere but uses each expression's toPreparedString, so any change to the
	 * connector layout must be made in both methods to keep the two renderings alike.
	 */
	private void prepareWhere(StringBuilder sb, List<Pair<String, WhereExpression>> whereExpressions) {
		boolean appendConnector = false;
		if (whereExpressions.isEmpty()) return;
		sb.append(" WHERE ");
		for (Pair<String, WhereExpression> pair: whereExpressions) {
			if (appendConnector) {
				String connector = pair.getFirst();
				sb.append(" ");
				sb.append(connector);
				sb.append(" ");
			}
			WhereExpression whereExpression = pair.getSecond();
			sb.append(whereExpression.toPreparedString());
			appendConnector = true;
		}
	}
	
}
