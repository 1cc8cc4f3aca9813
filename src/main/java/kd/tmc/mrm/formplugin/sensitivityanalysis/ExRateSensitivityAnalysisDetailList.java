/*
 * Handles the list of sensitivity detail rows and ties its pl1 to pl5 columns to the scenarios of
 * a scenario simulation. When the list is opened with a scenarioSimulationId parameter,
 * beforeCreateListColumns loads the scenario names. It stores their count and comma-joined names
 * in the page cache and renames each matching pl column. afterBindData reads the cached count to
 * hide pl columns past the last scenario. A click on a pl link uses the cached names for the
 * caption of a report opened in a new tab. Without that parameter nothing is cached, so no column
 * is hidden and the report keeps its own caption.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.business.service.scenariosimulation.ExScenarioSimulationService;

public class ExRateSensitivityAnalysisDetailList extends AbstractTmcListPlugin {

    // 情景数量缓存键
    private static final String SIMULATION_COUNT = "simulationCount";
    // 情景模拟方案id参数键
    public static final String SCENARIO_SIMULATION_ID = "scenarioSimulationId";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏未使用的损益字段
        if (EmptyUtil.isNoEmpty(this.getView().getPageCache().get(SIMULATION_COUNT))) {
            // Example: a count of 3 gives an array of 2 entries, pl4 and pl5, at indices 0 and 1
            // via i - 3 - 1.
            int simulationCount = Integer.parseInt(this.getView().getPageCache().get(SIMULATION_COUNT));
            if (simulationCount < 5) {
                String[] groupProps = new String[5 - simulationCount];
                for (int i = simulationCount + 1; i <= 5; i++) {
                    groupProps[i - simulationCount - 1] = "pl" + i;
                }
                this.getView().setVisible(false, groupProps);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            // The org name filter starts with no default, so the list is not pre-filtered by org.
            if ("org.name".equals(fieldName)) {
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 按情景名称设置损益列标题
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(SCENARIO_SIMULATION_ID)) {
            // The custom parameter must be a Long, or this cast fails.
            Long scenarioSimulationId = (Long) this.getView().getFormShowParameter().getCustomParams().get(SCENARIO_SIMULATION_ID);
            ExScenarioSimulationService exScenarioSimulationService = new ExScenarioSimulationService(scenarioSimulationId, new Date());
            String[] simulateNameArr = exScenarioSimulationService.getSimulateNameArr();
            // 保存缓存
            int simulationCount = simulateNameArr.length;
            this.getView().getPageCache().put(SIMULATION_COUNT, String.valueOf(simulationCount));
            // The names are joined with commas here and split on commas again in
            // billListHyperLinkClick.
            this.getView().getPageCache().put("simulateNameArr", String.join(",", simulateNameArr));

            // 更新列表标题
            Map<String, String> map = new HashMap<>(simulationCount);
            // Example: names {A, B} map pl1 to A and pl2 to B; pl3 to pl5 keep their captions.
            for (int i = 1; i <= simulateNameArr.length; i++) {
                map.put("pl" + i, simulateNameArr[i - 1]);
            }
            for (IListColumn listColumn : args.getListColumns()) {
                if (map.containsKey(listColumn.getListFieldKey())) {
                    listColumn.setCaption(new LocaleString(ResManager.loadKDString("%s（损益）", "ExRateSensitivityAnalysisDetailList_1",
                            "tmc-mrm-formplugin", new Object[]{map.get(listColumn.getListFieldKey())})));
                }
            }
        }
    }


    /**
     * 列表超链接跳转
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link action is cancelled for every field, so fields not listed below do
        // nothing on click.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        switch (fieldName) {
            case "pl1":
            case "pl2":
            case "pl3":
            case "pl4":
            case "pl5":
                // 打开对应情景的汇率分析明细报表
                args.setCancel(true);
                Object selectedId = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
                DynamicObject selectRow = QueryServiceHelper.queryOne("mrm_exrate_sens_detail", "srcBillId,org,cashFlowCurrency",
                        new QFilter("id", QCP.equals, selectedId).toArray());
                // A row deleted since the list was loaded raises a message asking for a refresh.
                if (selectRow == null) {
                    throw new KDBizException(ResManager.loadKDString("列表数据已发生变化，请先刷新列表，再进行操作。",
                            "ExRateSensitivityAnalysisDetailList_0", "tmc-mrm-formplugin", new Object[0]));
                }
                // 获取查询条件
                ReportQueryParam reportQueryParam = new ReportQueryParam();
                // The scenario number is the third character of the field key, for example "pl3"
                // gives 3.
                Integer simulateNo = Integer.valueOf(fieldName.substring(2, 3));
                ReportShowParameter param = new ReportShowParameter();
                // 获取明细报表名称
                String simulateNameArr = this.getView().getPageCache().get("simulateNameArr");
                if (EmptyUtil.isNoEmpty(simulateNameArr)) {
                    String[] simulateNames = simulateNameArr.split(",");
                    // A caption is set only when the cached names reach this scenario number.
                    // Otherwise the report keeps its default caption.
                    if (simulateNames.length >= simulateNo) {
                        param.setCaption(ResManager.loadKDString("%s汇率业务分析明细", "ExRateSensitivityAnalysisDetailList_2",
                                "tmc-mrm-formplugin", new Object[]{simulateNames[simulateNo - 1]}));
                    }
                }
                param.setFormId("mrm_exrate_sens_rpt");
                param.setQueryParam(reportQueryParam);
                // The report receives the row's source bill, org and currency, plus the scenario
                // number, to select its data.
                param.getCustomParams().put("srcbillid", selectRow.get("srcbillid"));
                param.getCustomParams().put("org", selectRow.get("org"));
                param.getCustomParams().put("currency", selectRow.getLong("cashflowcurrency"));
                param.getCustomParams().put("scenario", simulateNo);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(param);
                break;
        }


    }
}
