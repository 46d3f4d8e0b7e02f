/*
 * Stand-in for the host framework's class taiji.snappy.db.Result: the rows of a query, with a read cursor.
 */
package taiji.snappy.db;

import java.util.ArrayList;
import java.util.List;

public class Result extends ArrayList<DataObject> {

    private transient int cursor = 0;

    public Result(List<DataObject> rows) {
        super(rows);
    }

    public boolean hasNext() {
        return cursor < size();
    }

    public DataObject next() {
        return get(cursor++);
    }
}
