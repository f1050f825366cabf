/*
 * Builds a SQL UPDATE statement for one target from a list of SET assignments and a list of
 * connector-tagged WHERE expressions. Builder methods append to the lists and return this for
 * chaining, while set methods replace a whole list. toString renders each part with its own text,
 * toPreparedString uses the placeholder forms, and getFieldValues collects the bound values in
 * SET-then-WHERE order. Both renderers return null until there is a target and at least one
 * assignment.
 */
package py.com.lib.database.sql;

import java.util.List;

import py.com.lib.util.data.Pair;
import py.com.lib.util.templates.DatabaseComparator;
import py.com.lib.util.utilities.Factory;
import py.com.lib.util.utilities.Utilities;

public class UpdateStatement extends SQLStatement {
	/**
	 * Connector words stored with each WHERE expression; the first pair's connector is never
	 * written.
	 */
	private static final String OR = "OR";
	private static final String AND = "AND";

	private CharSequence target;
	/**
	 * Must hold at least one entry before either renderer produces text.
	 */
	private List<SetExpression> setExpressions = Factory.getLinkedList();
	private List<Pair<String, WhereExpression>> whereExpressions = Factory.getLinkedList();

	public UpdateStatement(CharSequence target) {
		setTarget(target);
	}

	public CharSequence getTarget() {
		return target;
	}

	public void setTarget(CharSequence target) {
		this.target = target;
	}

	public List<SetExpression> getSetExpressions() {
		return setExpressions;
	}

	public void setSetExpressions(List<SetExpression> setExpressions) {
		this.setExpressions = setExpressions;
	}

	public List<Pair<String, WhereExpression>> getWhereExpressions() {
		return whereExpressions;
	}

	public void setWhereExpressions(List<Pair<String, WhereExpression>> whereExpressions) {
		this.whereExpressions = whereExpressions;
	}

	/**
	 * Each text becomes a raw SetExpression, which is written verbatim in both forms and
	 * contributes no value to getFieldValues.
	 */
	public UpdateStatement addSet(CharSequence... setExpressions) {
		for (CharSequence expressionString : setExpressions) {
			this.setExpressions.add(new SetExpression(expressionString));
		}
		return this;
	}

	public UpdateStatement addSetValue(String fieldName, Object fieldValue) {
		setExpressions.add(new SetExpression(fieldName, fieldValue));
		return this;
	}

