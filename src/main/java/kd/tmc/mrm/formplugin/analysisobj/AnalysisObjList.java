/*
 * List plugin for analysis objects. It limits rows to the organisations the user is permitted to
 * see, blocks deletion of enabled records, and clears the default value of the organisation-name
 * common filter.
 */
package kd.tmc.mrm.formplugin.analysisobj;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.helper.OrgHelper;

/**
 * @Description 分析对象列表
 */
public class AnalysisObjList extends AbstractTmcListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The permission filter is added only when there is no main organisation filter and no
        // existing filter on org, so an org filter the user already has is kept. A null id list
        // leaves the list unrestricted.
        if (e.getMainOrgQFilter() == null && !e.getQFilters().stream().anyMatch(o -> "org".equals(o.getProperty()))) {
            List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), this.getView().getFormShowParameter().getAppId(),"mrm_analysisobj");
            if (orgIds != null) {
                e.setMainOrgQFilter(new QFilter("org", "in", orgIds));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The whole deletion is cancelled if even one selected id belongs to an enabled record.
        // For example, selecting three records where one is enabled deletes none of them.
        if ("delete".equals(key) && QueryServiceHelper.exists("mrm_analysisobj", new QFilter("enable", "=", "1").and("id", "in", this.getSelectedIdList()).toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("不能选择已启用的数据，请重新选择。", "AnalysisObjList_0", "tmc-mrm-formplugin", new Object[0]));
            args.setCancel(true);
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            String fieldName = filterColumn.getFieldName();
            // The empty default lets the list open without a preset organisation name.
            if (StringUtils.equals("org.name", fieldName)) {
                filterColumn.setDefaultValue("");
            }
        }
    }
}
