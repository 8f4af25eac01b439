/*
 * Upgrade task that supplies its base class with three original table names and the "tdc" database
 * route key.
 */
package kd.tdc.oatr.bussiness.task;

import java.util.ArrayList;
import java.util.List;

import kd.tdc.tdcs.bussiness.task.AbstractCreateUseRegUpgradeTask;

public class OATRTableCreateUseRegUpdateTask extends AbstractCreateUseRegUpgradeTask{
    @Override
    protected String[] originalTableNames() {
        List<String> tableNames = new ArrayList<>(10);
        tableNames.add("t_oatr_evaluationitem");

        tableNames.add("t_oatr_evaluationscheme");
        tableNames.add("t_oatr_reviewouttool");

        return tableNames.toArray(new String[0]);
    }

    @Override
    protected String dbRouteKey() {
        return "tdc";
    }

}
