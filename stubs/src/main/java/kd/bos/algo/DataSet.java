/* Stand-in for the platform's data set: rows read in order, filtered and grouped in memory. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int cursor;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet filter(FilterFunction function) {
        List<Row> kept = new ArrayList<>();
        for (Row row : rows.subList(cursor, rows.size())) {
            if (function.test(row)) {
                kept.add(row);
            }
        }
        return new DataSet(kept);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(rows.subList(cursor, rows.size()), groupFields);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
