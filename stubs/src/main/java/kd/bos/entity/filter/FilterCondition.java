/*
 * Stand-in for the platform's filter condition (JSON): rows of field, compare type (a QFilter compare: "=",
 * "in", "like" ...), values and the logic joining a row to the next ("1" or, else and), e.g.
 * {"filterRow": [{"fieldName": "adminorg.number", "compareType": "in", "value": [{"value": "D1"}], "logic": "0"}]}
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    public List<SimpleFilterRow> filterRow = new ArrayList<>();

    public static class SimpleFilterRow {

        public String fieldName;
        public String compareType;
        public List<FilterValue> value = new ArrayList<>();
        public String logic;
    }

    public static class FilterValue {

        public Object value;
    }
}
