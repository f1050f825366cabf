/*
 * Builds a plain-text report that compares the rows of two query results taken from two databases,
 * labelled A and B. Each public method opens both databases from configuration streams, runs one
 * query on each, closes both connections, and only then compares the fetched arrays. The report
 * holds the row counts, a check of the first rows' field names, and a per-row section. In that
 * section, rows are paired by primary-key values, the first differing field of each pair is shown,
 * and rows with no partner are listed.
 */
package py.com.lib.database.util;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import py.com.lib.database.service.Database;
import py.com.lib.util.exceptions.DataAccessException;
import py.com.lib.util.exceptions.ObjectNotFoundException;
import py.com.lib.util.log.Errors;
import py.com.lib.util.templates.Entity;
import py.com.lib.util.templates.Result;
import py.com.lib.util.utilities.Factory;
import py.com.lib.util.utilities.Utilities;

/**
 * Utilidad para comparar contenidos de dos tablas de distintas BD.
 *
 */
public final class DatabaseCompare {

	/**
	 * Divider placed between the report's header sections.
	 */
	private static final String LINE_SEPARATOR = "----------------------------------";

	/**
	 * All members are static, so the private constructor keeps the class from being instantiated.
	 */
	private DatabaseCompare() {
	}

	/**
	 * Builds a text report comparing every row of the entity's table in two databases, labelled A
	 * (config1) and B (config2). It holds row count, structure of the first rows, then per-row
	 * differences matched by primary key. Both queries finish and both connections close before
	 * any comparison, so the comparison works only on the fetched arrays; a failed query closes
	 * them too.
	 */
	public static String compareTables(final Entity entity, final InputStream config1,
			final InputStream config2)
			throws DataAccessException {

		final Database db1 = new Database(config1);
		final Database db2 = new Database(config2);

		final StringBuilder result = new StringBuilder();

		result.append("-------------(A)------------------").append("\n");
		// Each database is described by whatever its toString returns.
		result.append(db1).append("\n");
		result.append("-------------(B)------------------").append("\n");
		result.append(db2).append("\n");
		result.append(LINE_SEPARATOR).append("\n");

		final String sql1 = getSQL(entity, db1);
		final String sql2 = getSQL(entity, db2);

		result.append("A: " + sql1).append("\n");
		result.append(LINE_SEPARATOR).append("\n");
		result.append("B: " + sql2).append("\n");
		result.append(LINE_SEPARATOR).append("\n");

		final Result[] query1;
		final Result[] query2;
		try {
			query1 = db1.executeQuery(sql1);
			query2 = db2.executeQuery(sql2);
		} finally {
			db1.closeConnection();
			db2.closeConnection();
		}

		result.append(compareSize(query1, query2)).append("\n");
		result.append(compareStructure(query1, query2)).append("\n");
		result.append(compareRegisters(query1, query2)).append("\n");

		return result.toString();
	}

	/**
	 * Produces the same report as the three-argument overload, but fields named in ignoreFields
	 * are skipped only in the per-row diff. The count and structure checks still use every column.
	 */
	public static String compareTables(final Entity entity, final InputStream config1,
			final InputStream config2,
			final String... ignoreFields)
			throws DataAccessException {

		final Database db1 = new Database(config1);
		final Database db2 = new Database(config2);

		final StringBuilder result = new StringBuilder();

		result.append("-------------(A)------------------").append("\n");
		result.append(db1).append("\n");
		result.append("-------------(B)------------------").append("\n");
		result.append(db2).append("\n");
		result.append(LINE_SEPARATOR).append("\n");

		final String sql1 = getSQL(entity, db1);
		final String sql2 = getSQL(entity, db2);

		result.append("A: " + sql1).append("\n");
		result.append(LINE_SEPARATOR).append("\n");
		result.append("B: " + sql2).append("\n");
		result.append(LINE_SEPARATOR).append("\n");

		final Result[] query1;
		final Result[] query2;
		try {
			query1 = db1.executeQuery(sql1);
			query2 = db2.executeQuery(sql2);
		} finally {
			db1.closeConnection();
			db2.closeConnection();
		}

		result.append(compareSize(query1, query2)).append("\n");
		result.append(compareStructure(query1, query2)).append("\n");
		result.append(compareRegisters(query1, query2, ignoreFields)).append("\n");

		return result.toString();
	}

