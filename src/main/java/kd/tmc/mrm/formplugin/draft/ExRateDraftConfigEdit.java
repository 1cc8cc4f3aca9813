/*
 * Edits a configuration bill whose entry rows each pair a data source (sourcebill) with a BOTP
 * conversion rule (ruleid, with its display name in ruletext) that targets mrm_exrate_draft_data.
 * After load it fills each row's ruletext from the stored rule. afterDoOperation branches on the
 * operation key to preview generated draft data, pick a rule in a modal selector, open the rule
 * editor in a new tab, or turn saveconfig into a real save. A chosen rule comes back through
 * closedCallBack, and confirmCallBack finishes a save that needed the user's consent.
 * propertyChanged keeps ruleid and ruletext consistent, and beforeF7Select narrows the data-source
 * lookup row by row.
 */
package kd.tmc.mrm.formplugin.draft;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.common.helper.RateDraftHelper;

/**
 * Registers itself as its own F7 listener, so beforeF7Select runs for the sourcebill lookup.
 */
public class ExRateDraftConfigEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {
    private static final String BOTP_CONVERTRULE = "botp_convertrule";   //单据转单规则
    /**
     * Callback id that links the save-confirm dialog raised for saveconfig to the Yes check in
     * confirmCallBack.
     */
    private static final String EXRATECONFIG_SAVE_CONFIRM = "exrateconfig_save_confirm";   //底稿配置保存再次确认

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("ruletext");

