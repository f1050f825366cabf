package py.com.lib.database.sql;

import java.util.Date;

import py.com.lib.database.util.DBFilters;
import py.com.lib.util.utilities.Utilities;

public abstract class SQLStatement {

	public abstract Object[] getFieldValues();
	public abstract String toPreparedString();
	
	/**
	 * Renders a value as an SQL literal: null becomes NULL, strings are quoted, byte arrays become
	 * 0x hex, and dates are quoted as 'yyyyMMdd'.
	 */
	public static String prepareField(Object fieldValue) {
		if (fieldValue == null) return "NULL";
		StringBuilder sb = new StringBuilder();
		if (fieldValue instanceof String) {
			sb.append("'");
			sb.append(DBFilters.sqlFilter(fieldValue));
			sb.append("'");
		} else if (fieldValue instanceof byte[]) {
			sb.append("0x");
			sb.append(Utilities.bytesToHexaString((byte[]) fieldValue));
		} else if (fieldValue instanceof Date) {
			sb.append("'");
			sb.append(Utilities.dateToString((Date) fieldValue, "yyyyMMdd"));
			sb.append("'");
		} else {
			sb.append(DBFilters.sqlFilter(fieldValue));
		}
		return sb.toString();
	}

}