	/**
	 * Runs the caller's SQL as given, with no ORDER BY added. Rows are still paired by the
	 * primary-key fields that each fetched Result reports, not by query order.
	 */
	public static String compare(final String sql1, final String sql2, final InputStream config1,
			final InputStream config2)
			throws DataAccessException {

		final Database db1 = new Database(config1);
		final Database db2 = new Database(config2);

		final StringBuilder result = new StringBuilder();

		result.append("-------------(A)------------------").append("\n");
		result.append(db1).append("\n");
		result.append("-------------(B)------------------").append("\n");
		result.append(db2).append("\n");
		result.append(LINE_SEPARATOR).append("\n");

		result.append("A: " + sql1).append("\n");
		result.append(LINE_SEPARATOR).append("\n");
		result.append("B: " + sql2).append("\n");
		result.append(LINE_SEPARATOR).append("\n");

		final Result[] query1;
		final Result[] query2;
		try {
			query1 = db1.executeQuery(sql1);
			query2 = db2.executeQuery(sql2);
		} finally {
			db1.closeConnection();
			db2.closeConnection();
		}

		// Unlike the table overloads, these three sections are appended with no newline between
		// them.
		result.append(compareSize(query1, query2));
		result.append(compareStructure(query1, query2));
		result.append(compareRegisters(query1, query2));

		return result.toString();
	}

	/**
	 * Orders by every primary-key field ascending. For keys id and fecha this gives "SELECT * FROM
	 * <entity string> ORDER BY id ASC, fecha ASC". With no key fields, no ORDER BY clause is
	 * added. Pairing works on key values, so the ordering only affects the order of the report.
	 */
	protected static String getSQL(final Entity entity, final Database db) {
		final String[] keyFieldNames = getKeyFieldNames(entity);

		final StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append(db.getEntityString(entity));
		if (keyFieldNames.length > 0) {
			sql.append(" ORDER BY ");

			boolean first = true;
			for (final String fieldName : keyFieldNames) {
				if (!first) {
					sql.append(", ");
				}
				sql.append(fieldName);
				sql.append(" ASC");
				first = false;
			}
		}

		return sql.toString();
	}

	/**
	 * The entity exposes key positions as int[], but getFieldNames is called with Integer[], so
	 * they are boxed first.
	 */
	protected static String[] getKeyFieldNames(final Entity entity) {
		return entity.getFieldNames(intToInteger(entity.getPrimaryKeyFieldsIndices()));
	}

	/**
	 * Copies both arrays into lists because compareRegistersList removes matched rows through
	 * iterators. When the lengths are equal, query1 goes to smaller and bigA is false. bigA
	 * records which side is A so the labels stay right.
	 */
	private static String compareRegisters(final Result[] query1, final Result[] query2) {
		final List<Result> bigger = Factory.getLinkedList();
		final List<Result> smaller = Factory.getLinkedList();
		final boolean bigA;

		if (query1.length > query2.length) {
			for (final Result result : query1) {
				bigger.add(result);
			}
			for (final Result result : query2) {
				smaller.add(result);
			}
			bigA = true;
		} else {
			for (final Result result : query1) {
				smaller.add(result);
			}
			for (final Result result : query2) {
				bigger.add(result);
			}
			bigA = false;
		}

		return compareRegistersList(bigger, smaller, bigA);
	}

	/**
	 * Same split as the overload above, with ignoreFields passed through to the diff.
	 */
	private static String compareRegisters(final Result[] query1, final Result[] query2, final String[] ignoreFields) {
		final List<Result> bigger = Factory.getLinkedList();
		final List<Result> smaller = Factory.getLinkedList();
		final boolean bigA;

		if (query1.length > query2.length) {
			for (final Result result : query1) {
				bigger.add(result);
			}
			for (final Result result : query2) {
				smaller.add(result);
			}
			bigA = true;
		} else {
			for (final Result result : query1) {
				smaller.add(result);
			}
			for (final Result result : query2) {
				bigger.add(result);
			}
			bigA = false;
		}

		return compareRegistersList(bigger, smaller, bigA, ignoreFields);
	}

	/*
	 * Empareja los registros por clave primaria; los que quedan sin pareja se
	 * listan como exclusivos de A o de B.
	 */
	private static String compareRegistersList(final List<Result> bigger, final List<Result> smaller,
			final boolean bigA) {
		final StringBuilder resultString = new StringBuilder();

		for (final Iterator<Result> iteratorBig = bigger.iterator(); iteratorBig.hasNext();) {
			final Result resultBig = iteratorBig.next();
			// A matched pair is removed from both lists and the search for that row stops, so a
			// row pairs once. What remains afterwards are the rows without a partner on the other
			// side.
			for (final Iterator<Result> iteratorSmall = smaller.iterator(); iteratorSmall.hasNext();) {
				final Result resultSmall = iteratorSmall.next();

				if (compareIds(resultBig, resultSmall)) {
					final String diff;
					// The diff always takes the A row first. For example, if query1 has 3 rows and
					// query2 has 5, bigA is false, so the smaller-list row is A.
					if (bigA) {
						diff = diff(resultBig, resultSmall);
					} else {
						diff = diff(resultSmall, resultBig);
					}
					resultString.append(diff);

					iteratorBig.remove();
					iteratorSmall.remove();
					break;
				}
			}
		}

		// Rows left over belong to whichever query filled that list. When bigA is true, smaller
		// came from query2, so its rows are only in B.
		if (bigA) {
			for (final Result result : smaller) {
				resultString.append(onlyInB(result)).append("\n");
			}
			for (final Result result : bigger) {
				resultString.append(onlyInA(result)).append("\n");
			}
		} else {
			for (final Result result : smaller) {
				resultString.append(onlyInA(result)).append("\n");
			}
			for (final Result result : bigger) {
				resultString.append(onlyInB(result)).append("\n");
			}
		}

		return resultString.toString();
	}