        // Without this listener the sourcebill lookup would open unfiltered.
        BasedataEdit basedataEdit = this.getView().getControl("sourcebill");
        basedataEdit.addBeforeF7SelectListener(this);

    }

    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The writes between beginInit and endInit count as loading rather than user edits.
        this.getModel().beginInit();
        DynamicObjectCollection dyEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < dyEntity.size(); i++) {
            // Rows with no ruleid, or whose rule cannot be loaded, keep their current ruletext.
            String ruleid = dyEntity.get(i).getString("ruleid");
            if (!EmptyUtil.isEmpty(ruleid)) {
                ConvertRuleElement rule = ConvertMetaServiceHelper.loadRule(ruleid);
                if(rule != null) {
                    String ruletext = rule.getName().getLocaleValue();
                    this.getModel().setValue("ruletext", ruletext, i);
                }
            }
        }
        this.getModel().endInit();
        // Resets the dirty flag, so filling ruletext does not leave the freshly opened bill marked
        // as changed.
        this.getModel().setDataChanged(false);
        this.getView().updateView("entryentity");
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Each branch below checks the operation key; save, draftview and saveconfig also require
        // a successful result, but select_rule and config_rule run either way.
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        //保存成功后，清空已禁用的转换规则
        if ("save".equalsIgnoreCase(key) && args.getOperationResult().isSuccess()) {
            DynamicObjectCollection dyEntity = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < dyEntity.size(); i++) {
                DynamicObject dy = dyEntity.get(i);
                String ruleid = dy.getString("ruleid");
                if (EmptyUtil.isNotEmpty(ruleid)) {
                    ConvertRuleElement convertRule = ConvertMetaServiceHelper.loadRule(ruleid);
                    // Only a rule that still loads but is disabled is cleared; a rule that cannot
                    // be loaded keeps its id.
                    if (convertRule != null && !convertRule.isEnabled()) {
                        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), i, new String[]{"ruleid", "ruletext"});
                    }
                }
            }
        }

        if ("draftview".equals(key) && args.getOperationResult().isSuccess()) {
            //判断是否配置了维度转换规则
            for (int i=0; i<this.getModel().getEntryRowCount("entryentity"); i++) {
                DynamicObject row = this.getModel().getEntryRowEntity("entryentity", i);
                if (EmptyUtil.isEmpty(row.get("ruleid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度配置第%s行未选择匹配规则。",
                            "DraftConfigEdit_6",
                            "tmc-mrm-formplugin",
                            new Object[]{Integer.valueOf(1 + i)}));
                    return;
                }
            }

            // The helper's map holds either an error text or the id of the generated draft; the
            // list is then filtered to records whose exratedraft equals that id.
            Map<String, Object> result = RateDraftHelper.genExRateDraftDataExample(this.getModel().getDataEntity());
            String error = (String)result.get("error");
            Long rateDraftId = (Long)result.get("rateDraftId");
            if (EmptyUtil.isNoEmpty(error)) {
                this.getView().showTipNotification(error);
            } else {
                ListShowParameter param = ShowFormHelper.createShowListForm("mrm_exrate_draft_data", true, 0, false);
                QFilter qFilter = new QFilter("exratedraft", "=", rateDraftId);
                ListFilterParameter filterParameter = new ListFilterParameter();
                filterParameter.setFilter(qFilter);
                param.setListFilterParameter(filterParameter);
                // Passes draftview as a custom parameter and hides the filter panel, so the list
                // opens on this draft's rows only.
                param.setCustomParam("draftview", "draftview");
                param.setShowFilter(false);
                this.getView().showForm(param);
            }
        }

        if ("select_rule".equals(key)) {
            // Acts on the current entry row; a row with no data source is rejected first, because
            // the selector needs the source entity numbers.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("sourcebill", index);
            String ruleId = (String) this.getModel().getValue("ruleid", index);
            if (EmptyUtil.isEmpty(sourceBill)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“%s”。",
                            "ExRateDraftConfigEdit_2",
                            "tmc-mrm-formplugin", new Object[]{this.getModel().getProperty("sourcebill").getDisplayName().getLocaleValue()}));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("mrm_ruleselect");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            // number and baseDataNumber from the helper go to the selector as the source entity
            // and BOTP source entity, together with the row's current ruleid.
            Map<String, String> sourceBillMap = RateDraftHelper.getSourceBillNumber(sourceBill);
            showParameter.setCustomParam("sourceEntityNumber", sourceBillMap.get("number"));
            showParameter.setCustomParam("sourceBotpEntityNumber", sourceBillMap.get("baseDataNumber"));
            showParameter.setCustomParam("targetEntityNumber", "mrm_exrate_draft_data");
            showParameter.setCustomParam("ruleid", ruleId);
            // The cast unboxes, so preset must not be null on the model.
            boolean preset = (boolean) this.getModel().getValue("preset");
            if (preset) {
                showParameter.setCustomParam("preset", true);
            }
            // The selector's return data is handled in closedCallBack under the action id
            // ruletext.
            showParameter.setCloseCallBack(new CloseCallBack(this, "ruletext"));
            this.getView().showForm(showParameter);
        }

        if ("config_rule".equals(key)) {
            // Same data-source check as select_rule, then the BOTP rule editor opens with the
            // row's baseDataNumber as source and mrm_exrate_draft_data as target.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            if (EmptyUtil.isEmpty(this.getModel().getValue("sourcebill", index))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“%s”。",
                        "ExRateDraftConfigEdit_2",
                        "tmc-mrm-formplugin", new Object[]{this.getModel().getProperty("sourcebill").getDisplayName().getLocaleValue()}));
                return;
            }
            DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("sourcebill", index);
            String ruleid = (String) this.getModel().getValue("ruleid", index);
            Map<String, String> sourceBillMap = RateDraftHelper.getSourceBillNumber(sourceBill);
            showRuleForm(sourceBillMap.get("baseDataNumber"), "mrm_exrate_draft_data", ruleid);
        }

        // saveconfig saves nothing itself; on success it invokes save, and for a new bill only
        // after the user confirms when enabled configs exist.
        if ("saveconfig".equals(key) && args.getOperationResult().isSuccess()) {
            //新增底稿配置时，若已有启用的配置，保存前需弹窗确认
            OperationStatus stat = this.getView().getFormShowParameter().getShowParameter().getStatus();
            if (OperationStatus.ADDNEW == stat) {
                QFilter filter = new QFilter("enable", "=", true);  //配置启用时
                // The numbers of every enabled mrm_exrate_draft_cfg are joined with commas, e.g.
                // CFG01,CFG02, and put into the prompt's %s by String.format.
                DynamicObjectCollection enableExRateDraftCfg = QueryServiceHelper.query("mrm_exrate_draft_cfg", "number", filter.toArray());
                String enableExRateCfgNumbers = enableExRateDraftCfg.stream().map(e -> {
                    return e.getString("number");
                }).collect(Collectors.joining(","));
                if (EmptyUtil.isNotEmpty(enableExRateCfgNumbers)) {
                    this.getView().showConfirm(String.format(ResManager.loadKDString("存在已启用的%s底稿配置，系统将禁用后再保存，是否继续？",
                                    "DraftConfigEdit_1",
                                    "tmc-mrm-formplugin", new Object[0]), enableExRateCfgNumbers),
                            MessageBoxOptions.YesNo,
                            ConfirmTypes.Default,
                            new ConfirmCallBackListener(ExRateDraftConfigEdit.EXRATECONFIG_SAVE_CONFIRM, this));
                } else {
                    // No enabled config exists, so save runs at once without the operateStatus
                    // variable.
                    OperateOption o = OperateOption.create();
                    this.getView().invokeOperation("save",o);
                }
            } else {
                // A bill that is not new is saved without any prompt.
                OperateOption o = OperateOption.create();
                this.getView().invokeOperation("save",o);
            }
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only Yes on the save-confirm dialog goes on; unlike the direct saves in
        // afterDoOperation, this save carries operateStatus=addnew.
        if (EXRATECONFIG_SAVE_CONFIRM.equals(callBackId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            OperateOption o = OperateOption.create();
            o.setVariableValue("operateStatus", "addnew");
            this.getView().invokeOperation("save", o);
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change is read; its row index names the entry row to update.
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        if ("ruletext".equals(propertyName)) {
            //清空规则名称时，同时清空规则ID
            if (EmptyUtil.isEmpty(newValue)) {
                this.getModel().setValue("ruleid", null, rowIndex);
            }
        }

        if ("sourcebill".equals(propertyName)) {
            //更改数据源字段时清空维度规则
            this.getModel().setValue("ruleid", null, rowIndex);
            this.getModel().setValue("ruletext", null, rowIndex);
        }
    }

    private void showRuleForm(String sourceBill, String targetBill, Object ruleId){

        // Does nothing when either entity number is blank, e.g. when the data source gives no
        // baseDataNumber.
        if (StringUtils.isBlank(sourceBill)
                || StringUtils.isBlank(targetBill)) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_convertrule");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("SourceBill", sourceBill);
        showParameter.setCustomParam("TargetBill", targetBill);
        showParameter.setCustomParam("ruleId", ruleId);
        // This editor returns under the action id ruleid; closedCallBack acts only on ruletext, so
        // its return does not change the row.
        showParameter.setCloseCallBack(new CloseCallBack(this, "ruleid"));
        // checkRightAppId passes this form's app id on to the rule form.
        showParameter.getCustomParams().put("checkRightAppId", this.getView().getFormShowParameter().getAppId());
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        //选择数据源时只显示汇率类型、且未被其他行使用的数据源
        String fieldKey = e.getProperty().getName();
        // Shows only sources of type exrate that no other row uses; the current row's own source
        // stays selectable. E.g. rows using 10 and 20, with 20 on the current row, exclude only
        // 10.
        if("sourcebill".equals(fieldKey)){
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            QFilter filter = new QFilter("type", "in", "exrate");
            DynamicObjectCollection entities = this.getModel().getEntryEntity("entryentity");
            int currIdx = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("sourcebill", currIdx);
            if (EmptyUtil.isNoEmpty(entities)) {
                List<Long> ids = new ArrayList(entities.size());
                for (DynamicObject row : entities) {
                    DynamicObject bill = row.getDynamicObject("sourcebill");
                    if (bill != null
                            && (sourceBill == null || !Objects.equals(sourceBill.getString("id"),bill.getString("id")) )) {
                        ids.add(bill.getLong("id"));
                    }
                }
                if (EmptyUtil.isNoEmpty(ids)) {//过滤掉已经选择的
                    filter.and("id", "not in", ids);
                }
            }
            listShowParameter.setCaption(ResManager.loadKDString("数据源",
                    "ExRateDraftConfigEdit_4",
                    "tmc-mrm-formplugin"));
            // Added to the list's existing filters, not in place of them.
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object rtn = event.getReturnData();
        // A null return (dialog closed without a choice) and other action ids are ignored. ruleid
        // is set before ruletext, so an empty ruletext in the map clears ruleid again through
        // propertyChanged.
        if (rtn != null && "ruletext".equals(event.getActionId())) {
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            Map<String,String> map = (Map)rtn;
            this.getModel().setValue("ruleid", map.get("ruleid"), index);
            this.getModel().setValue("ruletext", map.get("ruletext"), index);
        }
    }



}
