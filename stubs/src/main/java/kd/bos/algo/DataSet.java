/* Stand-in for the platform's DataSet: the rows of a query, iterable once, closed when done. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta rowMeta;

    private final List<Row> rows;

    private boolean closed;

    public DataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
        return rows.iterator();
    }

    @Override
    public void close() {
        closed = true;
    }
}
