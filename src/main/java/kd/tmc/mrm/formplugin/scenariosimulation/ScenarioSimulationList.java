/*
 * Limits the scenario simulation list to the organisations the user may access in the IS_BANKROLL
 * org view for this app and the mrm_scenario_simulation form.
 */
package kd.tmc.mrm.formplugin.scenariosimulation;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.helper.OrgHelper;

/**
 *@Description 场景模拟单列表插件
 */
public class ScenarioSimulationList extends AbstractTmcListPlugin {

    /**
     * 设置过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The permission filter is added only when there is no main-org filter and no filter on
        // "org", so an org filter already chosen is kept; a null id list leaves the list
        // unfiltered.
        if(e.getMainOrgQFilter() == null && !e.getQFilters().stream().anyMatch(o -> "org".equals(o.getProperty()))) {
            List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(),
                    getView().getFormShowParameter().getAppId(), "mrm_scenario_simulation");
            if (orgIds != null) {
                e.setMainOrgQFilter(new QFilter("org", "in", orgIds));
            }
        }
    }
}