	/**
	 * If Utilities.checkArraySizes rejects the arrays, no assignment is added and the statement is
	 * returned unchanged.
	 */
	public UpdateStatement addSetValue(String[] fieldNames, Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, fieldValues)) {
			return this;
		}
		for (int i = 0; i < fieldNames.length; i++) {
			addSetValue(fieldNames[i], fieldValues[i]);
		}
		return this;
	}

	/**
	 * Text conditions default to AND, as in SelectStatement.
	 */
	public UpdateStatement addWhere(CharSequence... expressionStrings) {
		addWhereAND(expressionStrings);
		return this;
	}

	public UpdateStatement addWhereAND(CharSequence... expressionStrings) {
		addWhereConnector(AND, expressionStrings);
		return this;
	}

	public UpdateStatement addWhereOR(CharSequence... expressionStrings) {
		addWhereConnector(OR, expressionStrings);
		return this;
	}

	private void addWhereConnector(String connector, CharSequence... expressionStrings) {
		for (CharSequence expressionString : expressionStrings) {
			WhereExpression whereExpression = new WhereExpression(expressionString);
			Pair<String, WhereExpression> pair = new Pair<>(connector, whereExpression);
			whereExpressions.add(pair);
		}
	}

	/**
	 * A null comparator leaves the choice of operator to WhereExpression.
	 */
	public UpdateStatement addWhereANDValue(Object left, Object right) {
		addWhereConnectorValue(AND, left, null, right);
		return this;
	}

	public UpdateStatement addWhereORValue(Object left, Object right) {
		addWhereConnectorValue(OR, left, null, right);
		return this;
	}

	public UpdateStatement addWhereANDValue(Object left, DatabaseComparator comparator, Object right) {
		addWhereConnectorValue(AND, left, comparator, right);
		return this;
	}

	public UpdateStatement addWhereORValue(Object left, DatabaseComparator comparator, Object right) {
		addWhereConnectorValue(OR, left, comparator, right);
		return this;
	}

	public UpdateStatement addWhereANDValue(String[] fieldNames, Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, fieldValues)) {
			return this;
		}
		for (int i = 0; i < fieldNames.length; i++) {
			addWhereConnectorValue(AND, fieldNames[i], null, fieldValues[i]);
		}
		return this;
	}

	public UpdateStatement addWhereORValue(String[] fieldNames, Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, fieldValues)) {
			return this;
		}
		for (int i = 0; i < fieldNames.length; i++) {
			addWhereConnectorValue(OR, fieldNames[i], null, fieldValues[i]);
		}
		return this;
	}

	/**
	 * comparators[i] joins fieldNames[i] to fieldValues[i]. All three arrays are checked first,
	 * and nothing is added if the check fails.
	 */
	public UpdateStatement addWhereANDValue(String[] fieldNames, DatabaseComparator[] comparators,
			Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, comparators, fieldValues)) {
			return this;
		}
		for (int i = 0; i < fieldNames.length; i++) {
			addWhereConnectorValue(AND, fieldNames[i], comparators[i], fieldValues[i]);
		}
		return this;
	}

	public UpdateStatement addWhereORValue(String[] fieldNames, DatabaseComparator[] comparators, Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, comparators, fieldValues)) {
			return this;
		}
		for (int i = 0; i < fieldNames.length; i++) {
			addWhereConnectorValue(OR, fieldNames[i], comparators[i], fieldValues[i]);
		}
		return this;
	}

	private void addWhereConnectorValue(String connector, Object left, DatabaseComparator comparator, Object right) {
		WhereExpression whereExpression = new WhereExpression(left, comparator, right);
		Pair<String, WhereExpression> pair = new Pair<>(connector, whereExpression);
		whereExpressions.add(pair);
	}

	/**
	 * Adds one entry per field-value set expression in list order (raw-text ones have no
	 * placeholder), then the values of each where expression. Set values come first because SET
	 * precedes WHERE in the text.
	 */
	@Override
	public Object[] getFieldValues() {
		List<Object> result = Factory.getLinkedList();
		for (SetExpression setExpression : setExpressions) {
			// An expression that has both forms is skipped, because toPreparedString writes its
			// raw text. A null value is still added, keeping each entry lined up with its ? in the
			// SET text.
			if (setExpression.getExpressionString() == null && setExpression.getExpression() != null) {
				Object value = setExpression.getValue();
				result.add(value);
			}
		}
		for (Pair<String, WhereExpression> pair : whereExpressions) {
			WhereExpression whereExpression = pair.getSecond();
			for (Object value : whereExpression.getValues()) {
				result.add(value);
			}
		}
		return result.toArray();
	}

	@Override
	public String toString() {
		// Without a target or any assignment, null is returned instead of partial text.
		if (target == null || setExpressions.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		appendTarget(sb, target);
		appendSet(sb, setExpressions);
		appendWhere(sb, whereExpressions);
		return sb.toString();
	}

	@Override
	public String toPreparedString() {
		// Uses the same guard as toString, so both forms are null in the same cases.
		if (target == null || setExpressions.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		appendTarget(sb, target);
		prepareSet(sb, setExpressions);
		prepareWhere(sb, whereExpressions);
		return sb.toString();
	}

	private void appendTarget(StringBuilder sb, CharSequence target) {
		sb.append("UPDATE ").append(target);
	}

	private void appendSet(StringBuilder sb, List<SetExpression> setExpressions) {
		boolean appendComma = false;
		if (setExpressions.isEmpty()) {
			return;
		}
		sb.append(" SET ");
		for (SetExpression setExpression : setExpressions) {
			// A comma goes before every assignment except the first, for example a = 1, b = 2.
			if (appendComma) {
				sb.append(", ");
			}
			sb.append(setExpression);
			appendComma = true;
		}
	}

	private void prepareSet(StringBuilder sb, List<SetExpression> setExpressions) {
		boolean appendComma = false;
		if (setExpressions.isEmpty()) {
			return;
		}
		sb.append(" SET ");
		for (SetExpression setExpression : setExpressions) {
			if (appendComma) {
				sb.append(", ");
			}
			sb.append(setExpression.toPreparedString());
			appendComma = true;
		}
	}

	private void appendWhere(StringBuilder sb, List<Pair<String, WhereExpression>> whereExpressions) {
		boolean appendConnector = false;
		if (whereExpressions.isEmpty()) {
			return;
		}
		sb.append(" WHERE ");
		for (Pair<String, WhereExpression> pair : whereExpressions) {
			// Joins expressions as SelectStatement does: the first connector is dropped and later
			// ones sit between expressions without parentheses, so (AND,e1), (OR,e2) gives e1 OR
			// e2.
			if (appendConnector) {
				String connector = pair.getFirst();
				sb.append(" ").append(connector).append(" ");
			}
			WhereExpression whereExpression = pair.getSecond();
			sb.append(whereExpression);
			appendConnector = true;
		}
	}

	private void prepareWhere(StringBuilder sb, List<Pair<String, WhereExpression>> whereExpressions) {
		boolean appendConnector = false;
		if (whereExpressions.isEmpty()) {
			return;
		}
		sb.append(" WHERE ");
		for (Pair<String, WhereExpression> pair : whereExpressions) {
			if (appendConnector) {
				String connector = pair.getFirst();
				sb.append(" ").append(connector).append(" ");
			}
			WhereExpression whereExpression = pair.getSecond();
			// Uses each expression's prepared text, so the WHERE part follows the same expression
			// order that getFieldValues uses for the WHERE values.
			sb.append(whereExpression.toPreparedString());
			appendConnector = true;
		}
	}

}
