/*
 * Builds a SQL SELECT statement from lists of select fields, FROM targets, connector-tagged WHERE
 * expressions, and GROUP BY and ORDER BY fields, plus an optional LIMIT and OFFSET. The add
 * methods append to the current lists and return this, so calls can be chained. The set methods
 * replace a list outright, so later add calls write into the list that was passed in. toString
 * renders FROM targets and WHERE expressions through their own toString, while toPreparedString
 * asks them for their prepared form. getFieldValues gathers their values in the same
 * FROM-then-WHERE order for binding.
 */
package py.com.lib.database.sql;

import java.util.List;

import py.com.lib.util.data.Pair;
import py.com.lib.util.templates.DatabaseComparator;
import py.com.lib.util.utilities.Factory;
import py.com.lib.util.utilities.Utilities;

public class SelectStatement extends SQLStatement {
	/**
	 * Connector words stored as the first element of each WHERE pair.
	 */
	private static final String OR = "OR";
	private static final String AND = "AND";

	/**
	 * An empty list means SELECT *. The list must not be null, because appendFields calls isEmpty
	 * on it.
	 */
	private List<CharSequence> fields = Factory.getArrayList();
	private List<FromTarget> fromTargets = Factory.getLinkedList();
	/**
	 * Each pair holds the connector written before its expression and the expression itself. Pairs
	 * stay in insertion order, which is also the order their values are collected.
	 */
	private List<Pair<String, WhereExpression>> whereExpressions = Factory.getLinkedList();

	private List<CharSequence> groupByFields = Factory.getLinkedList();
	private List<CharSequence> orderByFields = Factory.getLinkedList();
	/**
	 * Offset and limit are null by default, which leaves their clause out. They are written as
	 * literal numbers rather than placeholders, so they add nothing to getFieldValues.
	 */
	private Integer offset;
	private Integer limit;

	/**
	 * Replaces the list itself instead of copying it, so later addFields calls append to the
	 * caller's list, which must therefore accept additions.
	 */
	public void setFields(List<CharSequence> fields) {
		this.fields = fields;
	}

	public List<CharSequence> getFields() {
		return fields;
	}

	public List<FromTarget> getFromTargets() {
		return fromTargets;
	}

	public void setFromTargets(List<FromTarget> fromTargets) {
		this.fromTargets = fromTargets;
	}

	public Integer getOffset() {
		return offset;
	}

	public SelectStatement setOffset(Integer offset) {
		this.offset = offset;
		return this;
	}

	public Integer getLimit() {
		return limit;
	}

	public SelectStatement setLimit(Integer limit) {
		this.limit = limit;
		return this;
	}

	public List<CharSequence> getGroupByFields() {
		return groupByFields;
	}

	public void setGroupByFields(List<CharSequence> groupByFields) {
		this.groupByFields = groupByFields;
	}

	public List<CharSequence> getOrderByFields() {
		return orderByFields;
	}

	public void setOrderByFields(List<CharSequence> orderByFields) {
		this.orderByFields = orderByFields;
	}

	/**
	 * Appends in argument order, so addFields("id", "name") later renders as SELECT id, name.
	 * Calling it with no arguments changes nothing.
	 */
	public SelectStatement addFields(CharSequence... fields) {
		for (CharSequence field : fields) {
			this.fields.add(field);
		}
		return this;
	}

	public List<Pair<String, WhereExpression>> getWhereExpressions() {
		return whereExpressions;
	}

	public void setWhereExpressions(List<Pair<String, WhereExpression>> whereExpressions) {
		this.whereExpressions = whereExpressions;
	}

	public SelectStatement addFrom(CharSequence... targets) {
		for (CharSequence target : targets) {
			fromTargets.add(new FromTarget(target));
		}
		return this;
	}

	/**
	 * Adds a nested statement as a FROM target under the given alias; getFieldValues picks up its
	 * values through FromTarget.getValues.
	 */
	public SelectStatement addFrom(SelectStatement selectStatement, CharSequence alias) {
		fromTargets.add(new FromTarget(selectStatement, alias));
		return this;
	}

	/**
	 * Plain text conditions default to the AND connector.
	 */
	public SelectStatement addWhere(CharSequence... expressionStrings) {
		addWhereAND(expressionStrings);
		return this;
	}

	/**
	 * Ready-made expressions are always tagged AND; this form has no OR counterpart.
	 */
	public SelectStatement addWhere(WhereExpression... whereExpressions) {
		for (WhereExpression whereExpression : whereExpressions) {
			Pair<String, WhereExpression> pair = new Pair<>(AND, whereExpression);
			this.whereExpressions.add(pair);
		}
		return this;
	}

	public SelectStatement addWhereAND(CharSequence... expressionStrings) {
		addWhereConnector(AND, expressionStrings);
		return this;
	}

