/*
 * Runs a test form that loads an exchange-rate scenario passed in by the caller and lets the user
 * pick up to ten test currencies and a forex quote to see current and simulated rates. Setup runs
 * fillData, then column visibility and captions. Later edits reach propertyChanged, which sends
 * rate, quote and currency changes to handlers that rebuild either the flat simulateentry grid or,
 * for multi-section scenarios, the simulatesubentry rows under each sectionentry row. Each handler
 * first reloads the percent offsets from the same custom parameter into two shared lists. Current
 * rates come from the chosen quote for the pair test currency/local currency, and in percent form
 * each simulated column is rate × (1 + offset/100).
 */
package kd.tmc.mrm.formplugin.exscenariosimulation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeBasedataSetValueEvent;
import kd.bos.form.field.events.BeforeBasedataSetValueListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.ExScenarioMethodEnum;
import kd.tmc.mrm.common.enums.ExSectionTypeEnum;
import kd.tmc.mrm.common.enums.ExSimulateFormEnum;

/**
 * Listens for the F7 picker opening on the currency and test-currency fields, row clicks on the
 * section grid, and value setting on test currency and forex quote; all hooks are attached in
 * registerListener.
 */
public class ExScenarioSimulationTestEdit extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener, BeforeBasedataSetValueListener {

    /**
     * Field keys shared by the property-change dispatch, the listeners and model writes; EXRATE
     * and SUBEXRATE hold the current rate of a flat row and of a sub-row.
     */
    public static final String FOREXPRICE = "forexprice";
    public static final String TESTCURRENCY = "testcurrency";
    public static final String EXRATE = "exrate";
    public static final String SUBEXRATE = "subexrate";
    /**
     * Percent offsets for the flat grid, five per scenario row in row order, filled only when the
     * method is not define. Handlers read only indices below simulatenum, so only the first row's
     * offsets are used: with two rows, entries 0–4 come from row one and 5–9 are never read.
     */
    private final List<BigDecimal> simulateExRateList = new ArrayList<>(5);
    /**
     * Percent offset lists for the nested grid, one per section, looked up by section index. The
     * lists stay empty for the "define" method, like the flat list.
     */
    private final List<List<BigDecimal>> subSimulateExRateList = new ArrayList<>(10);

    /**
     * Marker stored in the page cache under the request's trace id by onTestCurrChange; a later
     * call in the same request that finds it returns at once. The field is not final.
     */
    public static String SKIP_SCENARIO_PROPERTY_CHANGED_EVENT = "skip_scenario_property_changed_event";

    /**
     * Order matters: fillData must set simulatenum and sectiontype before setSimulateColumn reads
     * them, and section rows must exist before the sub-entry caption for row 0 can read its
     * description.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        fillData();
        setSimulateColumn();
        setSimulateSubEntryLabel(0);
        setSimulateEntryLabel();
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        selectSectionFirstRow();
    }

    @Override
    public void registerListener(EventObject event) {
        BasedataEdit currency = this.getView().getControl("currency");
        currency.addBeforeF7SelectListener(this);
        BasedataEdit testCurrency = this.getView().getControl(TESTCURRENCY);
        testCurrency.addBeforeF7SelectListener(this);
        testCurrency.addBeforeBasedataSetValueListener(this);
        testCurrency.setBatchFirePropChanged(false);
        EntryGrid sectionentry = this.getView().getControl("sectionentry");
        sectionentry.addRowClickListener(this);
        BasedataEdit forexquote = this.getView().getControl(FOREXPRICE);
        Optional.ofNullable(forexquote).ifPresent(control -> control.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
        Optional.ofNullable(forexquote).ifPresent(control -> control.addBeforeBasedataSetValueListener(this));
    }

    private void selectSectionFirstRow() {
        int entryRowCount = this.getModel().getEntryRowCount("sectionentry");
        if (entryRowCount > 0) {
            EntryGrid sectionentry = this.getControl("sectionentry");
            sectionentry.selectRows(0);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        int index = evt.getRow();
        if (index >= 0 && StringUtils.equals("sectionentry", entryGrid.getKey())) {
            setSimulateSubEntryLabel(index);
        }
    }

    /**
     * Replaces the default detail view of the forex quote field: the event is cancelled and the
     * md_forexquote bill with the same primary key opens read-only in a new main tab. Other fields
     * keep the default behaviour.
     */
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        if (FOREXPRICE.equals(key)) {
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_forexquote");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     * Sets the sub-entry caption from the section description of the given row; a negative index
     * or a missing row leaves the caption as it was.
     */
    private void setSimulateSubEntryLabel(int index) {
        if (index >= 0) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("sectionentry", index);
            if (entryRowEntity != null) {
                String sectiondesc = entryRowEntity.getString("sectiondesc");
                Label simulatesubentrylabel = this.getControl("simulatesubentrylabel");
                simulatesubentrylabel.setText(String.format(
                        ResManager.loadKDString("区间段%s汇率模拟测试：", "ExScenarioSimulationTestEdit_1", "tmc-mrm-formplugin"),
                        sectiondesc));
            }
        }
    }

