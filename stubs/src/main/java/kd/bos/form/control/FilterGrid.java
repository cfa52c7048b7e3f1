// Stand-in of the platform, not the platform: a filter grid over an entity; its condition is what the user set.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private final FilterGridState state = new FilterGridState();
    private final List<Map<String, Object>> filterColumns = new ArrayList<>();

    public void setEntityNumber(String entityNumber) {
        shown.put("entityNumber", entityNumber);
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** The columns offered to the user (fieldName, ...). */
    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    /** What the grid holds. */
    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
