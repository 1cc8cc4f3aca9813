/*
 * Disables, inside the save transaction, every other stored record of the saved config's entity
 * type that is currently enabled. This happens only when the operation carries the variable
 * operateStatus with the value addnew, and each saved config triggers one load and one batch save
 * of those records.
 */
package kd.tmc.mrm.business.opservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 底稿配置保存服务：用户确认新增配置保存（变量 operateStatus=addnew）时，先禁用同一实体其他已启用的底稿配置，只保留一个启用的配置
 */
public class DraftConfigSaveService extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Any other save, such as one without the variable, leaves the existing enabled configs
        // untouched.
        if (!getOption().containsVariable("operateStatus") || !"addnew".equals(getOption().getVariableValue("operateStatus"))) {
            return;
        }
        for (DynamicObject cfg : e.getDataEntities()) {
            QFilter filter = new QFilter("enable", "=", "1").and("id", "!=", cfg.getPkValue());
            DynamicObject[] enabled = BusinessDataServiceHelper.load(cfg.getDynamicObjectType().getName(), "enable", filter.toArray());
            for (DynamicObject other : enabled) {
                other.set("enable", "0");
            }
            SaveServiceHelper.save(enabled);
        }
    }
}
