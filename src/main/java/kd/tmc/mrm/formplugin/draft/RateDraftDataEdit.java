/*
 * Drives the entry form for one rate draft data record, with the business bill type's number
 * steering most of its behaviour. Balance types (bei_bankbalance, ifm_accountbalance) make bank
 * account and counterparty required. They also fill the start date and a single investment
 * cash-flow row from the parent rate draft, and lock the counterparty fields. Loan, deposit and
 * subscription types make rate type required and narrow the bizstaus combo to two values.
 * Field-change handlers keep term, interestdate and enddate in step and derive counterparty,
 * currency and cash-flow amounts. beforeFieldPostBack blocks posting any field until billtype is
 * chosen, and beforeF7Select narrows the billtype, bank account, currency and org lookups.
 */
package kd.tmc.mrm.formplugin.draft;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.exception.KDBizException;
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
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.RateDraftBizStatusEnum;
import kd.tmc.mrm.common.enums.RateTypeEnum;

/**
 * @Descripition: 利率底稿数据录入
 */
public class RateDraftDataEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the F7 listener on four basedata fields, so every lookup on
        // them reaches beforeF7Select, which dispatches on the property name.
        super.registerListener(e);
        /* 业务类型 单据类型过滤*/
        BasedataEdit billType = (BasedataEdit) this.getControl("billtype");
        billType.addBeforeF7SelectListener(this);
        /* 银行账户 */
        BasedataEdit bankAccount = (BasedataEdit) this.getControl("bankaccount");
        bankAccount.addBeforeF7SelectListener(this);
        /* 币种 */
        BasedataEdit currency = (BasedataEdit) this.getControl("currency");
        currency.addBeforeF7SelectListener(this);
        /* 组织 */
        BasedataEdit org = (BasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置字段必录样式
        TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"billtype", "org", "currency", "amount", "startdate"});
        //按数据来源控制字段锁定/解锁
        DynamicObject billType = (DynamicObject)this.getModel().getValue("billtype");
        // Only records whose source is manual or import get the business fields unlocked and the
        // bizstaus combo narrowed; any other source, including an empty one, leaves them locked.
        if ("manual".equals(this.getModel().getValue("bizdatasource")) || "import".equals(this.getModel().getValue("bizdatasource"))) {
            this.getView().setEnable(true, new String[] {"bizbillno", "billstatus", "bizstaus", "bizbillstatus", "counterpartytype", "counterparty", "counterpartytext", "currency"});
            if (!EmptyUtil.isEmpty(billType)) {
                this.bizstatusItemChg(billType.getString("number"));
            }
        } else {
            this.getView().setEnable(false, new String[] {"bizbillno", "billstatus", "bizstaus", "bizbillstatus", "counterpartytype", "counterparty", "counterpartytext", "currency"});
        }
        /* 业务单据类型为活期存款/同业往来，则锁定对手类型/对手方/来往现金流 */
        if (!EmptyUtil.isEmpty(billType) && ("bei_bankbalance".equals(billType.getString("number")) ||
                "ifm_accountbalance".equals(billType.getString("number")))) {
            // Runs after the unlock above, so balance types end with counterparty type,
            // counterparty and the cash-flow entry locked even for manual or imported data.
            this.getView().setEnable(false, new String[]{ "counterpartytype", "counterparty", "capcashflowentry" });
        }
    }

    /**
     * Only a Long ratedraft in the import row is replaced by the loaded mrm_rate_draft object; any
     * other value type is left as the import supplied it.
     */
    public void beforeImportData(BeforeImportDataEventArgs evt) {
        //设置利率初筛底稿
        Map<String, Object> srcData = evt.getSourceData();
        Object ratedraft = srcData.get("ratedraft");
        if (ratedraft instanceof Long){
            this.getModel().setValue("ratedraft",TmcDataServiceHelper.loadSingle(ratedraft,"mrm_rate_draft"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New records start in status A with the login org as default, and get the parent draft
        // from the caller. Later steps depend on that draft: the billtype F7 and
        // setBankbalanceDefaultValue both read ratedraft.
        super.afterCreateNewData(e);
        /* 单据状态赋为“创建” */
        this.getModel().setValue("billstatus", "A");
        //将操作组织直接设置为当前登录组织
        if (this.getModel().getValue("org")==null){
            // The login org is used only when no org is already set, so a value passed in by the
            // caller is kept.
            Long loginOrg = RequestContext.get().getOrgId();
            this.getModel().setValue("org", loginOrg);
        }
        //设置利率底稿
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            // ratedraft comes from the custom parameter of the opening form only in ADDNEW status.
            // Without that parameter, the billtype lookup later throws a business exception.
            this.getModel().setValue("ratedraft", this.getView().getFormShowParameter().getCustomParam("ratedraft"));
        }
    }

    @Override
    public void afterCopyData(EventObject e){
        // A copy is reset to status A and source manual, so afterBindData unlocks it.
        // billTypeChgEvt is then re-run with fromCopyData true, which re-applies required marks,
        // combo items and locks without clearing copied values. It expects the copied record to
        // carry a billtype.
        super.afterCopyData(e);
        /* 单据状态赋为“创建” */
        this.getModel().setValue("billstatus", "A");
        //将操作组织直接设置为当前登录组织
        if (this.getModel().getValue("org")==null){ 
           Long loginOrg = RequestContext.get().getOrgId();
           this.getModel().setValue("org", loginOrg);
        }
        // Setting manual here is what lets afterBindData treat the copy as editable rather than
        // locked.
        this.getModel().setValue("bizdatasource","manual");
        //重置注册必录项样式
        DynamicObject billType = (DynamicObject)this.getModel().getValue("billtype");
        this.billTypeChgEvt(billType.getString("number"),true);
    }
    
    /* 字段值改变事件 */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each case reads the first change-set row. Many cases rely on billtype being set, which
        // beforeFieldPostBack enforces for user edits.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object newValue = (e.getChangeSet())[0].getNewValue();

        switch (key) {
            case "billtype":
                DynamicObject newBillType = (DynamicObject) (e.getChangeSet())[0].getNewValue();
                // Clearing billtype only shows a tip; required marks and locks from the previous
                // type stay as they were.
                if (EmptyUtil.isEmpty(newBillType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择业务单据类型。", "ExRateDraftEdit_0", "tmc-mrm-formplugin", new Object[0]));
                    return;
                }

                billTypeChgEvt(newBillType.getString("number"),false);
                break;
            case "startdate":
                DynamicObject billTypeDo = (DynamicObject) this.getModel().getValue("billtype");
                String billTypeNumber = billTypeDo.getString("number");
                // Only the listed loan, deposit and subscription types copy the start date;
                // balance types fall through without touching interestdate.
                switch (billTypeNumber) {
                    /* 起息日，以下类型起息日、计息日相等 */
                    case "cfm_loanbill_e_l":
                    case "cfm_loanbill_b_l":
                    case "cfm_loanbill_bond":
                    case "cim_deposit":
                    case "cim_noticedeposit":
                    case "cim_finsubscribe":
                        Date startDate = (Date) this.getModel().getValue("startdate");
                        Date interestDate = (Date) this.getModel().getValue("interestdate");
                        // interestdate is filled only when empty. For example, entering a start
                        // date with no interest date copies the same day; an existing interest
                        // date is kept. The setValue goes through propertyChanged, whose
                        // interestdate case then recomputes enddate from term.
                        if (startDate != null && interestDate == null) {
                            this.getModel().setValue("interestdate",startDate);
                        }
                        break;
                }
                break;
            case "bankaccount":
                DynamicObject bankAccount = (DynamicObject) (e.getChangeSet())[0].getNewValue();
                // Counterparty and currency are cleared first, so choosing a new account never
                // keeps values from the previous one.
                TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"counterparty", "currency"});
                DynamicObject billTypeBankAccount = (DynamicObject) this.getModel().getValue("billtype");
                if (!EmptyUtil.isEmpty(bankAccount)) {
                    // Internal accounts take the counterparty from openorg; every other bill type
                    // takes the account's bank.
                    if ("ifm_accountbalance".equals(billTypeBankAccount.getString("number"))) {
                        this.getModel().setValue("counterparty", bankAccount.getDynamicObject("openorg"));
                    } else {
                        this.getModel().setValue("counterparty", bankAccount.getDynamicObject("bank"));
                    }
                    /* 根据银行账户自动带出币种 */
                    DynamicObjectCollection currencyCollection = bankAccount.getDynamicObjectCollection("currency");
                    // Currency is filled only when the account holds exactly one currency, using
                    // defaultcurrency. With two or more, currency is left empty, and
                    // bankbalanceCurrencyFilter limits the user's choice to the account's
                    // currencies.
                    if (!EmptyUtil.isEmpty(currencyCollection) && currencyCollection.size() == 1) {
                        this.getModel().setValue("currency", bankAccount.getDynamicObject("defaultcurrency"));
                    } else {
                        this.getModel().setValue("currency", null);
                    }
                }
                break;
            case "org":
                DynamicObject billTypeOrg = (DynamicObject) this.getModel().getValue("billtype");
                // The bank-account lookup filters by org for balance types, so an org change drops
                // an account that may not belong to the new org.
                if (billTypeOrg != null && ("bei_bankbalance".equals(billTypeOrg.getString("number")) || "ifm_accountbalance".equals(billTypeOrg.getString("number")))) {
                    this.getModel().setValue("bankaccount", null);
                }
                break;
            case "amount":
                DynamicObject billTypeAmount = (DynamicObject) this.getModel().getValue("billtype");
                // Row 0 of capcashflowentry is the single row setBankbalanceDefaultValue creates
                // for balance types; its amount tracks the entered amount.
                if ("bei_bankbalance".equals(billTypeAmount.getString("number")) || "ifm_accountbalance".equals(billTypeAmount.getString("number"))) {
                    /* 数据录入金额编辑后，自动回填“投资/融资”现金流的资金流向金额 */
                    this.getModel().setValue("capamount", this.getModel().getValue("amount"), 0);
                }
                break;
            case "counterparty":
                // For type fbd_other, counterpartytext is left for free text. Otherwise it mirrors
                // the chosen counterparty's name and is cleared when the counterparty is cleared.
                if (!"fbd_other".equals(this.getModel().getValue("counterpartytype"))) {
                    if(EmptyUtil.isEmpty(newValue)){
                        this.getModel().setValue("counterpartytext", null);
                        break;
                    }
                    DynamicObject counterParty = (DynamicObject) this.getModel().getValue("counterparty");
                    // Reads the counterparty back from the model rather than from newValue;
                    // newValue was only checked for emptiness.
                    this.getModel().setValue("counterpartytext", counterParty.getString("name"));
                }
                break;
            case "enddate":
                // enddate drives term; term and interestdate drive enddate. See endDateChgEvt and
                // termChgEvt.
                endDateChgEvt();
                break;
            case "term":
                termChgEvt();
                break;
            case "interestdate":
                termChgEvt();
                break;
            case "ratetype":
                rateTypeChgEvt();
                break;
            case "counterpartytype":
                // A new counterparty type invalidates both the selected counterparty and its text.
                this.getModel().setValue("counterparty", null);
                this.getModel().setValue("counterpartytext", null);
                break;
        }
    }

    private void billTypeChgEvt(String billtype, boolean fromCopyData) {
        // Every call first drops the required mark on bankaccount, counterparty and ratetype and
        // unlocks the counterparty fields. The case for the bill type then re-applies only what it
        // needs, so a type not listed ends with none of them required and all unlocked.
        TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"bankaccount", "counterparty", "ratetype"});
        //先解锁对手类型/对手方/现金流
        this.getView().setEnable(true, new String[]{ "counterpartytype", "counterparty", "capcashflowentry" });
        switch (billtype) {
            case "bei_bankbalance":
            case "ifm_accountbalance":
                /*业务单据类型为活期存款/同业往来，必录银行账户/对手方，锁定对手类型*/
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"bankaccount", "counterparty"});
                if ( !fromCopyData ) {
                    // On a real type change, values from the previous type are cleared. A copy
                    // skips this so its values survive.
                    TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[] { "bizstaus", "counterparty", "counterpartytext", "counterparty", "interestdate", "enddate", "ratetype" });
                    TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"bankaccount", "currency"});
                    // Removes every incashflowtentry row, since inflows from a previous type no
                    // longer apply.
                    this.getModel().deleteEntryData("incashflowtentry");
                }
                //根据利率初筛底稿自动带出起息日、投资现金流金额、日期，并锁定
                setBankbalanceDefaultValue();
                break;
            case "cim_noticedeposit":
                /* 业务单据类型为通知存款，必录利率类型 */
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"ratetype"});
                if ( !fromCopyData ) {
                    TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"bankaccount", "counterparty", "enddate"});
                }
                /*  状态值列表筛选，根据单据类型联动取值 */
                bizstatusItemChg(billtype);
                break;
            case "cfm_loanbill_e_l":
            case "cfm_loanbill_b_l":
            case "cfm_loanbill_bond":
            case "cim_deposit":
            case "cim_finsubscribe":
                /* 以下业务单据类型必录利率类型 */
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"ratetype"});
                if ( !fromCopyData ) {
                    TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"bankaccount", "counterparty"});
                }
                /*  状态值列表筛选，根据单据类型联动取值 */
                bizstatusItemChg(billtype);
                break;
        }
    }

    /**
     * Requires ratedraft to be set and still present in mrm_rate_draft, because both the query id
     * and draftcreatetime come from it. The draft's creation date becomes the start date. The cash
     * flow gets one row dated the next day with the entered amount. For example, a draft created
     * on day D yields capdate D+1 and capamount equal to amount.
     */
    private void setBankbalanceDefaultValue() {
        DynamicObject rateDraft = (DynamicObject) this.getModel().getValue("ratedraft");
        /* 根据利率初筛底稿自动带出起息日 */
        DynamicObject draft = QueryServiceHelper.queryOne("mrm_rate_draft", "id,billno,draftcreatetime", new QFilter[]{new QFilter("id", "=", rateDraft.get("id"))});
        this.getModel().setValue("startdate", draft.getDate("draftcreatetime"));
        /* “投资”现金流的日期为底稿创建日期加1天，金额为录入金额 */
        this.getModel().deleteEntryData("capcashflowentry");
        this.getModel().createNewEntryRow("capcashflowentry");
        this.getModel().setValue("capdate", DateUtils.getNextDay(draft.getDate("draftcreatetime"), 1), 0);
        this.getModel().setValue("capamount", this.getModel().getValue("amount"), 0);
        /* 锁定对手类型、对手方及投资现金流 */
        this.getView().setEnable(false, new String[]{ "counterpartytype", "counterparty", "capcashflowentry" });
        // Refreshes the entry grid so the new row and its locked state are shown.
        this.getView().updateView("capcashflowentry");

        /* 根据业务单据类型设置对手类型 */
        String billTypeNumber = ((DynamicObject) this.getModel().getValue("billtype")).getString("number");
        // The counterparty type is chosen by bill type: financial institutions for bank balances,
        // orgs for internal account balances.
        if ("bei_bankbalance".equals(billTypeNumber)) {
            this.getModel().setValue("counterpartytype", "bd_finorginfo");
        } else if ("ifm_accountbalance".equals(billTypeNumber)) {
            this.getModel().setValue("counterpartytype", "bos_org");
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Cancels the postback of any field other than billtype while billtype is empty, and shows
        // the same tip as the billtype handler.
        super.beforeFieldPostBack(e);
        String key = ((Control) e.getSource()).getKey();
        //未录入业务单据类型时不允许录入其他项，给出提示
        if (!"billtype".equals(key) && EmptyUtil.isEmpty(this.getModel().getValue("billtype"))) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务单据类型。", "ExRateDraftEdit_0", "tmc-mrm-formplugin", new Object[0]));
        }
    }

    /* 字段值的F7过滤监听 */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        switch (propName) {
            case "billtype":
                DynamicObject rateDraft = (DynamicObject) this.getModel().getValue("ratedraft");
                // Without a parent draft, no bill type can be offered; the exception stops the
                // lookup.
                if (rateDraft == null) {
                    throw new KDBizException(ResManager.loadKDString("该底稿编号不存在或已被删除。", "ExRateDraftEdit_5", "tmc-mrm-formplugin", new Object[0]));
                } else {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    // Only enabled data-source rows of type rate are read; their sourcebill
                    // numbers become the allowed bill type numbers. If none match, the list is
                    // filtered with an empty number set.
                    QFilter qFilter = new QFilter("enable","=","1");
                    qFilter.and("type","=","rate");
                    /* 业务单据类型过滤 */
                    DynamicObjectCollection dataSources = QueryServiceHelper.query("mrm_draft_datasource","sourcebill.number",qFilter.toArray());
                    List<String> numbers = dataSources.stream().map(sourceRow -> sourceRow.getString("sourcebill.number"))
                            .collect(Collectors.toList());
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", numbers));
                }
                break;
            case "bankaccount":
                addAccountFilter(evt);
                break;
            case "currency":
                bankbalanceCurrencyFilter(evt);
                break;
            case "org":
                orgF7Evt(evt);
                break;
        }
    }

    /**
     * 币种过滤
     *
     * @param evt
     */
    private void bankbalanceCurrencyFilter(BeforeF7SelectEvent evt) {
        // Applies only to balance types with a bank account already chosen; in every other case
        // the currency lookup is left unfiltered. Allowed ids come from the fbasedataid_id of each
        // entry in the account's currency collection.
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
        if (!EmptyUtil.isEmpty(billType) && ("bei_bankbalance".equals(billType.getString("number")) || "ifm_accountbalance".equals(billType.getString("number")))) {
            /* 根据银行账户过滤币种 */
            DynamicObject bankAccount = (DynamicObject) this.getModel().getValue("bankaccount");
            if (!EmptyUtil.isEmpty(bankAccount)) {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                DynamicObjectCollection currencyCollection = bankAccount.getDynamicObjectCollection("currency");
                List<Long> currencyList = new ArrayList<>();
                for (DynamicObject currency : currencyCollection) {
                    currencyList.add(currency.getLong("fbasedataid_id"));
                }
                QFilter qFilter = new QFilter("id", "in", currencyList);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    /**
     * Cancels the lookup with a tip when no org is chosen, because the org is needed for the
     * filters.
     */
    private void addAccountFilter(BeforeF7SelectEvent evt) {
        /* 获取主组织信息 */
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            evt.setCancel(true);
            /* 提示先选择组织 */
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "ExRateDraftEdit_1", "tmc-mrm-formplugin", new Object[0]));
        } else {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // Passes isclearcorefilter as a custom parameter of the list being opened.
            showParameter.setCustomParam("isclearcorefilter", true);
            /* 已关闭银行账户不需要 */
            QFilter statusFilter = new QFilter("acctstatus", "!=", "closed");
            List<QFilter> acctFilters = new ArrayList<>();
            acctFilters.add(statusFilter);
            DynamicObject billTypeBankAccount = (DynamicObject) this.getModel().getValue("billtype");
            if (billTypeBankAccount != null && "bei_bankbalance".equals(billTypeBankAccount.getString("number"))) {
                /* 根据主组织过滤银行账户 */
                QFilter orgFilter = new QFilter("openorg", "=", org.getLong("id"));
                acctFilters.add(orgFilter);
            } else if (billTypeBankAccount != null && "ifm_accountbalance".equals(billTypeBankAccount.getString("number"))) {
                /* 根据主组织下的内部账户过滤内部账户 */
                QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
                // For internal account balances, the ids of every ifm_inneracct belonging to the
                // org form an in-filter on inneracct. An org with no internal accounts produces an
                // empty set.
                DynamicObjectCollection inneracctIds = QueryServiceHelper.query("ifm_inneracct", "id,org", orgFilter.toArray());
                Set<Long> innerAcctSet = new HashSet<>();
                for (DynamicObject innerAcct : inneracctIds) {
                    innerAcctSet.add(innerAcct.getLong("id"));
                }
                QFilter innerUnitFilter = new QFilter("inneracct", "in", innerAcctSet);
                acctFilters.add(innerUnitFilter);
            }
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            if (!EmptyUtil.isEmpty(this.getModel().getValue("currency"))) {
                /* 根据币种过滤对应的银行账户 */
                QFilter currencyFilter = new QFilter("currency.fbasedataid_id", "=", currency.getLong("id"));
                acctFilters.add(currencyFilter);
            }
            // setQFilters replaces the list's filters with exactly these. For example, a bank
            // balance with a currency chosen ends with three filters: not closed, openorg equal to
            // the org, and currency matching. Any other type gets only the status filter and the
            // optional currency filter.
            showParameter.getListFilterParameter().setQFilters(acctFilters);
        }
    }

    /**
     * 业务单据发生更改时状态值列表重新筛选
     *
     * @param billType 业务单据类型编码
     */
    private void bizstatusItemChg(String billType) {
        // Each known bill type maps to two allowed status values, and the first one is the
        // default. Arrays.asList replaces the initial list with a fixed-size one. For a type not
        // listed, the list stays empty and the combo items are left unchanged.
        List<String> comboItemValues = new ArrayList<>(10);
        switch (billType) {
            case "cfm_loanbill_e_l": /* 借入-授信贷款银团贷款 */
            case "cfm_loanbill_b_l": /* 借入-非授信贷款银行贷款 */
                comboItemValues = Arrays.asList(RateDraftBizStatusEnum.CFM_DRAWED.getValue(), RateDraftBizStatusEnum.CFM_PARTPAYMENT.getValue());
                break;
            case "cim_noticedeposit": /* 通知存款 */
            case "cim_deposit": /* 定期存款 */
                comboItemValues = Arrays.asList(RateDraftBizStatusEnum.DEPOSIT_SUBSCRIBE_DONE.getValue(), RateDraftBizStatusEnum.DEPOSIT_SUBSCRIBE_PART.getValue());
                break;
            case "cim_finsubscribe": /* 认购封闭式理财产品 */
                comboItemValues = Arrays.asList(RateDraftBizStatusEnum.FIN_SUBSCRIBE_DONE.getValue(), RateDraftBizStatusEnum.FIN_SUBSCRIBE_PART.getValue());
                break;
            case "cfm_loanbill_bond": /* 债券 */
                comboItemValues = Arrays.asList(RateDraftBizStatusEnum.BOND_DRAWED.getValue(), RateDraftBizStatusEnum.BOND_PARTPAYMENT.getValue());
                break;
        }
        if (!EmptyUtil.isEmpty(comboItemValues)) {
            TmcViewInputHelper.resetComboItems(comboItemValues, "bizstaus", this.getView());
            /* 新增时赋初始值 */
            if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
                // The default is written only in ADDNEW status, so opening an existing record
                // never overwrites its stored status.
                this.getModel().setValue("bizstaus", comboItemValues.get(0));
            }
        }
    }

    /**
     * 计息终期变动时自动计算期份
     */
    private void endDateChgEvt() {
        // Uses interestdate, not startdate, as the base. With both dates present, term becomes the
        // year-month-day difference from DateUtils.getDiff_ymd; if either is missing, term is
        // cleared. The write goes through setValWithoutPropChgEvt rather than setValue.
        Date startDate = (Date) this.getModel().getValue("interestdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        if (startDate != null && endDate != null) {
            /* 自动计算期份 */
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", DateUtils.getDiff_ymd(startDate, endDate));
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", null);
        }
    }

    /**
     * 期份或计息日更改则计算计息终期
     */
    private void termChgEvt() {
        // A term that fails TermHelper's format check clears enddate. A valid term with an
        // interest date gives enddate from TermHelper.getDateByBaseDate4ymd. If the term is empty
        // or interestdate is unset, enddate keeps its current value.
        String term = (String) this.getModel().getValue("term");
        if (!TermHelper.isRightFormat(this.getModel(), this.getView(), term)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", null);
        } else {
            Date startDate = (Date) this.getModel().getValue("interestdate");
            if( !EmptyUtil.isEmpty(term) && startDate != null ) {
                Date endDate = TermHelper.getDateByBaseDate4ymd(term,startDate);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", endDate);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Reloads the form only after a save that reports success; a failed save or any other
        // operation leaves the view as it is.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ((args.getOperationResult() != null) && (args.getOperationResult().isSuccess())) {
            switch (operateKey) {
                case "save":
                    this.getView().invokeOperation("refresh");
                    break;
            }
        }
    }

    public void orgF7Evt(BeforeF7SelectEvent f7Evt) {
        ListShowParameter showParameter = (ListShowParameter) f7Evt.getFormShowParameter();
        //新增过滤条件前需要删除已有的组织过滤条件
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // Existing id filters are removed first, so reopening the lookup never stacks an older org
        // restriction onto the new one.
        qFilters.removeIf(e -> "id".equals(e.getProperty()));
        //获取组织id
        String appId = this.getView().getFormShowParameter().getAppId();
        // The org list comes from TmcOrgDataHelper for the current user, the form's app id, this
        // entity's name and the fixed string given as the last argument. Only those ids are
        // offered.
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        //组织过滤
        qFilters.add(new QFilter("id", "in", comIdList));
    }

    /**
     * 利率类型变动时，更改必录样式：固定、协议、区间利率类型基准利率不必录，浮动利率类型基准利率必录
     */
    private void rateTypeChgEvt() {
        // Fixed, agreed and range types make referencerate optional, and float makes it required.
        // Any other value, including null, leaves the current required mark unchanged.
        String rateType = (String) this.getModel().getValue("ratetype");
        if (RateTypeEnum.FIXED.getValue().equals(rateType) || RateTypeEnum.AGREE.getValue().equals(rateType) || RateTypeEnum.RANGE.getValue().equals(rateType)) {
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"referencerate"});
        } else if (RateTypeEnum.FLOAT.getValue().equals(rateType)) {
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"referencerate"});
        }
    }
}