	/**
	 * Pairs rows the same way as the overload above and removes them the same way, but diffs them
	 * while skipping ignoreFields. Each big row scans the remaining small rows, so the number of
	 * key comparisons can reach the product of the two sizes.
	 */
	private static String compareRegistersList(final List<Result> bigger, final List<Result> smaller,
			final boolean bigA, final String[] ignoreFields) {
		final StringBuilder resultString = new StringBuilder();

		for (final Iterator<Result> iteratorBig = bigger.iterator(); iteratorBig.hasNext();) {
			final Result resultBig = iteratorBig.next();
			for (final Iterator<Result> iteratorSmall = smaller.iterator(); iteratorSmall.hasNext();) {
				final Result resultSmall = iteratorSmall.next();

				if (compareIds(resultBig, resultSmall)) {
					final String diff;
					if (bigA) {
						diff = diff(resultBig, resultSmall, ignoreFields);
					} else {
						diff = diff(resultSmall, resultBig, ignoreFields);
					}
					resultString.append(diff);

					iteratorBig.remove();
					iteratorSmall.remove();
					break;
				}
			}
		}

		if (bigA) {
			for (final Result result : smaller) {
				resultString.append(onlyInB(result)).append("\n");
			}
			for (final Result result : bigger) {
				resultString.append(onlyInA(result)).append("\n");
			}
		} else {
			for (final Result result : smaller) {
				resultString.append(onlyInA(result)).append("\n");
			}
			for (final Result result : bigger) {
				resultString.append(onlyInB(result)).append("\n");
			}
		}

		return resultString.toString();
	}

	private static String onlyInA(final Result result) {
		return "A: " + result.describe();
	}

	private static String onlyInB(final Result result) {
		return "B: " + result.describe();
	}

	/**
	 * Reports at most one field per pair. A's fields are checked against B first. Only if none of
	 * them differ are B's fields checked against A, which catches fields present only in B. If
	 * nothing differs, the result is empty.
	 */
	private static String diff(final Result resultA, final Result resultB) {
		final StringBuilder result = new StringBuilder();

		final String[] fieldNamesA = resultA.getFieldNames();
		final String[] fieldNamesB = resultB.getFieldNames();

		boolean equals = true;

		for (final String fieldNameA : fieldNamesA) {
			final Object fieldA = resultA.getFieldValue(fieldNameA);
			Object fieldB = null;

			// If B has no such field and A's value is null, the field is skipped. If A's value is
			// non-null, fieldB stays null and the field is compared against null.
			try {
				fieldB = resultB.getFieldValue(fieldNameA);
			} catch (final ObjectNotFoundException e) {
				Errors.ignore(e);
				if (fieldA == null) {
					continue;
				}
			}

			// The flag is overwritten for each compared field, and the loop stops at the first
			// mismatch, so it stays false once a difference is found.
			equals = Utilities.equals(fieldA, fieldB);
			if (!equals) {
				result.append("Diff:").append("\n");
				result.append("\t").append(fieldNameA).append(": (");
				result.append(Utilities.toString(fieldA)).append(" != ");
				result.append(Utilities.toString(fieldB) + ")").append("\n");
				break;
			}
		}

		if (equals) {
			for (final String fieldNameB : fieldNamesB) {
				final Object fieldB = resultB.getFieldValue(fieldNameB);
				Object fieldA = null;

				try {
					fieldA = resultA.getFieldValue(fieldNameB);
				} catch (final ObjectNotFoundException e) {
					Errors.ignore(e);
					if (fieldB == null) {
						continue;
					}
				}

				equals = Utilities.equals(fieldA, fieldB);
				if (!equals) {
					result.append("Diff:").append("\n");
					result.append("\t").append(fieldNameB).append(": (");
					result.append(Utilities.toString(fieldA)).append(" != ");
					result.append(Utilities.toString(fieldB) + ")").append("\n");
					break;
				}
			}
		}

		// The full description of both rows is added only when a difference was found.
		if (!equals) {
			result.append("\t" + "A[" + resultA.describe() + "]").append("\n");
			result.append("\t" + "B[" + resultB.describe() + "]").append("\n").append("\n");
		}

		return result.toString();
	}

