/*
 * Adds an org filter to the gap analysis list when neither a main org filter nor a filter on the
 * org property is present, using the ids from OrgHelper.getPermOrgIds for the bankroll org view
 * type, this app and entity mrm_gap_analysis.
 */
package kd.tmc.mrm.formplugin.rateopen;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.helper.OrgHelper;

//利率分析 -> 缺口分析 ->缺口分析 -> 缺口分析列表
public class GapAnalysisList extends AbstractTmcListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();//过滤列表
        if (e.getMainOrgQFilter() == null && qFilters.stream().noneMatch(o -> "org".equals(o.getProperty()))) {
            List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), this.getView().getFormShowParameter().getAppId(), "mrm_gap_analysis");
            // A null id list leaves the list without an org filter; an empty list still adds an
            // "in" filter.
            if (orgIds != null) {
                e.setMainOrgQFilter(new QFilter("org", "in", orgIds));
            }
        }
    }
}