	public SelectStatement addWhereOR(CharSequence... expressionStrings) {
		addWhereConnector(OR, expressionStrings);
		return this;
	}

	/**
	 * Wraps each text in its own WhereExpression, all tagged with the same connector. For example,
	 * addWhereOR(a, b) on an empty list renders as a OR b, each shown as its WhereExpression's
	 * text.
	 */
	private void addWhereConnector(String connector, CharSequence... expressionStrings) {
		for (CharSequence expressionString : expressionStrings) {
			WhereExpression whereExpression = new WhereExpression(expressionString);
			Pair<String, WhereExpression> pair = new Pair<>(connector, whereExpression);
			whereExpressions.add(pair);
		}
	}

	/**
	 * Passes a null comparator, leaving WhereExpression to decide how left and right are compared.
	 */
	public SelectStatement addWhereANDValue(Object left, Object right) {
		addWhereConnectorValue(AND, left, null, right);
		return this;
	}

	public SelectStatement addWhereORValue(Object left, Object right) {
		addWhereConnectorValue(OR, left, null, right);
		return this;
	}

	public SelectStatement addWhereANDValue(Object left, DatabaseComparator comparator, Object right) {
		addWhereConnectorValue(AND, left, comparator, right);
		return this;
	}

	public SelectStatement addWhereORValue(Object left, DatabaseComparator comparator, Object right) {
		addWhereConnectorValue(OR, left, comparator, right);
		return this;
	}

