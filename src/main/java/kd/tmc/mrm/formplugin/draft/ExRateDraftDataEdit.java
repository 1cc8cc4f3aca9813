/*
 * Drives the entry form for one exchange-rate draft record, changing which fields are editable,
 * required, cleared or defaulted according to the chosen business bill type, which the code
 * identifies by its number string. Lifecycle hooks for new, copy, bind and import set the
 * organisation, the bill status and the link to the parent draft. propertyChanged sends each field
 * change to its own reaction; a bill type change goes through billTypeChgEvt, which resets
 * required flags and clears dependent fields before handing off to setBankbalanceDefaultValue or
 * bizstatusItemChg. beforeF7Select narrows the bill type, bank account and currency lookups using
 * the current org, bill type and bank account.
 */
package kd.tmc.mrm.formplugin.draft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.CounterPartyTypeEnum;
import kd.tmc.mrm.common.enums.ExRateDraftBizStatusEnum;

/**
 * <p>行市暂存数据录入插件。</p>
 */
public class ExRateDraftDataEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Attaches this plugin as the before-F7 listener on the three basedata fields whose lookups
     * beforeF7Select narrows; a field not registered here gets no filtering from this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册F7查询监听
        BasedataEdit billType = this.getControl("billtype");
        billType.addBeforeF7SelectListener(this);
        BasedataEdit bankAccount = this.getControl("bankaccount");
        bankAccount.addBeforeF7SelectListener(this);
        BasedataEdit currency = this.getControl("currency");
        currency.addBeforeF7SelectListener(this);
    }

    /**
     * Runs after the record is bound, so it works from the loaded values. Records whose
     * bizdatasource is neither manual nor import get their business fields locked. Manual or
     * imported records get those fields unlocked and their bizstatus combo rebuilt for the bill
     * type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 必录项注册
        TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"billtype", "org", "currency", "amount", "startdate"});
        // 是否手工或从外部导入的数据（可编辑）
        DynamicObject billType = (DynamicObject)this.getModel().getValue("billtype");
        // Only the values "manual" and "import" reach the editable branch; any other
        // bizdatasource, including null, locks the seven fields.
        if (!"manual".equals(this.getModel().getValue("bizdatasource")) 
                && !"import".equals(this.getModel().getValue("bizdatasource"))) {
            this.getView().setEnable(false, new String[]{"bizbillno", "bizbillstatus", "bizstatus",
                    "counterpartytype", "counterparty", "counterpartytext", "currency"});
        } else {
            this.getView().setEnable(true, new String[]{"bizbillno", "bizbillstatus", "bizstatus",
                    "counterpartytype", "counterparty", "counterpartytext", "currency"});
            // bizstatusItemChg needs a bill type number, so the combo is rebuilt only when a bill
            // type is set.
            if (!EmptyUtil.isEmpty(billType)){
                this.bizstatusItemChg(billType.getString("number"));
            }
        }
        // 银行头寸或账户余额不可编辑的字段
        if (!EmptyUtil.isEmpty(billType) && ("bei_bankbalance".equals(billType.getString("number")) || 
                "ifm_accountbalance".equals(billType.getString("number")))) {
            // Runs after the branch above, so for bank balance and account balance types these
            // three stay locked even when the else branch has just enabled counterpartytype and
            // counterparty.
            this.getView().setEnable(false, new String[]{"counterpartytype", "counterparty", "capcashflowentry"});
        }
    }

    /**
     * During import, an exratedraft value that arrives as a Long is taken as an id: the record is
     * loaded from mrm_exrate_draft and set on the model. A value of any other type, or null, is
     * left untouched here.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs evt){
        Map<String, Object> srcData = evt.getSourceData();
        Object exdraft = srcData.get("exratedraft");
        if (exdraft instanceof Long)
            this.getModel().setValue("exratedraft", TmcDataServiceHelper.loadSingle(exdraft, "mrm_exrate_draft"));
    }

    /**
     * Fills in a new record: bill status A, the login org when no org is set yet, and, when the
     * form opens in add-new status, the exratedraft link passed as the custom parameter of the
     * same name.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 单据状态
        this.getModel().setValue("billstatus", "A");
        // 设置组织默认为当前登录组织
        if (this.getModel().getValue("org") == null) {
            // The org is filled only when empty, so an org already supplied is kept.
            Long loginOrg = RequestContext.get().getOrgId();
            this.getModel().setValue("org", loginOrg);
        }
        // 行市暂存参数
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
            // setBankbalanceDefaultValue later reads this link's id to query draftcreatedate, so a
            // bank or account balance record needs the parameter to be present.
            this.getModel().setValue("exratedraft", this.getView().getFormShowParameter().getCustomParam("exratedraft"));
        }
    }

    /**
     * A copy restarts at bill status A and is marked manual, which makes afterBindData treat it as
     * editable.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // 单据状态
        this.getModel().setValue("billstatus", "A");
        // 设置组织默认为当前登录组织
        if (this.getModel().getValue("org") == null) {
            Long loginOrg = RequestContext.get().getOrgId();
            this.getModel().setValue("org", loginOrg);
        }
        // 数据来源设为手工
        this.getModel().setValue("bizdatasource", "manual");
        // 触发单据类型ChangeSet事件
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
        // Passing true replays the bill type rules without their clearing blocks, so copied values
        // and cash flow entries survive, while required flags, bizstatus items and the balance
        // defaults are applied again.
        this.billTypeChgEvt(billType.getString("number"), true);
    }

    /**
     * Reacts to a change in a single field and reads only the first change-set entry.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch(key) {
        case "billtype":
            // 触发单据类型ChangeSet事件
            DynamicObject billType = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // An emptied bill type only shows a tip and returns, leaving the fields as they were
            // set for the previous type.
            if (EmptyUtil.isEmpty(billType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务单据类型。", "ExRateDraftEdit_0", "tmc-mrm-formplugin", new Object[0]));
                return;
            }
            // false marks a change made in the form, so billTypeChgEvt also clears values that
            // belonged to the previous type.
            this.billTypeChgEvt(billType.getString("number"), false);
            break;
        // 起息日
        case "startdate":
            // 起息日有值且计息日为空时，计息日取起息日
            DynamicObject billTypeDo = (DynamicObject)this.getModel().getValue("billtype");
            String billTypeNumber = billTypeDo.getString("number");
            // Only these bill types default interestdate. For example, for cim_deposit, setting
            // startdate while interestdate is empty copies startdate into it, but an interestdate
            // that already has a value is never overwritten.
            switch(billTypeNumber) {
            case "cfm_loanbill_e_l":
            case "cfm_loanbill_b_l":
            case "cim_invest_loanbill":
            case "cfm_loanbill_bond":
            case "cim_deposit":
            case "cim_noticedeposit":
            case "cim_finsubscribe":
            case "fbd_suretybill":
                Date startDate = (Date)this.getModel().getValue("startdate");
                Date interestDate = (Date)this.getModel().getValue("interestdate");
                if (startDate != null && interestDate == null) {
                    this.getModel().setValue("interestdate", startDate);
                }
                break;
            }
            break;
        case "bankaccount":
            // 触发银行账户ChangeSet事件（往来单位、币别取值逻辑）
            DynamicObject bankAccount = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // The old counterparty and currency are cleared first, so emptying the account leaves
            // both empty. With an account chosen, currency comes from its defaultcurrency for any
            // bill type. Counterparty comes from openorg for ifm_accountbalance and from bank for
            // bei_bankbalance.
            TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"counterparty", "currency"});
            DynamicObject billTypeBankAccount = (DynamicObject)this.getModel().getValue("billtype");
            if (!EmptyUtil.isEmpty(bankAccount)) {
                if ("ifm_accountbalance".equals(billTypeBankAccount.getString("number"))) {
                    this.getModel().setValue("counterparty", bankAccount.getDynamicObject("openorg"));
                } else if ("bei_bankbalance".equals(billTypeBankAccount.getString("number"))) {
                    this.getModel().setValue("counterparty", bankAccount.getDynamicObject("bank"));
                }
                this.getModel().setValue("currency", bankAccount.getDynamicObject("defaultcurrency"));
            }
            break;
        case "org":// 组织
            // 触发组织ChangeSet事件
            DynamicObject billTypeOrg = (DynamicObject)this.getModel().getValue("billtype");
            // An org change matters only for the two balance types, whose bank account lookup
            // addAccountFilter filters by org; the chosen account is cleared so it does not stay
            // tied to the old org.
            if (billTypeOrg == null || !"bei_bankbalance".equals(billTypeOrg.getString("number")) && 
                    !"ifm_accountbalance".equals(billTypeOrg.getString("number"))) {
                break;
            }
            this.getModel().setValue("bankaccount", null);
            break;
        case "amount":// 同步资金计划首行金额
            DynamicObject billTypeAmount = (DynamicObject)this.getModel().getValue("billtype");
            if (!"bei_bankbalance".equals(billTypeAmount.getString("number")) && 
                    !"ifm_accountbalance".equals(billTypeAmount.getString("number"))) {
                break;
            }
            // For the two balance types the header amount is copied into capamount of row 0, the
            // single capital plan row that setBankbalanceDefaultValue creates; other types leave
            // the plan untouched.
            this.getModel().setValue("capamount", this.getModel().getValue("amount"), 0);
            break;
        case "counterparty":
            // With counterparty type fbd_other, counterpartytext is left as typed. Otherwise it
            // follows the selected counterparty's name and is cleared when the counterparty is
            // emptied.
            if (!"fbd_other".equals(this.getModel().getValue("counterpartytype"))) {
                if (EmptyUtil.isEmpty(newValue)) {
                    this.getModel().setValue("counterpartytext", null);
                } else {
                    DynamicObject counterParty = (DynamicObject)this.getModel().getValue("counterparty");
                    this.getModel().setValue("counterpartytext", counterParty.getString("name"));
                }
            }
            break;
        case "counterpartytype":
            // A new counterparty type makes the selected counterparty and its text invalid, so
            // both are reset.
            this.getModel().setValue("counterparty", null);
            this.getModel().setValue("counterpartytext", null);
            break;
        }
    }

    /**
     * Applies the rules for a newly chosen bill type. It first drops the required flag on the
     * three type-specific fields and re-enables counterparty and the capital plan entry, so
     * nothing from the previous type carries over. Each case then requires, clears or defaults its
     * own fields. With fromCopyData true the clearing blocks are skipped; bill types not listed
     * receive only the initial reset.
     */
    private void billTypeChgEvt(String billtype, boolean fromCopyData) {
        // 必录项注册
        TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"fxcurrencydirect", "bankaccount", "counterparty"});
        this.getView().setEnable(true, new String[]{"counterpartytype", "counterparty", "capcashflowentry"});
        switch(billtype) {
        case "tm_forex_swaps":
        case "tm_forex_options":
        case "tm_forex_forward":
        case "tm_forex":
            // 货币方向必录
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"fxcurrencydirect"});
            // 合同类型（原始交易）
            this.getModel().setValue("contracttype", "original");
            if (!fromCopyData) {
                // 清空值
                TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"bizstatus", 
                        "bankaccount", "counterparty", "interestdate"});
                // 清空现金流量分录
                this.getModel().deleteEntryData("incashflowtentry");
            }
            break;
        case "bei_bankbalance":
        case "ifm_accountbalance":
            // 银行账户、往来单位必录
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"bankaccount", "counterparty"});
            // Clearing runs before setBankbalanceDefaultValue, which then refills startdate, the
            // capital plan row and counterpartytype. That default step runs on copy as well and
            // rebuilds the capital plan each time.
            if (!fromCopyData) {
                // 清空值
                TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"bizstatus", 
                        "counterparty", "counterpartytext", "contracttype", "interestdate", "enddate", "ratetype",
                        "fxcurrencydirect", "swapdir"
                        });
                // bankaccount and currency are cleared apart from the list above; picking an
                // account refills both through the bankaccount case of propertyChanged.
                TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"bankaccount", "currency"});
                // 清空现金流量分录
                this.getModel().deleteEntryData("incashflowtentry");
            }
            // 设置银行头寸默认值
            this.setBankbalanceDefaultValue();
            break;
        case "lc_receipt":
        case "lc_lettercredit":
        case "lc_present":
        case "lc_arrival":
        case "ar_finarbill":
        case "ap_finapbill":
            // Letter of credit, receivable and payable types also delete the incashflowtentry
            // rows, then rebuild the bizstatus combo.
            if (!fromCopyData) {
                // 清空值
                TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{
                        "bankaccount", "counterparty", 
                        "contracttype", "interestdate", "ratetype",
                        "fxcurrencydirect", "swapdir"
                        });
                // 清空现金流量分录
                this.getModel().deleteEntryData("incashflowtentry");
            }
            // 业务状态
            this.bizstatusItemChg(billtype);
            break;
        case "cim_noticedeposit":
            // Notice deposits keep incashflowtentry and interestdate but clear enddate, unlike the
            // group below, which keeps enddate.
            if (!fromCopyData) {
                // 清空值
                TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{
                        "bankaccount", "counterparty", "contracttype", 
                        "fxcurrencydirect", "swapdir", "enddate"
                        });
            }
            // 业务状态
            this.bizstatusItemChg(billtype);
            break;
        case "cfm_loanbill_e_l":
        case "cfm_loanbill_b_l":
        case "cim_invest_loanbill":
        case "cfm_loanbill_bond":
        case "cim_deposit":
        case "cim_finsubscribe":
        case "fbd_suretybill":
            if (!fromCopyData) {
                // 清空值
                TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{
                        "bankaccount", "counterparty", "contracttype", 
                        "fxcurrencydirect", "swapdir"
                        });
            }
            // 业务状态
            this.bizstatusItemChg(billtype);
            break;
        }
    }

    /**
     * 设置银行头寸、账户余额默认值
     */
    private void setBankbalanceDefaultValue() {
        // 行市暂存信息
        DynamicObject exrateDraft = (DynamicObject)this.getModel().getValue("exratedraft");
        // The parent draft is read by the id held in the exratedraft field, so that field must be
        // set (see afterCreateNewData and beforeImportData); its draftcreatedate drives both
        // startdate and the capital plan date.
        DynamicObject draft = QueryServiceHelper.queryOne("mrm_exrate_draft", "id,billno,draftcreatedate", 
                new QFilter[]{new QFilter("id", "=", exrateDraft.get("id"))});
        // 起息日取行市暂存的创建日期
        this.getModel().setValue("startdate", draft.getDate("draftcreatedate"));
        // 清空资金计划
        this.getModel().deleteEntryData("capcashflowentry");
        // 新增资金计划行
        this.getModel().createNewEntryRow("capcashflowentry");
        // 收付日期
        this.getModel().setValue("capdate", DateUtils.getNextDay(draft.getDate("draftcreatedate"), 1), 0);
        // 原币金额
        this.getModel().setValue("capamount", this.getModel().getValue("amount"), 0);
        // 禁用往来单位及资金计划分录
        this.getView().setEnable(false, new String[]{"counterpartytype", "counterparty", "capcashflowentry"});
        // The capital plan ends with one row: the old rows are deleted, and new row 0 gets capdate
        // from DateUtils.getNextDay(draftcreatedate, 1) and capamount equal to the header amount.
        // The entry is then locked and refreshed in the view so the new row shows.
        this.getView().updateView("capcashflowentry");
        // 往来单位类型
        String billTypeNumber = ((DynamicObject)this.getModel().getValue("billtype")).getString("number");
        // counterpartytype follows the balance type: BD_FINORGINFO for bei_bankbalance and BOS_ORG
        // for ifm_accountbalance.
        if ("bei_bankbalance".equals(billTypeNumber)) {
            this.getModel().setValue("counterpartytype", CounterPartyTypeEnum.BD_FINORGINFO.getValue());
        } else if ("ifm_accountbalance".equals(billTypeNumber)) {
            this.getModel().setValue("counterpartytype", CounterPartyTypeEnum.BOS_ORG.getValue());
        }
    }
    
    /**
     * Cancels the post-back of every field except billtype until a bill type is chosen, because
     * the propertyChanged handlers read the bill type number; the cancelled edit shows the same
     * tip as an emptied bill type.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String key = ((Control)e.getSource()).getKey();
        if (!"billtype".equals(key) && EmptyUtil.isEmpty(this.getModel().getValue("billtype"))) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务单据类型。", "ExRateDraftEdit_0", "tmc-mrm-formplugin", new Object[0]));
        }
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        switch(propName) {
        case "billtype":
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            // The bill type list is limited to the source bill numbers of enabled rows of type
            // exrate in mrm_draft_datasource. For example, with two such rows, only those two
            // numbers can be picked.
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and("type", "=", "exrate");
            DynamicObjectCollection dataSources = QueryServiceHelper.query("mrm_draft_datasource", "sourcebill.number", qFilter.toArray());
            List<String> numbers = dataSources.stream().map(sourceRow -> sourceRow.getString("sourcebill.number")).collect(Collectors.toList());
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", numbers));
            break;
        case "bankaccount":
            this.addAccountFilter(evt);
            break;
        case "currency":
            this.bankbalanceCurrencyFilter(evt);
            break;
        }
    }
    
    /**
     * For the two balance types with an account already chosen, the currency lookup is limited to
     * the fbasedataid_id values in the account's currency collection; in every other case no
     * filter is added.
     */
    private void bankbalanceCurrencyFilter(BeforeF7SelectEvent evt) {
        // 银行账户、账户余额币别过滤
        DynamicObject billType = (DynamicObject)this.getModel().getValue("billtype");
        if (!EmptyUtil.isEmpty(billType) && 
                ("bei_bankbalance".equals(billType.getString("number")) || 
                "ifm_accountbalance".equals(billType.getString("number")))) {
            DynamicObject bankAccount = (DynamicObject)this.getModel().getValue("bankaccount");
            if (!EmptyUtil.isEmpty(bankAccount)) {
                ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
                DynamicObjectCollection currencyCollection = bankAccount.getDynamicObjectCollection("currency");
                List<Long> currencyList = new ArrayList<>();
                for(DynamicObject currency : currencyCollection) {
                    currencyList.add(currency.getLong("fbasedataid_id"));
                }
                QFilter qFilter = new QFilter("id", "in", currencyList);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    /**
     * 银行账户F7过滤
     * @param evt
     */
    private void addAccountFilter(BeforeF7SelectEvent evt) {
        // 按组织、账户状态、币别过滤账户
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // Without an org the lookup is cancelled with a tip, because the org filters below need
        // its id.
        if (EmptyUtil.isEmpty(org)){
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "ExRateDraftEdit_1", "tmc-mrm-formplugin", new Object[0]));
            return;
        }
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        // Unlike the other lookups, which add to the existing list filters, this one replaces the
        // list's filters as a whole through setQFilters at the end, so the list shows only what is
        // built here.
        showParameter.setCustomParam("isclearcorefilter", true);
        List<QFilter> acctFilters = new ArrayList<>();
        // 排除已销户账户
        QFilter statusFilter = new QFilter("acctstatus", "!=", "closed");
        acctFilters.add(statusFilter);
        // 银行头寸 || 账户余额
        DynamicObject billTypeBankAccount = (DynamicObject)this.getModel().getValue("billtype");
        if (billTypeBankAccount != null && 
                "bei_bankbalance".equals(billTypeBankAccount.getString("number"))) {
            // Bank balance accounts must have been opened by the selected org (openorg).
            QFilter orgFilter = new QFilter("openorg", "=", org.getLong("id"));
            acctFilters.add(orgFilter);
        } else if (billTypeBankAccount != null && 
                "ifm_accountbalance".equals(billTypeBankAccount.getString("number"))) {
            // Account balance accounts are matched through inner accounts: the ids of the
            // ifm_inneracct rows belonging to the org become an in-filter on the account's
            // inneracct.
            QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
            DynamicObjectCollection inneracctIds = QueryServiceHelper.query("ifm_inneracct", "id,org", orgFilter.toArray());
            Set<Long> innerAcctSet = new HashSet<>();
            for(DynamicObject innerAcct : inneracctIds) {
                innerAcctSet.add(innerAcct.getLong("id"));
            }
            QFilter innerUnitFilter = new QFilter("inneracct", "in", innerAcctSet);
            acctFilters.add(innerUnitFilter);
        }
        // 币别
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // When a currency is already set, only accounts whose currency collection contains it are
        // listed. Choosing the currency first narrows the accounts, while choosing the account
        // first narrows the currency in bankbalanceCurrencyFilter.
        if (!EmptyUtil.isEmpty(this.getModel().getValue("currency"))) {
            QFilter currencyFilter = new QFilter("currency.fbasedataid_id", "=", currency.getLong("id"));
            acctFilters.add(currencyFilter);
        }
        // 账户过滤
        showParameter.getListFilterParameter().setQFilters(acctFilters);
    }

    /**
     * Maps a bill type number to the bizstatus items allowed for it and replaces the combo's items
     * with them. On an add-new form the first item becomes the value; for example,
     * cfm_loanbill_e_l selects CFM_DRAWED. For unlisted types the list stays empty, so the combo
     * is not touched.
     */
    private void bizstatusItemChg(String billType) {
        // 业务状态
        List<String> comboItemValues = new ArrayList<>(10);
        switch(billType) {
        case "lc_receipt":
        case "lc_lettercredit":
            // 登记完成
            comboItemValues = Collections.singletonList(ExRateDraftBizStatusEnum.LC_DONE_REGISTER.getValue());
            break;
        case "cfm_loanbill_e_l":
        case "cfm_loanbill_b_l":
            // 已出账、部分还款
            comboItemValues = Arrays.asList(new String[]{ExRateDraftBizStatusEnum.CFM_DRAWED.getValue(), 
                    ExRateDraftBizStatusEnum.CFM_PARTPAYMENT.getValue()});
            break;
        case "cim_noticedeposit": // 通知存款
        case "cim_deposit": // 定期存款
            // 认购完成、部分认购
            comboItemValues = Arrays.asList(new String[]{ExRateDraftBizStatusEnum.DEPOSIT_SUBSCRIBE_DONE.getValue(), 
                    ExRateDraftBizStatusEnum.DEPOSIT_SUBSCRIBE_PART.getValue()});
            break;
        case "ar_finarbill": // 应收款 
        case "ap_finapbill": // 应付款 
            // 未结算、部分结算
            comboItemValues = Arrays.asList(new String[]{ExRateDraftBizStatusEnum.UNSETTLE.getValue(), 
                    ExRateDraftBizStatusEnum.PARTSETTLE.getValue()});
            break;
        case "cim_invest_loanbill":
            // 已出账、部分还款
            comboItemValues = Arrays.asList(new String[]{ExRateDraftBizStatusEnum.CIM_DRAWED.getValue(), 
                    ExRateDraftBizStatusEnum.CIM_PARTPAYMENT.getValue()});
            break;
        case "cim_finsubscribe":
            comboItemValues = Arrays.asList(new String[]{ExRateDraftBizStatusEnum.FIN_SUBSCRIBE_DONE.getValue(), 
                    ExRateDraftBizStatusEnum.FIN_SUBSCRIBE_PART.getValue()});
            break;
        case "cfm_loanbill_bond":
            comboItemValues = Arrays.asList(new String[]{ExRateDraftBizStatusEnum.BOND_DRAWED.getValue(), 
                    ExRateDraftBizStatusEnum.BOND_PARTPAYMENT.getValue()});
            break;
        case "lc_present":
            comboItemValues = Arrays.asList(new String[]{ExRateDraftBizStatusEnum.PRESENT_REGISTER.getValue(), 
                    ExRateDraftBizStatusEnum.PRESENT_CONFIRM.getValue()});
            break;
        case "lc_arrival":
            comboItemValues = Arrays.asList(new String[]{ExRateDraftBizStatusEnum.ARRIVAL_REGISTER.getValue(), 
                    ExRateDraftBizStatusEnum.ARRIVAL_CONFIRM.getValue()});
            break;
        case "fbd_suretybill": // 保函
            comboItemValues = Arrays.asList(new String[]{ExRateDraftBizStatusEnum.SURETY_DONE.getValue(), 
                    ExRateDraftBizStatusEnum.SURETY_PART.getValue()});
            break;
        default:
            break;
        }
        if (!EmptyUtil.isEmpty(comboItemValues)) {
            TmcViewInputHelper.resetComboItems(comboItemValues, "bizstatus", this.getView());
            if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
                this.getModel().setValue("bizstatus", comboItemValues.get(0));
            }
        }
    }

    /**
     * After a successful save the form runs refresh so the view shows the stored record; a failed
     * save or any other operation does nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // A null operation result counts as not successful, so no refresh happens.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess())
            switch(operateKey) {
            case "save":
                // 刷新界面
                this.getView().invokeOperation("refresh");
                break;
            }
    }
}
