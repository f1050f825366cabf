/*
 * Describes one FROM source, which is either a named table or a parenthesised sub-SELECT, with an
 * optional alias. toString and toPreparedString share the same layout and differ only in how the
 * sub-SELECT is rendered. getValues supplies the sub-SELECT's parameters for the prepared form.
 */
package py.com.lib.database.sql;

public class FromTarget {
	
	private CharSequence alias;
	private CharSequence targetName;
	private SelectStatement selectStatement;

	public FromTarget(CharSequence expressionString) {
		setTargetName(expressionString);
	}
	
	public FromTarget(CharSequence expressionString, CharSequence alias) {
		setTargetName(expressionString);
		setAlias(alias);
	}
	
	public FromTarget(SelectStatement selectStatement, CharSequence alias) {
		setSelectStatement(selectStatement);
		setAlias(alias);
	}
	
	public CharSequence getTargetName() {
		return targetName;
	}
	
	public void setTargetName(CharSequence targetName) {
		this.targetName = targetName;
	}

	public CharSequence getAlias() {
		return alias;
	}
	
	public void setAlias(CharSequence alias) {
		this.alias = alias;
	}
	
	public SelectStatement getSelectStatement() {
		return selectStatement;
	}
	
	public void setSelectStatement(SelectStatement selectStatement) {
		this.selectStatement = selectStatement;
	}
	
	/**
	 * A target without a sub-SELECT contributes no parameters, so an empty array is returned
	 * rather than null.
	 */
	public Object[] getValues() {
		if (this.selectStatement != null) {
			return selectStatement.getFieldValues();
		} else {
			return new Object[0];
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// The target name wins when both it and a sub-SELECT are set. With neither, only the alias
		// part, if any, is written. For example, name users with alias u gives "users AS u".
		if (targetName != null) {
			sb.append(targetName);
		} else
		if (selectStatement != null) {
			sb.append("(");
			sb.append(selectStatement);
			sb.append(")");
		}
		
		if (alias != null) {
			sb.append(" AS ");
			sb.append(alias);
		}
		
		return sb.toString();
	}
	
	public String toPreparedString() {
		StringBuilder sb = new StringBuilder();
		
		if (targetName != null) {
			sb.append(targetName);
		} else
		if (selectStatement != null) {
			sb.append("(");
			sb.append(selectStatement.toPreparedString());
			sb.append(")");
		}
		
		if (alias != null) {
			sb.append(" AS ");
			sb.append(alias);
		}
		
		return sb.toString();
	}

}
