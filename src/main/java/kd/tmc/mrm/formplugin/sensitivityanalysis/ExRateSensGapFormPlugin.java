/*
 * Shows an exchange-rate gap analysis for one chosen foreign currency, inside a child form whose
 * inputs come from the parent view: forex quote, analysis object, subject system, section config,
 * base currency and amount unit. The currency picker excludes the parent's base currency. Binding
 * clears the grid and hides its amount, subject-name and total columns. Choosing a currency runs
 * ExRateGapAnalysisModel and, unless every amount is zero or null, shows the subject and total
 * columns and builds the report through generateReport. Export first selects every grid row.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;
import kd.tmc.mrm.formplugin.exrateopen.AbstractExRateGapAnalysisEdit;

/**
 *@Description 汇率敏感性分析-敞口分析形态插件
 */
public class ExRateSensGapFormPlugin extends AbstractExRateGapAnalysisEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This registration lets beforeF7Select filter the currency picker.
        BasedataEdit currency = (BasedataEdit) this.getControl("currency");
        currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setVisible();
    }

    //清空分录并隐藏金额列、科目名称列和合计列
    private void setVisible() {
        // Each call empties the grid and hides its columns. Subject name and total are shown again
        // only after a currency yields non-zero results.
        this.getModel().deleteEntryData("gapanalysisentity");
        // The loop fills the leading slots with amount1 upward, and the fixed slots 50 and 51 hold
        // the subject-name and total columns.
        String[] hiddenColumnKeys = new String[52];
        for (int i = 1; i <= MAX_AMT_ROW_COUNT; i++) {
            hiddenColumnKeys[i - 1] = "amount" + i;
        }
        hiddenColumnKeys[50] = "subjectname";
        hiddenColumnKeys[51] = "totalamt";
        getView().setVisible(false, hiddenColumnKeys);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "currency":
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");//外币
                // Expects a parent view whose subject system is set; the subject system is read
                // through the cache.
                if (currency != null) {
                    IFormView parentView = this.getView().getParentView();
                    DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) parentView.getModel().getValue("subjectsystem")).getPkValue(), "mrm_subject_system");//科目体系
                    ExRateGapAnalysisModel gapAnalysisModel = new ExRateGapAnalysisModel((DynamicObject) parentView.getModel().getValue("forexquote"),
                            (DynamicObject) parentView.getModel().getValue("currentanalysisobj"), subjectSystem,
                            (DynamicObject) parentView.getModel().getValue("sectioncfg"), (DynamicObject) parentView.getModel().getValue("basecurrency"));
                    // Runs the gap analysis for the chosen currency under this app. If every
                    // result amount is zero or null, the grid is reset and the columns are hidden
                    // instead of showing an all-zero report.
                    gapAnalysisModel.analysis(this.getView().getFormShowParameter().getAppId(), currency.getPkValue());
                    String[] titles = gapAnalysisModel.getTitles();
                    if (isEmpty(gapAnalysisModel.getResultData())) {
                        setVisible();
                        return;
                    }
                    getView().setVisible(true, new String[]{"subjectname","totalamt"});
                    // The parent's amtunit is a numeric string, parsed here and passed to
                    // generateReport with the model, subject system and titles.
                    BigDecimal amtUnit = new BigDecimal((String) parentView.getModel().getValue("amtunit"));
                    generateReport(gapAnalysisModel, subjectSystem, amtUnit, titles);
                } else {
                    // Clearing the currency empties the grid and hides the columns again.
                    this.getModel().deleteEntryData("gapanalysisentity");
                    setVisible();
                    return;
                }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Before export every row index from 0 to n-1 is selected, so the export covers the whole
        // grid; with no rows an empty selection is passed.
        if ("exportEntry".equalsIgnoreCase(key)) {
            //默认选中全部行
            int entryRowCount = this.getModel().getEntryRowCount("gapanalysisentity");
            int[] rows = new int[entryRowCount];
            for (int i = 0; i < entryRowCount; i++) {
                rows[i] = i;
            }
            TreeEntryGrid treeGrid = (TreeEntryGrid) this.getView().getControl("gapanalysisentity");
            treeGrid.selectRows(rows, 0);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String property = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if ("currency".equals(property)) {
            DynamicObject baseCurrency = (DynamicObject) this.getView().getParentView().getModel().getValue("basecurrency");
            // The base currency is removed from the picker so only other currencies can be chosen;
            // with no base currency set, the list is left unfiltered.
            if (baseCurrency != null) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "!=", baseCurrency.getPkValue()));
            }
        }
    }

    /**
     * Returns true for an empty map or when every amount is null or numerically zero. compareTo
     * treats 0.00 as zero, which equals would not.
     */
    private boolean isEmpty (Map<Long, BigDecimal[]> resultData){
        for (Map.Entry<Long, BigDecimal[]> e : resultData.entrySet()) {
            for (BigDecimal amt : e.getValue()) {
                if (amt != null && amt.compareTo(BigDecimal.ZERO) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

}
