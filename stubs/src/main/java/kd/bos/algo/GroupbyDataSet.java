/* Stand-in for the platform's grouped data set: groups rows by fields and counts them. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final List<Row> rows;
    private final String[] groupFields;
    private final List<String> counts = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] groupFields) {
        this.rows = new ArrayList<>(rows);
        this.groupFields = groupFields;
    }

    public GroupbyDataSet count(String alias) {
        counts.add(alias);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < groupFields.length; i++) {
                    values.put(groupFields[i], k.get(i));
                }
                for (String alias : counts) {
                    values.put(alias, 0);
                }
                return values;
            });
            for (String alias : counts) {
                group.put(alias, (Integer) group.get(alias) + 1);
            }
        }
        List<Row> result = new ArrayList<>();
        for (Map<String, Object> values : groups.values()) {
            result.add(new Row(values));
        }
        return new DataSet(result);
    }
}
