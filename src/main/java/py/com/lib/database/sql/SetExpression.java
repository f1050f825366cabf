/*
 * Holds one assignment for an UPDATE SET clause, either as raw text or as a field name and value
 * pair. When both are present, the raw text takes priority in every rendering.
 */
package py.com.lib.database.sql;

import py.com.lib.util.data.Pair;

public class SetExpression {
	private CharSequence expressionString;
	private Pair<String, Object> expression;

	public SetExpression(CharSequence expressionString) {
		setExpressionString(expressionString);
	}

	/**
	 * Leaves expressionString null, so the field-value form is rendered.
	 */
	public SetExpression(String fieldName, Object value) {
		expression = new Pair<>(fieldName, value);
	}

	public CharSequence getExpressionString() {
		return expressionString;
	}

	public void setExpressionString(CharSequence expressionString) {
		this.expressionString = expressionString;
	}

	public Pair<String, Object> getExpression() {
		return expression;
	}

	public void setExpression(Pair<String, Object> expression) {
		this.expression = expression;
	}

	public Object getValue() {
		if (expression != null) {
			return expression.getSecond();
		}
		return null;
	}

	public String getFieldName() {
		if (expression != null) {
			return expression.getFirst();
		}
		return null;
	}

	@Override
	public String toString() {
		if (expressionString != null) {
			return expressionString.toString();
		} else if (expression != null) {
			String fieldName = expression.getFirst();
			Object value = expression.getSecond();
			StringBuilder sb = new StringBuilder();
			// Inlines the value through SQLStatement.prepareField, giving the field name, then " =
			// ", then that method's text for the value.
			sb.append(fieldName).append(" = ").append(SQLStatement.prepareField(value));
			return sb.toString();
		}
		return "";
	}

	public String toPreparedString() {
		// Raw text is used as is, with no placeholder added. Only the field-value form becomes
		// name = ?, for example age = ?, with its value bound separately.
		if (expressionString != null) {
			return expressionString.toString();
		} else if (expression != null) {
			String fieldName = expression.getFirst();
			StringBuilder sb = new StringBuilder();
			sb.append(fieldName).append(" = ?");
			return sb.toString();
		}
		// If neither form is set, the expression renders as an empty string.
		return "";
	}
}