    private void setSimulateEntryLabel() {
        Label simulateEntrylabel = this.getControl("simulateentrylabel");
        simulateEntrylabel.setText(ResManager.loadKDString("汇率模拟测试：", "ExScenarioSimulationTestEdit_2", "tmc-mrm-formplugin"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        switch (property) {
            case TESTCURRENCY:
                showParameter.setMultiSelect(true);
                String sectionType = (String) this.getModel().getValue("sectiontype");
                // In multi-section mode the check and the filter apply only while a section row is
                // selected; with no selected row the picker opens with no filter.
                if (ExSectionTypeEnum.isMutilSection(sectionType)) {
                    DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                    EntryGrid sectionEntryGrid = this.getControl("sectionentry");
                    int[] selectRows = sectionEntryGrid.getSelectRows();
                    if (selectRows != null && selectRows.length > 0) {
                        List<Long> currIds = new ArrayList<>(1);
                        if (currency == null) {
                            if (org != null) {
                                this.getView().showTipNotification(String.format(
                                        ResManager.loadKDString("“%s”分析主体无法找到对应的本位币，请先维护本位币。",
                                                "ExScenarioSimulationEdit_11", "tmc-mrm-formplugin"),
                                        org.getString("name")));
                                // Cancelling keeps the picker from opening; the early return skips
                                // adding the filter.
                                evt.setCancel(true);
                            } else {
                                this.getView().showTipNotification(ResManager.loadKDString("分析主体不能为空，请维护分析主体。",
                                        "ExScenarioSimulationEdit_12", "tmc-mrm-formplugin"));
                                evt.setCancel(true);
                            }
                            return;
                        }
                        currIds.add(currency.getLong("id"));
                        showParameter.getListFilterParameter().getQFilters()
                                .add(new QFilter("id", "not in", currIds));
                    }

                } else {
                    DynamicObject curr = (DynamicObject) this.getModel().getValue("currency");
                    List<Long> currIdList = new ArrayList<>(1);
                    if (curr == null) {
                        if (org != null) {
                            this.getView().showTipNotification(String.format(
                                    ResManager.loadKDString("“%s”分析主体无法找到对应的本位币，请先维护本位币。",
                                            "ExScenarioSimulationEdit_11", "tmc-mrm-formplugin"),
                                    org.getString("name")));
                            evt.setCancel(true);
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("分析主体不能为空，请维护分析主体。",
                                    "ExScenarioSimulationEdit_12", "tmc-mrm-formplugin"));
                            evt.setCancel(true);
                        }
                        return;
                    }
                    currIdList.add(curr.getLong("id"));
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", currIdList));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Builds a map from currency id to its current rate against the local currency, looking up
     * each pair as test currency number/local currency number in the selected quote. Every
     * currency gets an entry, ZERO when no quote is chosen or the pair has no quote; the map stays
     * empty when the list is empty or no local currency is set. Missing pairs are gathered and
     * shown in one tip.
     */
    private Map<Long, BigDecimal> getForexPriceExRate(List<DynamicObject> currencyList) {
        Map<Long, BigDecimal> map = new HashMap<>(currencyList.size() * 2);
        if (!EmptyUtil.isEmpty(currencyList)) {
            DynamicObject forexPrice = (DynamicObject) this.getModel().getValue("forexprice");
            DynamicObject localCurrency = (DynamicObject) this.getModel().getValue("currency");
            // Keeps missing pairs in first-seen order without repeats for the tip text.
            LinkedHashSet<String> tipPairs = new LinkedHashSet<>(16);
            if (localCurrency != null) {
                String currencyNumber = localCurrency.getString("number");
                for (DynamicObject currency : currencyList) {
                    BigDecimal exRate = BigDecimal.ZERO;
                    if (forexPrice != null) {
                        String simulateCurrencyNumber = currency.getString("number");
                        String pair = simulateCurrencyNumber + "/" + currencyNumber;
                        // The lookup does not throw; a null result means the quote has no setting
                        // for this pair. When the quote is stored the other way round, the rate is
                        // the reciprocal of its sell price at 19 decimals, half-up: a sell price
                        // of 0.5 gives 2.0000000000000000000.
                        ForexQuoteInfo fQuoteInfo = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow((Long) forexPrice.getPkValue(), pair, null, null);
                        if (fQuoteInfo == null) {
                            tipPairs.add(pair);
                        } else {
                            // 判断正向反向报价
                            // 1正向（默认）
                            if (pair.equals(fQuoteInfo.getFxquote())) {
                                // Quote stored in the same direction as the pair: the buy price is
                                // used as it is.
                                exRate = fQuoteInfo.getBuyPrice();
                            } else {
                                // 2反向
                                exRate = BigDecimal.ONE.divide(fQuoteInfo.getSellPrice(), 19, RoundingMode.HALF_UP);
                            }
                        }
                    }
                    // Keyed by id, so a currency listed twice keeps the rate of its last
                    // occurrence.
                    map.put(currency.getLong("id"), exRate);
                }
                // The tip appears only when a quote is chosen and at least one pair was missing;
                // pairs are joined with the separator "、" and followed by the quote number.
                if (forexPrice != null) {
                    if (!EmptyUtil.isEmpty(tipPairs)) {
                        this.getView().showTipNotification(String.format(
                                ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请设置报价方式来获取当前汇率。", "ExScenarioSimulationTestEdit_0", "tmc-mrm-formplugin"),
                                String.join("、", tipPairs),
                                forexPrice.getString("number")));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Unwraps each entry of the multi-value test currency field to its fbasedataid base data
     * object, keeping the order; a currency's position here becomes its row or sub-row index.
     */
    private List<DynamicObject> toCurrencyList(DynamicObjectCollection testCurrList) {
        List<DynamicObject> currencyList = new ArrayList<>(testCurrList.size());
        for (DynamicObject testCurr : testCurrList) {
            currencyList.add(testCurr.getDynamicObject("fbasedataid"));
        }
        return currencyList;
    }

    /**
     * Loads the scenario passed in the custom parameter scenarioSimulationData into this form:
     * header fields first, then either section rows with their sub-rows or flat rows. Offsets are
     * collected into the two lists along the way, the same way initSimulateExrateList does.
     * Without the parameter the form stays empty and both lists stay cleared.
     */
    private void fillData() {
        // 当前模拟汇率列表
        simulateExRateList.clear();
        subSimulateExRateList.clear();
        // The scenario arrives as a JSON string in the show parameter of this form.
        String data = (String) this.getView().getFormShowParameter().getCustomParam("scenarioSimulationData");
        if (!EmptyUtil.isEmpty(data)) {
            DynamicObject scenarioSimulationData = toDynamicObjectByJsonStr(data);
            if (scenarioSimulationData != null) {
                String sectionType;
                String scenarioMethod = (String) scenarioSimulationData.get("scenariomethod");
                sectionType = (String) scenarioSimulationData.get("sectiontype");
                String simulateForm = (String) scenarioSimulationData.get("simulateform");
                // Unboxing: simulatenum must be present in the scenario, or this cast throws.
                int simulatenum = (Integer) scenarioSimulationData.get("simulatenum");
                DynamicObject currency = (DynamicObject) scenarioSimulationData.get("currency");
                DynamicObject org = (DynamicObject) scenarioSimulationData.get("org");
                boolean isValueSimulateFormEnum = ExSimulateFormEnum.isValue(simulateForm);
                this.getModel().setValue("scenariomethod", scenarioMethod);
                this.getModel().setValue("sectiontype", sectionType);
                this.getModel().setValue("simulateform", simulateForm);
                this.getModel().setValue("simulatenum", simulatenum);
                this.getModel().setValue("currency", currency);
                this.getModel().setValue("org", org);
                // Multi-section: each section row gets its fields and a copy of its sub-rows, and
                // one offset list is added per section in section order, even when it stays empty.
                if (ExSectionTypeEnum.isMutilSection(sectionType)) {
                    DynamicObjectCollection sectionEntryList = scenarioSimulationData.getDynamicObjectCollection("sectionentry");
                    for (int i = 0; i < sectionEntryList.size(); i++) {
                        DynamicObject sectionEntry = sectionEntryList.get(i);
                        // getEntryRowEntity below uses i rather than newEntryRow, so the two must
                        // match, as they do when the section grid starts empty.
                        int newEntryRow = this.getModel().createNewEntryRow("sectionentry");
                        this.getModel().setValue("sectiondesc", sectionEntry.get("sectiondesc"), newEntryRow);
                        this.getModel().setValue("left", sectionEntry.get("left"), newEntryRow);
                        this.getModel().setValue("unit", sectionEntry.get("unit"), newEntryRow);
                        this.getModel().setValue("iscontains", sectionEntry.get("iscontains"), newEntryRow);
                        boolean define = ExScenarioMethodEnum.isDefine(scenarioMethod);
                        List<BigDecimal> list = new ArrayList<>(5);
                        DynamicObjectCollection simulatesubentryList = sectionEntry.getDynamicObjectCollection("simulatesubentry");
                        DynamicObject newSectionEntry = this.getModel().getEntryRowEntity("sectionentry", i);
                        DynamicObjectCollection newSimulatesubentryList = newSectionEntry.getDynamicObjectCollection("simulatesubentry");
                        for (int j = 0; j < simulatesubentryList.size(); j++) {
                            DynamicObject dynamicObject = simulatesubentryList.get(j);
                            // addNew appends a blank sub-row to this section's collection;
                            // setValue then addresses it as sub-row j of section i.
                            newSimulatesubentryList.addNew();
                            this.getModel().setValue("subsimulatecurrency", dynamicObject.get("subsimulatecurrency"), j, i);
                            // Five offset columns are always read, whatever simulatenum is, so
                            // each sub-row adds five entries to its section's list.
                            for (int z = 0; z < 5; z++) {
                                BigDecimal subSimulateExRate = (BigDecimal) dynamicObject.get("subsimulateexrate" + (z + 1));
                                if (!define) {
                                    list.add(subSimulateExRate);
                                }
                                // Only in value form are the scenario's numbers copied into the
                                // visible simulated columns; in every form they go to the matching
                                // _ori column, which the define method later reads as its
                                // percents.
                                if (isValueSimulateFormEnum) {
                                    this.getModel().setValue("subsimulateexrate" + (z + 1), subSimulateExRate, j, i);
                                }
                                this.getModel().setValue("subsimulateexrate" + (z + 1) + "_ori", subSimulateExRate, j, i);
                            }
                        }
                        subSimulateExRateList.add(list);
                    }

                } else {
                    // Flat scenario: one grid row per scenario row, with the same value/_ori split
                    // as the section branch.
                    DynamicObjectCollection simulateentryList = scenarioSimulationData.getDynamicObjectCollection("simulateentry");
                    boolean define = ExScenarioMethodEnum.isDefine(scenarioMethod);
                    for (DynamicObject dynamicObject : simulateentryList) {
                        int newEntryRow = this.getModel().createNewEntryRow("simulateentry");
                        // The row's currency is taken straight from the scenario row.
                        this.getModel().setValue("simulatecurrency", dynamicObject.get("simulatecurrency"), newEntryRow);
                        for (int i = 0; i < 5; i++) {
                            BigDecimal simulateexrate = dynamicObject.getBigDecimal("simulateexrate" + (i + 1));
                            if (!define) {
                                simulateExRateList.add(simulateexrate);
                            }
                            if (isValueSimulateFormEnum) {
                                this.getModel().setValue("simulateexrate" + (i + 1), simulateexrate, newEntryRow);
                            }
                            this.getModel().setValue("simulateexrate" + (i + 1) + "_ori", simulateexrate, newEntryRow);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds both offset lists from the custom parameter without touching the model, collecting
     * exactly as fillData does. Every handler calls it first, so offsets always come from the
     * scenario passed in, not from values edited on this form.
     */
    private void initSimulateExrateList() {
        simulateExRateList.clear();
        subSimulateExRateList.clear();
        String data = (String) this.getView().getFormShowParameter().getCustomParam("scenarioSimulationData");
        if (!EmptyUtil.isEmpty(data)) {
            DynamicObject scenarioSimulationData = toDynamicObjectByJsonStr(data);
            if (scenarioSimulationData != null) {
                String sectionType;
                String scenarioMethod = (String) scenarioSimulationData.get("scenariomethod");
                sectionType = (String) scenarioSimulationData.get("sectiontype");
                // One list per scenario section, in scenario order, which the handlers index by
                // the model's section row.
                if (ExSectionTypeEnum.isMutilSection(sectionType)) {
                    DynamicObjectCollection sectionEntryList = scenarioSimulationData.getDynamicObjectCollection("sectionentry");
                    for (int i = 0; i < sectionEntryList.size(); i++) {
                        DynamicObject sectionEntry = sectionEntryList.get(i);
                        boolean define = ExScenarioMethodEnum.isDefine(scenarioMethod);
                        List<BigDecimal> list = new ArrayList<>(5);
                        DynamicObjectCollection simulatesubentryList = sectionEntry.getDynamicObjectCollection("simulatesubentry");
                        for (int j = 0; j < simulatesubentryList.size(); j++) {
                            DynamicObject dynamicObject = simulatesubentryList.get(j);
                            for (int z = 0; z < 5; z++) {
                                BigDecimal subSimulateExRate = (BigDecimal) dynamicObject.get("subsimulateexrate" + (z + 1));
                                if (!define) {
                                    list.add(subSimulateExRate);
                                }
                            }
                        }
                        subSimulateExRateList.add(list);
                    }

                } else {
                    DynamicObjectCollection simulateentryList = scenarioSimulationData.getDynamicObjectCollection("simulateentry");
                    boolean define = ExScenarioMethodEnum.isDefine(scenarioMethod);
                    for (DynamicObject dynamicObject : simulateentryList) {
                        for (int i = 0; i < 5; i++) {
                            BigDecimal simulateexrate = dynamicObject.getBigDecimal("simulateexrate" + (i + 1));
                            if (!define) {
                                simulateExRateList.add(simulateexrate);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String propertyName = event.getProperty().getName();
        ChangeData[] changeData = event.getChangeSet();
        switch (propertyName) {
            // 汇率
            case EXRATE:
                this.onExrateChange((BigDecimal) changeData[0].getNewValue());
                break;
            case SUBEXRATE:
                this.onSubExrateChange((BigDecimal) changeData[0].getNewValue());
                break;
            case FOREXPRICE:
                this.onForexPriceChange((DynamicObject) changeData[0].getNewValue());
                break;
            case TESTCURRENCY:
                this.onTestCurrChange((DynamicObjectCollection) changeData[0].getNewValue(), (DynamicObjectCollection) changeData[0].getOldValue());
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds rows so there is one per picked test currency, each with its current rate and, in
     * percent form, its simulated columns. An empty pick clears the rows; more than ten puts the
     * old pick back and shows a tip.
     */
    private void onTestCurrChange(DynamicObjectCollection testCurrencyList, DynamicObjectCollection oldTestCurrencyList) {
        // The cache entry keyed by the trace id lets the rebuild run once per request: the first
        // call stores the marker, and any later call in the same request sees it and returns.
        String traceId = RequestContext.get().getTraceId();
        Object cacheObj = this.getView().getPageCache().get(traceId);
        if (SKIP_SCENARIO_PROPERTY_CHANGED_EVENT.equals(cacheObj)) {
            return;
        }else {
            this.getView().getPageCache().put(traceId, SKIP_SCENARIO_PROPERTY_CHANGED_EVENT);
        }
        // Offsets are reloaded from the custom parameter before rows are built, so the lists match
        // the scenario passed in.
        initSimulateExrateList();
        String scenarioMethod = (String) this.getModel().getValue("scenariomethod");
        String sectionType = (String) this.getModel().getValue("sectiontype");
        String simulateForm = (String) this.getModel().getValue("simulateform");
        boolean define = ExScenarioMethodEnum.isDefine(scenarioMethod);
        boolean percent = ExSimulateFormEnum.isPercent(simulateForm);
        if (ExSectionTypeEnum.isMutilSection(sectionType)) {
            if (testCurrencyList.size() == 0) {
                DynamicObjectCollection sectionEntryList = this.getModel().getEntryEntity("sectionentry");
                IDataModel model = this.getModel();
                // Sub-row deletion acts on the current section row, so each section is made
                // current before its sub-rows are cleared.
                for (int i = 0; i < sectionEntryList.size(); i++) {
                    model.setEntryCurrentRowIndex("sectionentry", i);
                    model.deleteEntryData("simulatesubentry");
                }
                // Refreshes the sub-entry grid on the page after the deletes.
                this.getView().updateView("simulatesubentry");
                return;
            } else if (testCurrencyList.size() > 10) {
                // Restores the previous collection without firing propertyChanged, so the handler
                // does not run again on the restored value.
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), TESTCURRENCY, oldTestCurrencyList);
                this.getView().showTipNotification(ResManager.loadKDString("最多可自定义10个币种进行汇率模拟。", "ExScenarioSimulationEdit_13", "tmc-mrm-formplugin"));
                return;
            }
            List<DynamicObject> currencyList = toCurrencyList(testCurrencyList);
            Map<Long, BigDecimal> exRateMap = getForexPriceExRate(currencyList);
            DynamicObjectCollection sectionEntryList = this.getModel().getEntryEntity("sectionentry");
            // Between beginInit and endInit the writes fire no property change, so setting
            // SUBEXRATE here does not also start onSubExrateChange on the selected row.
            getModel().beginInit();
            for (int i = 0; i < sectionEntryList.size(); i++) {
                // Needs one offset list per section row; the lists come from the custom parameter,
                // so the model may not have more sections than the scenario or get throws.
                List<BigDecimal> list = subSimulateExRateList.get(i);
                DynamicObject sectionEntry = sectionEntryList.get(i);
                DynamicObjectCollection dynamicObjectCollection = sectionEntry.getDynamicObjectCollection("simulatesubentry");
                // Every section gets the same currencies in the same order: existing sub-rows are
                // dropped and rebuilt, one per picked currency.
                dynamicObjectCollection.clear();
                for (int j = 0; j < currencyList.size(); j++) {
                    DynamicObject testCurr = currencyList.get(j);
                    dynamicObjectCollection.add(j, (DynamicObject) dynamicObjectCollection.getDynamicObjectType().createInstance());
                    this.getModel().setValue("subsimulatecurrency", testCurr.getPkValue(), j, i);

                    int simulatenum = (Integer) this.getModel().getValue("simulatenum");
                    // Example in percent form, non-define: rate 7.2 and offset 5.00 give 7.2 × (1
                    // + 0.05) = 7.560. The offset is divided by 100 keeping the offset's own
                    // scale, rounding half-up. In define form a missing percent counts as zero.
                    BigDecimal exrate = exRateMap.get(testCurr.getLong("id"));
                    this.getModel().setValue(SUBEXRATE, exrate, j, i);
                    // Outside percent form the simulated columns stay blank on the new sub-rows.
                    if (percent) {
                        for (int z = 0; z < simulatenum; z++) {
                            if (!define) {
                                this.getModel().setValue("subsimulateexrate" + (z + 1), exrate.multiply(BigDecimal.ONE.add(list.get(z).divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP))), j, i);
                            } else {
                                BigDecimal subSimulateexRate = (BigDecimal) this.getModel().getValue("subsimulateexrate" + (z + 1) + "_ori", j, i);
                                if (subSimulateexRate == null) {
                                    subSimulateexRate = BigDecimal.ZERO;
                                }
                                this.getModel().setValue("subsimulateexrate" + (z + 1),
                                        exrate.multiply(BigDecimal.ONE.add(subSimulateexRate.divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP)))
                                        , j, i);
                            }
                        }
                    }
                }
            }

            // Closes the silent block; the explicit updateView then shows the rebuilt sub-rows.
            getModel().endInit();

            this.getView().updateView("simulatesubentry");
        } else {
            if (testCurrencyList.size() == 0) {
                this.getModel().deleteEntryData("simulateentry");
                return;
            } else if (testCurrencyList.size() > 10) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), TESTCURRENCY, oldTestCurrencyList);
                this.getView().showTipNotification(ResManager.loadKDString("最多可自定义10个币种进行汇率模拟。", "ExScenarioSimulationEdit_13", "tmc-mrm-formplugin"));
                return;
            }
            List<DynamicObject> currencyList = toCurrencyList(testCurrencyList);
            Map<Long, BigDecimal> exRateMap = getForexPriceExRate(currencyList);
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("simulateentry");
            // Rows are deleted and the collection cleared before rebuilding, so row g of the new
            // grid holds currency g of the pick.
            this.getModel().deleteEntryData("simulateentry");
            dynamicObjectCollection.clear();
            getModel().beginInit();
            for (int g = 0; g < currencyList.size(); g++) {
                DynamicObject testCurr = currencyList.get(g);
                DynamicObject instance = (DynamicObject) dynamicObjectCollection.getDynamicObjectType().createInstance();
                // Each row is inserted at index g from a fresh instance of the grid's row type.
                this.getModel().createNewEntryRow("simulateentry", g, instance);
                this.getModel().setValue("simulatecurrency", testCurr.getPkValue(), g);
                int simulatenum = (Integer) this.getModel().getValue("simulatenum");
                BigDecimal exrate = exRateMap.get(testCurr.getLong("id"));
                // Written inside the silent block, so onExrateChange does not also run for the
                // selected row.
                this.getModel().setValue(EXRATE, exrate, g);
                if (percent) {
                    for (int i = 0; i < simulatenum; i++) {
                        if (!define) {
                            this.getModel().setValue("simulateexrate" + (i + 1), exrate.multiply(BigDecimal.ONE.add(simulateExRateList.get(i).divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP))), g);
                        } else {
                            BigDecimal simulateexRate = (BigDecimal) this.getModel().getValue("simulateexrate" + (i + 1) + "_ori", g);
                            if (simulateexRate == null) {
                                simulateexRate = BigDecimal.ZERO;
                            }
                            this.getModel().setValue("simulateexrate" + (i + 1),
                                    exrate.multiply(BigDecimal.ONE.add(simulateexRate.divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP))), g);
                        }
                    }
                }
            }
            getModel().endInit();
            this.getView().updateView("simulateentry");
        }
    }

    /**
     * Recomputes current and simulated rates for the existing rows when the quote changes, without
     * adding or removing rows. Clearing the quote zeroes the rates instead.
     */
    private void onForexPriceChange(DynamicObject newForexPrice) {
        initSimulateExrateList();
        String sectionType = (String) this.getModel().getValue("sectiontype");
        String scenarioMethod = (String) this.getModel().getValue("scenariomethod");
        String simulateForm = (String) this.getModel().getValue("simulateform");
        int simulatenum = (Integer) this.getModel().getValue("simulatenum");
        boolean define = ExScenarioMethodEnum.isDefine(scenarioMethod);
        boolean percent = ExSimulateFormEnum.isPercent(simulateForm);
        DynamicObjectCollection testCurrency = (DynamicObjectCollection) this.getModel().getValue("testcurrency");
        // With a non-define method and no test currencies there are no rows to update, so the
        // change is ignored.
        if (define || !EmptyUtil.isEmpty(testCurrency)) {
            // No rate written below may fire onExrateChange, which would write into the selected row.
            getModel().beginInit();
            if (newForexPrice != null) {
                if (ExSectionTypeEnum.isMutilSection(sectionType)) {
                    DynamicObjectCollection sectionEntryList = this.getModel().getEntryEntity("sectionentry");
                    Map<Long, BigDecimal> forexPriceExRate = new HashMap<>(16);
                    // Outside define, rates are looked up once for the picked test currencies and
                    // serve every section.
                    if (!ExScenarioMethodEnum.isDefine(scenarioMethod)) {
                        List<DynamicObject> testCurrencyList = testCurrency.stream().map(item -> item.getDynamicObject("fbasedataid")).collect(Collectors.toList());
                        forexPriceExRate = getForexPriceExRate(testCurrencyList);
                    }
                    for (int i = 0; i < sectionEntryList.size(); i++) {
                        List<BigDecimal> list = subSimulateExRateList.get(i);
                        DynamicObject sectionEntry = sectionEntryList.get(i);
                        DynamicObjectCollection simulateSubEntryList = sectionEntry.getDynamicObjectCollection("simulatesubentry");
                        // In define, rates are looked up from the first section's sub-row
                        // currencies, and that map serves every later section as well.
                        if (i == 0 && ExScenarioMethodEnum.isDefine(scenarioMethod)) {
                            List<DynamicObject> subsimulatecurrency = simulateSubEntryList.stream().map(item -> item.getDynamicObject("subsimulatecurrency")).collect(Collectors.toList());
                            forexPriceExRate = getForexPriceExRate(subsimulatecurrency);
                        }
                        for (int j = 0; j < simulateSubEntryList.size(); j++) {
                            DynamicObject simulateSubEntry = simulateSubEntryList.get(j);
                            DynamicObject subSimulateCurrency = simulateSubEntry.getDynamicObject("subsimulatecurrency");
                            // Each sub-row must carry a currency; its rate is fetched from the map
                            // by id.
                            BigDecimal exrate = forexPriceExRate.get(subSimulateCurrency.getLong("id"));
                            this.getModel().setValue(SUBEXRATE, exrate, j, i);

                            if (percent) {
                                for (int z = 0; z < simulatenum; z++) {
                                    if (!define) {
                                        this.getModel().setValue("subsimulateexrate" + (z + 1), exrate.multiply(BigDecimal.ONE.add(list.get(z).divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP))), j, i);
                                    } else {
                                        BigDecimal subSimulateexRate = (BigDecimal) this.getModel().getValue("subsimulateexrate" + (z + 1) + "_ori", j, i);
                                        if (subSimulateexRate == null) {
                                            subSimulateexRate = BigDecimal.ZERO;
                                        }
                                        this.getModel().setValue("subsimulateexrate" + (z + 1), exrate.multiply(BigDecimal.ONE.add(subSimulateexRate.divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP))), j, i);
                                    }
                                }
                            }
                        }
                        // Refreshes the sub-entry grid after each section's rows are written.
                        this.getView().updateView("simulatesubentry");
                    }


                } else {
                    // The flat grid repeats the lookup of getForexPriceExRate inline, but from the
                    // currencies on the rows themselves; rows with no currency are skipped and
                    // keep their values. Without a local currency nothing is written.
                    DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                    LinkedHashSet<String> tipPairs = new LinkedHashSet<>(16);
                    if (currency != null) {
                        String currencyNumber = currency.getString("number");
                        DynamicObjectCollection simulateentryList = this.getModel().getEntryEntity("simulateentry");
                        for (int i = 0; i < simulateentryList.size(); i++) {
                            DynamicObject simulateentry = simulateentryList.get(i);
                            DynamicObject simulateCurrency = simulateentry.getDynamicObject("simulatecurrency");
                            if (simulateCurrency != null) {
                                String simulateCurrencyNumber = simulateCurrency.getString("number");
                                String pair = simulateCurrencyNumber + "/" + currencyNumber;
                                // Forward quotes use the buy price and reverse ones the reciprocal
                                // of the sell price; a missing pair is noted for the tip and gets
                                // ZERO.
                                ForexQuoteInfo fQuoteInfo = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow((Long) newForexPrice.getPkValue(), pair, null, null);
                                BigDecimal exRate = BigDecimal.ZERO;
                                if (fQuoteInfo == null) {
                                    tipPairs.add(pair);
                                } else {
                                    // 判断正向反向报价
                                    // 1正向（默认）
                                    if (pair.equals(fQuoteInfo.getFxquote())) {
                                        exRate = fQuoteInfo.getBuyPrice();
                                    } else {
                                        // 2反向
                                        exRate = BigDecimal.ONE.divide(fQuoteInfo.getSellPrice(), 19, RoundingMode.HALF_UP);
                                    }
                                }
                                this.getModel().setValue(EXRATE, exRate, i);
                                if (percent) {
                                    for (int j = 0; j < simulatenum; j++) {
                                        if (!define) {
                                            // Example: offsets −2.00 and 3.00 with simulatenum 2
                                            // and rate 6.5 give 6.5 × 0.98 = 6.370 and 6.5 × 1.03
                                            // = 6.695.
                                            this.getModel().setValue("simulateexrate" + (j + 1), exRate.multiply(BigDecimal.ONE.add(simulateExRateList.get(j).divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP))), i);
                                        } else {
                                            BigDecimal simulateexRate = (BigDecimal) this.getModel().getValue("simulateexrate" + (j + 1) + "_ori", i);
                                            if (simulateexRate == null) {
                                                simulateexRate = BigDecimal.ZERO;
                                            }
                                            this.getModel().setValue("simulateexrate" + (j + 1),
                                                    exRate.multiply(BigDecimal.ONE.add(simulateexRate.divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP))), i);
                                        }
                                    }
                                }
                            }
                        }
                        if (!EmptyUtil.isEmpty(tipPairs)) {
                            this.getView().showTipNotification(String.format(
                                    ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请设置报价方式来获取当前汇率。", "ExScenarioSimulationTestEdit_0", "tmc-mrm-formplugin"),
                                    String.join("、", tipPairs),
                                    newForexPrice.getString("number")));
                        }

                    }
                }

            } else {
                // No quote: rates on the existing rows are zeroed inside the same silent block.
                clearSimulateExrate();
            }
            getModel().endInit();
        }
    }

    /**
     * Zeroes the current rate on every row and, in percent form, the first simulatenum simulated
     * columns; in other forms the simulated columns keep their values.
     */
    private void clearSimulateExrate() {
        String sectionType = (String) this.getModel().getValue("sectiontype");
        int simulatenum = (Integer) this.getModel().getValue("simulatenum");
        String simulateform = (String) this.getModel().getValue("simulateform");
        boolean percent = ExSimulateFormEnum.isPercent(simulateform);
        if (ExSectionTypeEnum.isMutilSection(sectionType)) {
            DynamicObjectCollection sectionEntryList = this.getModel().getEntryEntity("sectionentry");
            for (int i = 0; i < sectionEntryList.size(); i++) {
                DynamicObject sectionEntry = sectionEntryList.get(i);
                DynamicObjectCollection simulateSubEntryList = sectionEntry.getDynamicObjectCollection("simulatesubentry");
                for (int j = 0; j < simulateSubEntryList.size(); j++) {
                    this.getModel().setValue(SUBEXRATE, BigDecimal.ZERO, j, i);
                    if (percent) {
                        for (int z = 0; z < simulatenum; z++) {
                            this.getModel().setValue("subsimulateexrate" + (z + 1), BigDecimal.ZERO, j, i);
                        }
                    }
                }
                // Refreshes the sub-entry grid once per section.
                this.getView().updateView("simulatesubentry");
            }
        } else {
            DynamicObjectCollection simulateentryList = this.getModel().getEntryEntity("simulateentry");
            for (int i = 0; i < simulateentryList.size(); i++) {
                this.getModel().setValue(EXRATE, BigDecimal.ZERO, i);
                if (percent) {
                    for (int j = 0; j < simulatenum; j++) {
                        this.getModel().setValue("simulateexrate" + (j + 1), BigDecimal.ZERO, i);
                    }
                }
            }
        }
    }

    /**
     * Recomputes the simulated columns of one sub-row after its current rate is edited, in percent
     * form only. The target is the first selected sub-row under the first selected section row;
     * with no selection nothing is written.
     */
    private void onSubExrateChange(BigDecimal exrate) {
        initSimulateExrateList();
        String scenarioMethod = (String) this.getModel().getValue("scenariomethod");
        String simulateForm = (String) this.getModel().getValue("simulateform");
        int simulatenum = (Integer) this.getModel().getValue("simulatenum");
        boolean define = ExScenarioMethodEnum.isDefine(scenarioMethod);
        boolean percent = ExSimulateFormEnum.isPercent(simulateForm);
        if (!percent){
            return;
        }
        EntryGrid sectionEntryGrid = this.getControl("sectionentry");
        int[] rows = sectionEntryGrid.getSelectRows();
        if (rows != null && rows.length > 0) {
            int parentRow = rows[0];
            // Offsets for that section; outside define only the first sub-row's entries are read,
            // at indices below simulatenum.
            List<BigDecimal> list = subSimulateExRateList.get(parentRow);
            EntryGrid subsimulateentry = this.getControl("simulatesubentry");
            int[] subSelectRows = subsimulateentry.getSelectRows();
            if (subSelectRows != null && subSelectRows.length > 0) {
                int subSelectRow = subSelectRows[0];
                for (int z = 0; z < simulatenum; z++) {
                    if (!define) {
                        this.getModel().setValue("subsimulateexrate" + (z + 1), exrate.multiply(BigDecimal.ONE.add(list.get(z).divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP))), subSelectRow, parentRow);
                    } else {
                        // In define, each column's percent comes from its own _ori value on the
                        // edited row; a missing one counts as zero, so that column equals the
                        // rate.
                        BigDecimal subSimulateexRate = (BigDecimal) this.getModel().getValue("subsimulateexrate" + (z + 1) + "_ori", subSelectRow, parentRow);
                        if (subSimulateexRate == null) {
                            subSimulateexRate = BigDecimal.ZERO;
                        }
                        this.getModel().setValue("subsimulateexrate" + (z + 1),
                                exrate.multiply(BigDecimal.ONE.add(subSimulateexRate.divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP))), subSelectRow,
                                parentRow);
                    }
                }
            }
        }

    }

    /**
     * Flat counterpart of onSubExrateChange: percent form only, applied to the first selected row
     * of simulateentry with the same offset rules.
     */
    private void onExrateChange(BigDecimal exrate) {
        initSimulateExrateList();
        String scenarioMethod = (String) this.getModel().getValue("scenariomethod");
        String simulateForm = (String) this.getModel().getValue("simulateform");
        int simulatenum = (Integer) this.getModel().getValue("simulatenum");
        boolean define = ExScenarioMethodEnum.isDefine(scenarioMethod);
        boolean percent = ExSimulateFormEnum.isPercent(simulateForm);
        if (!percent){
            return;
        }
        EntryGrid simulateentry = this.getControl("simulateentry");
        int[] selectRows = simulateentry.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            int row = selectRows[0];
            for (int i = 0; i < simulatenum; i++) {
                if (!define) {
                    // Outside define, offsets come from the flat list, so every row uses the first
                    // scenario row's offsets.
                    this.getModel().setValue("simulateexrate" + (i + 1), exrate.multiply(BigDecimal.ONE.add(simulateExRateList.get(i).divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP))), row);
                } else {
                    BigDecimal simulateexRate = (BigDecimal) this.getModel().getValue("simulateexrate" + (i + 1) + "_ori", row);
                    if (simulateexRate == null) {
                        simulateexRate = BigDecimal.ZERO;
                    }
                    this.getModel().setValue("simulateexrate" + (i + 1),
                            exrate.multiply(BigDecimal.ONE.add(simulateexRate.divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP))), row);
                }
            }
        }

    }

    /**
     * Reads the JSON against the metadata of mrm_ex_scenario_sim and returns the first object, or
     * null when nothing comes back; both callers check for null.
     */
    private DynamicObject toDynamicObjectByJsonStr(String json) {
        MainEntityType subMainType = EntityMetadataCache.getDataEntityType("mrm_ex_scenario_sim");
        Object[] deserialize = DynamicObjectSerializeUtil.deserialize(json, subMainType);
        if (deserialize.length > 0) {
            return (DynamicObject) deserialize[0];
        }
        return null;
    }

    /**
     * Shows the first simulatenum of the five simulated columns and hides the rest, in whichever
     * grid the section type uses: with simulatenum 3, columns 1–3 show and 4–5 hide.
     */
    private void setSimulateColumn() {
        int simulatenum = (Integer) this.getModel().getValue("simulatenum");
        String sectionset = (String) this.getModel().getValue("sectiontype");
        if (ExSectionTypeEnum.isMutilSection(sectionset)) {
            EntryGrid subSimulateEntry = this.getControl("simulatesubentry");
            for (int i = 0; i < simulatenum; i++) {
                subSimulateEntry.setColumnProperty("subsimulateexrate" + (i + 1), "visible", true);
            }
            for (int i = simulatenum; i < 5; i++) {
                subSimulateEntry.setColumnProperty("subsimulateexrate" + (i + 1), "visible", false);
            }
        } else {
            EntryGrid simulateentry = this.getControl("simulateentry");
            for (int i = 0; i < simulatenum; i++) {
                simulateentry.setColumnProperty("simulateexrate" + (i + 1), "visible", true);
            }
            for (int i = simulatenum; i < 5; i++) {
                simulateentry.setColumnProperty("simulateexrate" + (i + 1), "visible", false);
            }
        }
    }

    @Override
    public void beforeBasedataSetValue(BeforeBasedataSetValueEvent event) {
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        if (TESTCURRENCY.equals(key)) {
            ListSelectedRowCollection testCurrs = (ListSelectedRowCollection) event.getValue();
            // The cap blocks the pick here; onTestCurrChange checks it again once a value is in
            // the model.
            if (testCurrs.size() > 10) {
                this.getView().showTipNotification(ResManager.loadKDString("最多可自定义10个币种进行汇率模拟。", "ExScenarioSimulationEdit_13", "tmc-mrm-formplugin"));
                event.setCancel(true);
            }
        }
        if (FOREXPRICE.equals(key)) {
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (currency == null) {
                if (org != null) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("“%s”分析主体无法找到对应的本位币，请先维护本位币。",
                                    "ExScenarioSimulationEdit_11", "tmc-mrm-formplugin"),
                            org.getString("name")));
                    event.setCancel(true);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("分析主体不能为空，请维护分析主体。",
                            "ExScenarioSimulationEdit_12", "tmc-mrm-formplugin"));
                    event.setCancel(true);
                }
            }
        }
    }
}