	/**
	 * Works like the two-argument diff, except that any field whose name is in ignoreFields is
	 * skipped in both passes.
	 */
	private static String diff(final Result resultA, final Result resultB, final String[] ignoreFields) {
		final StringBuilder result = new StringBuilder();

		final String[] fieldNamesA = resultA.getFieldNames();
		final String[] fieldNamesB = resultB.getFieldNames();

		boolean equals = true;

		for (final String fieldNameA : fieldNamesA) {
			if (!Utilities.arrayContains(ignoreFields, fieldNameA)) {
				final Object fieldA = resultA.getFieldValue(fieldNameA);
				Object fieldB = null;

				try {
					fieldB = resultB.getFieldValue(fieldNameA);
				} catch (final ObjectNotFoundException e) {
					Errors.ignore(e);
					if (fieldA == null) {
						continue;
					}
				}

				equals = Utilities.equals(fieldA, fieldB);
				if (!equals) {
					result.append("Diff:").append("\n");
					result.append("\t").append(fieldNameA).append(": (");
					result.append(Utilities.toString(fieldA)).append(" != ");
					result.append(Utilities.toString(fieldB) + ")").append("\n");
					break;
				}
			}
		}

		if (equals) {
			for (final String fieldNameB : fieldNamesB) {
				if (!Utilities.arrayContains(ignoreFields, fieldNameB)) {
					final Object fieldB = resultB.getFieldValue(fieldNameB);
					Object fieldA = null;

					try {
						fieldA = resultA.getFieldValue(fieldNameB);
					} catch (final ObjectNotFoundException e) {
						Errors.ignore(e);
						if (fieldB == null) {
							continue;
						}
					}

					equals = Utilities.equals(fieldA, fieldB);
					if (!equals) {
						result.append("Diff:").append("\n");
						result.append("\t").append(fieldNameB).append(": (");
						result.append(Utilities.toString(fieldA)).append(" != ");
						result.append(Utilities.toString(fieldB) + ")").append("\n");
						break;
					}
				}
			}
		}

		if (!equals) {
			result.append("\t" + "A[" + resultA.describe() + "]").append("\n");
			result.append("\t" + "B[" + resultB.describe() + "]").append("\n").append("\n");
		}

		return result.toString();
	}

	/**
	 * Each Result is passed to getKeyFieldNames, so a Result serves as an Entity and supplies its
	 * own key positions. If the key-name arrays differ, the rows never match. If the arrays
	 * compare equal but are empty, the loop does nothing and the rows count as matching.
	 */
	private static boolean compareIds(final Result resultA, final Result resultB) {
		final String[] keysA = getKeyFieldNames(resultA);
		final String[] keysB = getKeyFieldNames(resultB);

		if (Utilities.equals(keysA, keysB)) {
			for (final String key : keysB) {
				final Object fieldA = resultA.getFieldValue(key);
				final Object fieldB = resultB.getFieldValue(key);

				final boolean equals = Utilities.equals(fieldA, fieldB);
				if (!equals) {
					return false;
				}
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Compares only the lengths. A matching count says nothing about whether the rows themselves
	 * agree.
	 */
	private static String compareSize(final Result[] query1, final Result[] query2) {
		if (query1.length != query2.length) {
			return "- Cantidad diferente: (A: " + query1.length + " != B: " + query2.length + ")";
		} else {
			return "- Cantidad igual: " + query1.length;
		}
	}

	/**
	 * Compares only the field-name arrays of each side's first row; values and types are not
	 * checked. If either side is empty, or the names are equal, the result is an empty string.
	 */
	private static String compareStructure(final Result[] query1, final Result[] query2) {
		if ((query1.length > 0) && (query2.length > 0)) {
			final Result primer1 = query1[0];
			final Result primer2 = query2[0];

			final boolean equals = Utilities.equals(primer1.getFieldNames(), primer2.getFieldNames());
			if (!equals) {
				return "- Estructura diferente";
			}
		}

		return "";
	}

	/**
	 * Boxes each element in order; an empty input gives an empty array.
	 */
	private static Integer[] intToInteger(final int[] intArray) {
		final Integer[] integerArray = new Integer[intArray.length];
		for (int i = 0; i < integerArray.length; i++) {
			integerArray[i] = intArray[i];
		}
		return integerArray;
	}
}
