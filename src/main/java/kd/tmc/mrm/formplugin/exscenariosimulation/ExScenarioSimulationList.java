/*
 * Removes the preset default from the "org.name" common filter, so the scenario simulation list
 * opens without an organization already filtered. Every other common filter keeps the default set
 * by the parent class.
 */
package kd.tmc.mrm.formplugin.exscenariosimulation;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class ExScenarioSimulationList extends AbstractTmcListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();

            if("org.name".equals(fieldName)){
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }
}