	/**
	 * Pairs fieldNames[i] with fieldValues[i]. When Utilities.checkArraySizes rejects the arrays,
	 * nothing is added and the statement is returned unchanged, with no error raised.
	 */
	public SelectStatement addWhereANDValue(String[] fieldNames, Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, fieldValues)) {
			return this;
		}
		for (int i = 0; i < fieldNames.length; i++) {
			addWhereConnectorValue(AND, fieldNames[i], null, fieldValues[i]);
		}
		return this;
	}

	public SelectStatement addWhereORValue(String[] fieldNames, Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, fieldValues)) {
			return this;
		}
		for (int i = 0; i < fieldNames.length; i++) {
			addWhereConnectorValue(OR, fieldNames[i], null, fieldValues[i]);
		}
		return this;
	}

	/**
	 * Same as the two-array form, except that comparators[i] applies to the i-th pair; all three
	 * arrays go through checkArraySizes first.
	 */
	public SelectStatement addWhereANDValue(String[] fieldNames, DatabaseComparator[] comparators,
			Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, comparators, fieldValues)) {
			return this;
		}
		for (int i = 0; i < fieldNames.length; i++) {
			addWhereConnectorValue(AND, fieldNames[i], comparators[i], fieldValues[i]);
		}
		return this;
	}

	public SelectStatement addWhereORValue(String[] fieldNames, DatabaseComparator[] comparators, Object[] fieldValues) {
		if (!Utilities.checkArraySizes(fieldNames, comparators, fieldValues)) {
			return this;
		}
		for (int i = 0; i < fieldNames.length; i++) {
			addWhereConnectorValue(OR, fieldNames[i], comparators[i], fieldValues[i]);
		}
		return this;
	}

	/**
	 * Shared by every value-based builder: each call creates one WhereExpression and appends it at
	 * the end of the list.
	 */
	private void addWhereConnectorValue(String connector, Object left, DatabaseComparator comparator,
			Object right) {
		WhereExpression whereExpression = new WhereExpression(left, comparator, right);
		Pair<String, WhereExpression> pair = new Pair<>(connector, whereExpression);
		whereExpressions.add(pair);
	}

	/**
	 * Builds a new String array from the ORDER BY entries, so changing the array does not touch
	 * the statement.
	 */
	public String[] getOrderBy() {
		String[] result = new String[orderByFields.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = orderByFields.get(i).toString();
		}
		return result;
	}

	public SelectStatement addOrderBy(CharSequence... orderByFields) {
		for (CharSequence field : orderByFields) {
			this.orderByFields.add(field);
		}
		return this;
	}

	public String[] getGroupBy() {
		String[] result = new String[groupByFields.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = groupByFields.get(i).toString();
		}
		return result;
	}

	public SelectStatement addGroupBy(CharSequence... groupByFields) {
		for (CharSequence field : groupByFields) {
			this.groupByFields.add(field);
		}
		return this;
	}

	@Override
	public Object[] getFieldValues() {
		List<Object> result = Factory.getLinkedList();
		// FROM values are gathered before WHERE values because prepareFrom writes its text before
		// prepareWhere, so the values follow the order of the prepared text. Reordering the loops
		// would misalign the values.
		for (FromTarget fromTarget : fromTargets) {
			Object[] values = fromTarget.getValues();
			for (Object value : values) {
				result.add(value);
			}
		}
		for (Pair<String, WhereExpression> wherePair : whereExpressions) {
			WhereExpression whereExpression = wherePair.getSecond();
			for (Object value : whereExpression.getValues()) {
				result.add(value);
			}
		}
		return result.toArray();
	}

	/**
	 * Clause order is fixed: fields, FROM, WHERE, GROUP BY, ORDER BY, LIMIT, OFFSET. An empty
	 * WHERE, GROUP BY or ORDER BY list, or a null offset or limit, produces no clause.
	 */
	@Override
	public String toPreparedString() {
		// A null FROM list yields null instead of a statement.
		if (fromTargets == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		appendFields(sb, fields);
		// Only FROM and WHERE use prepared text here; every other clause is written exactly as in
		// toString.
		prepareFrom(sb, fromTargets);
		prepareWhere(sb, whereExpressions);
		appendGroupBy(sb, groupByFields);
		appendOrderBy(sb, orderByFields);
		appendLimit(sb, limit);
		appendOffset(sb, offset);
		return sb.toString();
	}

	@Override
	public String toString() {
		if (fromTargets == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		appendFields(sb, fields);
		// FROM targets and WHERE expressions are rendered through their toString rather than
		// toPreparedString.
		appendFrom(sb, fromTargets);
		appendWhere(sb, whereExpressions);
		appendGroupBy(sb, groupByFields);
		appendOrderBy(sb, orderByFields);
		appendLimit(sb, limit);
		appendOffset(sb, offset);
		return sb.toString();
	}

	private void appendFields(StringBuilder sb, List<CharSequence> fields) {
		sb.append("SELECT ");
		if (!fields.isEmpty()) {
			// The flag puts ", " before every field except the first.
			boolean appendComma = false;
			for (CharSequence fieldName : fields) {
				if (appendComma) {
					sb.append(", ");
				}
				appendComma = true;
				sb.append(fieldName);
			}
		} else {
			sb.append("*");
		}
	}

	private void appendFrom(StringBuilder sb, List<FromTarget> fromTargets) {
		sb.append(" FROM ");
		boolean appendComma = false;
		for (FromTarget fromTarget : fromTargets) {
			if (appendComma) {
				sb.append(", ");
			}
			sb.append(fromTarget);
			appendComma = true;
		}
	}

	private void prepareFrom(StringBuilder sb, List<FromTarget> fromTargets) {
		sb.append(" FROM ");
		boolean appendComma = false;
		for (FromTarget fromTarget : fromTargets) {
			if (appendComma) {
				sb.append(", ");
			}
			sb.append(fromTarget.toPreparedString());
			appendComma = true;
		}
	}

	private void appendWhere(StringBuilder sb, List<Pair<String, WhereExpression>> whereExpressions) {
		boolean appendConnector = false;
		// With no expressions, the WHERE keyword is not written at all.
		if (whereExpressions.isEmpty()) {
			return;
		}
		sb.append(" WHERE ");
		for (Pair<String, WhereExpression> pair : whereExpressions) {
			// The first pair's connector is skipped, and each later connector goes between two
			// expressions. For example, pairs (AND,e1), (OR,e2), (AND,e3) give e1 OR e2 AND e3,
			// without parentheses, so the database's own AND/OR precedence decides the grouping.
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
			// Joins the expressions exactly as appendWhere does, but uses each expression's
			// prepared text.
			sb.append(whereExpression.toPreparedString());
			appendConnector = true;
		}
	}

	private void appendLimit(StringBuilder sb, Integer limit) {
		if (limit != null) {
			// The limit is appended as a number, so setLimit(10) gives " LIMIT 10".
			sb.append(" LIMIT ").append(limit);
		}
	}

	/**
	 * Written after LIMIT, giving "... LIMIT 10 OFFSET 20" when both are set.
	 */
	private void appendOffset(StringBuilder sb, Integer offset) {
		if (offset != null) {
			sb.append(" OFFSET ").append(offset);
		}
	}

	private void appendOrderBy(StringBuilder sb, List<CharSequence> orderByFields) {
		// For example, addOrderBy("a DESC", "b") gives " ORDER BY a DESC, b"; each entry is
		// written verbatim.
		if (!orderByFields.isEmpty()) {
			sb.append(" ORDER BY ");
			boolean appendComma = false;
			for (CharSequence fieldName : orderByFields) {
				if (appendComma) {
					sb.append(", ");
				}
				appendComma = true;
				sb.append(fieldName);
			}
		}
	}

	private void appendGroupBy(StringBuilder sb, List<CharSequence> groupByFields) {
		// For example, addGroupBy("a", "b") gives " GROUP BY a, b"; an empty list writes nothing.
		if (!groupByFields.isEmpty()) {
			sb.append(" GROUP BY ");
			boolean appendComma = false;
			for (CharSequence fieldName : groupByFields) {
				if (appendComma) {
					sb.append(", ");
				}
				appendComma = true;
				sb.append(fieldName);
			}
		}
	}

}
