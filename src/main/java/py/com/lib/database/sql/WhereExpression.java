/*
 * Builds one condition of a SQL WHERE clause, either from raw text or from a left operand, an
 * optional comparator and a right operand. toString renders the condition with literal values, and
 * toPreparedString renders it with "?" placeholders. getValues returns the values for those
 * placeholders in the same left-then-right order, so the two must be changed together. When raw
 * text is set it wins in both renderings, while getValues reads only the operand triplet.
 */
package py.com.lib.database.sql;

import java.util.List;

import py.com.lib.util.data.Triplet;
import py.com.lib.util.templates.DatabaseComparator;
import py.com.lib.util.utilities.Factory;

public class WhereExpression {

    /**
     * Raw condition text; when non-null it is returned unchanged by toString and toPreparedString
     * and carries no bound values.
     */
    private CharSequence expressionString;
    /**
     * Left operand, comparator and right operand; a null comparator renders as equality joined by
     * " = ".
     */
    private Triplet<Object, DatabaseComparator, Object> expression;

    public WhereExpression(CharSequence expressionString) {
        this.setExpressionString(expressionString);
    }

    /**
     * With no comparator the pair renders as equality: a left of "edad" and a right of 30 gives
     * "edad = ?" when prepared, and getValues returns [30].
     */
    public WhereExpression(Object left, Object right) {
        this.expression = new Triplet<>(left, null, right);
    }

    public WhereExpression(Object left, DatabaseComparator comparator, Object right) {
        this.expression = new Triplet<>(left, comparator, right);
    }

    public CharSequence getExpressionString() {
        return expressionString;
    }

    public void setExpressionString(CharSequence expressionString) {
        this.expressionString = expressionString;
    }

    public Triplet<Object, DatabaseComparator, Object> getExpression() {
        return expression;
    }

    public void setExpression(Triplet<Object, DatabaseComparator, Object> expression) {
        this.expression = expression;
    }

    /**
     * A nested SelectStatement is wrapped in parentheses, and any other right value, a String
     * included, goes through SQLStatement.prepareField, so right-side text is treated as a value,
     * not a column.
     */
    private String getStringRight(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof SelectStatement) {
            SelectStatement s = (SelectStatement) value;
            sb.append("(");
            sb.append(s);
            sb.append(")");
        } else {
            sb.append(SQLStatement.prepareField(value));
        }
        return sb.toString();
    }

    /**
     * Unlike the right side, a String on the left is appended as is, so it can name a column or
     * expression; other non-select values go through prepareField.
     */
    private String getStringLeft(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof SelectStatement) {
            SelectStatement s = (SelectStatement) value;
            sb.append("(");
            sb.append(s);
            sb.append(")");
        } else {
            if (value instanceof String) {
                sb.append(value);
            } else {
                sb.append(SQLStatement.prepareField(value));
            }
        }
        return sb.toString();
    }

    /**
     * Any non-select right value, null included, becomes a single "?", which getValues matches
     * with one entry.
     */
    private String getPreparedStringRight(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof SelectStatement) {
            SelectStatement s = (SelectStatement) value;
            sb.append("(");
            sb.append(s.toPreparedString());
            sb.append(")");
        } else {
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * A String on the left stays literal text and takes no placeholder.
     */
    private String getPreparedStringLeft(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof SelectStatement) {
            SelectStatement s = (SelectStatement) value;
            sb.append("(");
            sb.append(s.toPreparedString());
            sb.append(")");
        } else {
            if (value instanceof String) {
                sb.append(value);
            } else {
                sb.append("?");
            }
        }
        return sb.toString();
    }

    /**
     * Collects bound values in the order their placeholders appear in toPreparedString, left first
     * and then right; a nested SelectStatement contributes all of its own field values in place of
     * one value.
     */
    public Object[] getValues() {
        List<Object> values = Factory.getLinkedList();
        // With only raw text set the triplet is null, and the result is an empty array.
        if (this.expression != null) {
            Object left = this.expression.getFirst();
            DatabaseComparator comparator = this.expression.getSecond();
            Object right = this.expression.getThird();
            if (left instanceof SelectStatement) {
                SelectStatement statement = (SelectStatement) left;
                for (Object fieldValue : statement.getFieldValues()) {
                    values.add(fieldValue);
                }
            } else {
                if (left instanceof String) {
                    // a String on the left is written literally, so it has no bound value
                } else {
                    values.add(left);
                }
            }
            if (right instanceof SelectStatement) {
                SelectStatement statement = (SelectStatement) right;
                for (Object fieldValue : statement.getFieldValues()) {
                    values.add(fieldValue);
                }
            } else if (comparator == null || comparator.compare("", "?").contains("?")) {
                // A null right is still added, matching its "?". A comparator that leaves the
                // value out, such as IS NULL, has no "?" and so no value.
                values.add(right);
            }
        }
        return values.toArray();
    }

    @Override
    public String toString() {
        if (this.expressionString != null) {
            return this.expressionString.toString();
        }
        if (this.expression != null) {
            Object left = this.expression.getFirst();
            DatabaseComparator comparator = this.expression.getSecond();
            Object right = this.expression.getThird();
            // The comparator receives the already rendered operands and returns the whole
            // condition text, so it decides wording and operand placement.
            if (comparator != null) {
                return comparator.compare(getStringLeft(left), getStringRight(right));
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(getStringLeft(left));
                sb.append(" = ");
                sb.append(getStringRight(right));
                return sb.toString();
            }
        }
        return "";
    }

    public String toPreparedString() {
        if (this.expressionString != null) {
            return this.expressionString.toString();
        }
        if (this.expression != null) {
            Object left = this.expression.getFirst();
            DatabaseComparator comparator = this.expression.getSecond();
            Object right = this.expression.getThird();
            if (comparator != null) {
                // The comparator's output here must contain "?" exactly when getValues adds the
                // right value, because getValues decides that by probing compare("", "?") for a
                // "?".
                return comparator.compare(getPreparedStringLeft(left), getPreparedStringRight(right));
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(getPreparedStringLeft(left));
                sb.append(" = ");
                sb.append(getPreparedStringRight(right));
                return sb.toString();
            }
        }
        return "";
    }

}
