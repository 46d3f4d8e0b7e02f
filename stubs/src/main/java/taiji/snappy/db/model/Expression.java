/*
 * Stand-in for the host framework's class taiji.snappy.db.model.Expression: an equality condition.
 */
package taiji.snappy.db.model;

public class Expression {

    private final String field;

    private final Object value;

    private Expression(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public static Expression eq(String field, Object value) {
        return new Expression(field, value);
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
