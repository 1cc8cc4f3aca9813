/*
 * Clears the default value of the org name common filter when the filter panel is built, so the
 * sensitivity analysis list opens without a preset org.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 汇率敏感性分析列表插件
 */
public class ExRateSensitivityAnalysisList extends AbstractTmcListPlugin {


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            // Only the org name column is changed; other common filters keep their defaults.
            if ("org.name".equals(fieldName)) {
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }
}
