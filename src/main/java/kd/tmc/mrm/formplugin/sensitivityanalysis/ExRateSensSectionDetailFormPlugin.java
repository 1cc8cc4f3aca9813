/*
 * Fills a nine-row exchange-rate sensitivity detail grid from a section analysis, then shapes the
 * grid's columns and export. When the data is created, the analysis is run for the source bill and
 * currency, and its rows are spread into in, out and net blocks. The section titles are cached in
 * the page cache under "titles". The bind-data step depends on that cache being written first,
 * because it uses the titles to rename the amount columns and hide the rest. Before the
 * exportEntry operation, every entry row is selected.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.exrateopen.ExRateSensitivityAnalysisModel;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;
import kd.tmc.mrm.formplugin.exrateopen.AbstractExRateGapAnalysisEdit;

/**
 * @Description 外汇敞口分区间敏感性 - 区间敏感性分析详情-明细
 */
public class ExRateSensSectionDetailFormPlugin extends AbstractExRateGapAnalysisEdit {
    /**
     * Highest amountN column index; columns after the last section title, up to amount50, are
     * hidden.
     */
    protected static  final int MAX_AMT_ROW_COUNT = 50;
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reads the "_"-joined titles cached by afterCreateNewData, so this must run after that
        // method has stored them.
        String titleStr = this.getPageCache().get("titles");
        String[] titles = titleStr.split("_");
        int index = titles.length;
        // With 3 titles, this holds 47 names, amount4 to amount50. The title count must not exceed
        // MAX_AMT_ROW_COUNT for the array size to be non-negative.
        String[] hiddenColumns = new String[MAX_AMT_ROW_COUNT - index];
        for(int i=index+1; i<=MAX_AMT_ROW_COUNT; i++){
            hiddenColumns[i-(index+1)] = "amount"+i;
        }
        for(int i=0; i<titles.length; i++){
            ((EntryGrid) this.getView().getControl("entryentity")).setColumnProperty("amount"+ (i+1),"header",
                    new LocaleString(SectionCfgModel.generateTitlesName(titles[i])));
        }
        getView().setVisible(false, hiddenColumns);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //源单id
        Object srcBillId = this.getView().getFormShowParameter().getCustomParams().get("srcBillId");
        //预测币种
        Object currencyId = this.getView().getFormShowParameter().getCustomParams().get("currencyId");
        //获取单位
        String amtUnit  = (String)this.getView().getFormShowParameter().getCustomParams().get("amtunit");
        // The divisor applied to every amount written to the grid. With amtunit "10000", a raw
        // 25000 is shown as 2.5 at scale 10. Without amtunit, values are shown unscaled.
        BigDecimal unit = EmptyUtil.isNoEmpty(amtUnit) ? new BigDecimal(amtUnit) : BigDecimal.ONE;
        //敏感性币种对应字段
        String fieldName = (String)this.getView().getFormShowParameter().getCustomParams().get("fieldName");

        // Fixed layout: rows 0-2 are the in block, 3-5 the out block and 6-8 the net block. Within
        // each block the act, simulation and pl rows hold the gap amount, the balance and the pl
        // field. Direct is set only on the first row of each block.
        this.getModel().batchCreateNewEntryRow("entryentity",9);
        this.getModel().setValue("direct","in",0);
        this.getModel().setValue("direct","out",3);
        this.getModel().setValue("direct","netValue",6);
        this.getModel().setValue("type","act",0);
        this.getModel().setValue("type","simulation",1);
        this.getModel().setValue("type","pl",2);
        this.getModel().setValue("type","act",3);
        this.getModel().setValue("type","simulation",4);
        this.getModel().setValue("type","pl",5);
        this.getModel().setValue("type","act",6);
        this.getModel().setValue("type","simulation",7);
        this.getModel().setValue("type","pl",8);

        //设置币种为父页面的基础币
        Object baseCurrency = this.getView().getParentView().getModel().getValue("basecurrency");
        // Every one of the nine rows gets the parent page's base currency.
        for(int i=0; i<9; i++){
            this.getModel().setValue("currency",baseCurrency,i);
        }

        ExRateSensitivityAnalysisModel model = new ExRateSensitivityAnalysisModel(srcBillId,currencyId);
        DynamicObject orgView = null;
        DynamicObjectCollection orgCol = null;
        String orgFunc = null;
        //父页面是单据时取其组织范围
        if(this.getView().getParentView() instanceof BillView){
            orgView = (DynamicObject) this.getView().getParentView().getModel().getValue("orgview");
            orgCol = (DynamicObjectCollection) this.getView().getParentView().getModel().getValue("orgs");
            orgFunc = ((MulBasedataProp)((MulBasedataEdit)this.getView().getParentView().getControl("orgs")).getProperty()).getOrgFunc();
        }
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView,orgCol,orgFunc,this.getView().getFormShowParameter().getAppId(),
                "mrm_exrate_sensitivity");
        DataSet dataSet = model.analysis(currencyId, orgIds);

        String[] titles = model.getTitles();
        // Joined with "_" to match the split in afterBindData. It is stored before the empty-data
        // check, so the columns are still titled when there is no data.
        getPageCache().put("titles",String.join("_",titles));

        //敏感性分析现有数据+预测数据（ 损益 ）
        BigDecimal sumPlIn = BigDecimal.ZERO;
        BigDecimal sumPlOut = BigDecimal.ZERO;
        // Per-section sums add in and out together and feed the net rows 6-8. They are indexed
        // like the titles, so each sectionIndex must be less than titles.length.
        BigDecimal sumPl[] = new BigDecimal[titles.length];
        for(int i=0; i<titles.length; i++){
            sumPl[i] = BigDecimal.ZERO;
        }

        //敏感性分析现有持仓余额
        BigDecimal sumBalanceIn = BigDecimal.ZERO;
        BigDecimal sumBalanceOut = BigDecimal.ZERO;
        BigDecimal sumBalance[] = new BigDecimal[titles.length];
        for(int i=0; i<titles.length; i++){
            sumBalance[i] = BigDecimal.ZERO;
        }

        //敏感性分析现有持仓敞口
        BigDecimal sumGapIn = BigDecimal.ZERO;
        BigDecimal sumGapOut = BigDecimal.ZERO;
        BigDecimal sumGap[] = new BigDecimal[titles.length];
        for(int i=0; i<titles.length; i++){
            sumGap[i] = BigDecimal.ZERO;
        }

        boolean isExistIn = false;
        boolean isExistOut = false;

        // With no data the nine rows keep only direct, type and currency. No totals are written
        // and no rows are deleted.
        if(dataSet.isEmpty()){
            dataSet.close();
            return;
        }

        while (dataSet.hasNext()){
            Row row = dataSet.next();
            // sectionIndex is zero-based and maps to column amount(sectionIndex+1); for example,
            // section 0 fills amount1.
            int sectionIndex = row.getInteger("sectionIndex");
            Object inOrOut = row.get("inOrOut");
            BigDecimal pl = row.getBigDecimal(fieldName);
            // The balance column is picked by the third character of fieldName: a fieldName whose
            // third character is "1" reads "balance1".
            String balanceProp = "balance" + fieldName.substring(2,3);
            BigDecimal balance = row.getBigDecimal(balanceProp);
            BigDecimal reportGapAmount = row.getBigDecimal("reportGapAmount");
            // Rows whose inOrOut is neither "in" nor "out" are skipped entirely. If two rows share
            // a section and direction, the grid cell keeps the later value while the sums add
            // both.
            if("in".equals(inOrOut)){
                isExistIn = true;
                // Sums stay in raw units and are divided only when written, so rounding to 10
                // places happens once per cell.
                this.getModel().setValue("amount"+(sectionIndex+1),
                        reportGapAmount.divide(unit,10,RoundingMode.HALF_UP),0);
                //敏感性分析现有持仓余额
                this.getModel().setValue("amount"+(sectionIndex+1), balance.divide(unit,10,RoundingMode.HALF_UP),1);
                //敏感性分析现有数据+预测数据
                this.getModel().setValue("amount"+(sectionIndex+1), pl.divide(unit,10,RoundingMode.HALF_UP),2);

                //敏感性分析现有数据+预测数据( 损益 )
                BigDecimal oldPl = sumPl[sectionIndex];
                sumPl[sectionIndex] = oldPl.add(pl);
                sumPlIn = sumPlIn.add(pl);

                //敏感性分析现有持仓余额
                BigDecimal oldBalance = sumBalance[sectionIndex];
                sumBalance[sectionIndex] = oldBalance.add(balance);
                sumBalanceIn = sumBalanceIn.add(balance);

                //敏感性分析现有持仓敞口
                BigDecimal oldGap = sumGap[sectionIndex];
                sumGap[sectionIndex] = oldGap.add(reportGapAmount);
                sumGapIn = sumGapIn.add(reportGapAmount);

            } else if("out".equals(inOrOut)){
                isExistOut = true;
                this.getModel().setValue("amount"+(sectionIndex+1), reportGapAmount.divide(unit,10,RoundingMode.HALF_UP),3);
                //敏感性分析现有持仓余额
                this.getModel().setValue("amount"+(sectionIndex+1), balance.divide(unit,10,RoundingMode.HALF_UP),4);
                //敏感性分析现有数据+预测数据
                this.getModel().setValue("amount"+(sectionIndex+1), pl.divide(unit,10,RoundingMode.HALF_UP),5);

                BigDecimal oldPl = sumPl[sectionIndex];
                sumPl[sectionIndex] = oldPl.add(pl);
                sumPlOut = sumPlOut.add(pl);

                BigDecimal oldBalance = sumBalance[sectionIndex];
                sumBalance[sectionIndex] = oldBalance.add(balance);
                sumBalanceOut = sumBalanceOut.add(balance);

                BigDecimal oldGap = sumGap[sectionIndex];
                sumGap[sectionIndex] = oldGap.add(reportGapAmount);
                sumGapOut = sumGapOut.add(reportGapAmount);
            }
        }
        dataSet.close();
        // The total column takes the in sums for rows 0-2, the out sums for rows 3-5, and in plus
        // out for rows 6-8.
        this.getModel().setValue("total", sumGapIn.divide(unit,10,RoundingMode.HALF_UP),0);
        this.getModel().setValue("total", sumBalanceIn.divide(unit,10,RoundingMode.HALF_UP),1);
        this.getModel().setValue("total", sumPlIn.divide(unit,10,RoundingMode.HALF_UP),2);
        this.getModel().setValue("total", sumGapOut.divide(unit,10,RoundingMode.HALF_UP),3);
        this.getModel().setValue("total", sumBalanceOut.divide(unit,10,RoundingMode.HALF_UP),4);
        this.getModel().setValue("total", sumPlOut.divide(unit,10,RoundingMode.HALF_UP),5);
        this.getModel().setValue("total", sumGapIn.add(sumGapOut).divide(unit,10,RoundingMode.HALF_UP),6);
        this.getModel().setValue("total", sumBalanceIn.add(sumBalanceOut).divide(unit,10,RoundingMode.HALF_UP),7);
        this.getModel().setValue("total", sumPlIn.add(sumPlOut).divide(unit,10,RoundingMode.HALF_UP),8);

        // Net gap per section is the sum of its in and out gap amounts, written to the act row of
        // the net block.
        for(int i=0; i<sumGap.length; i++){
            this.getModel().setValue("amount"+(i+1),sumGap[i].divide(unit,10,RoundingMode.HALF_UP),6);
        }

        // Net balance per section goes to the simulation row of the net block.
        for(int i=0; i<sumBalance.length; i++){
            this.getModel().setValue("amount"+(i+1),sumBalance[i].divide(unit,10,RoundingMode.HALF_UP),7);
        }

        // Net pl per section goes to the pl row of the net block.
        for(int i=0; i<sumPl.length; i++){
            this.getModel().setValue("amount"+(i+1),sumPl[i].divide(unit,10,RoundingMode.HALF_UP),8);
        }

        // The "out" block is deleted before the "in" block. If "in" were deleted first, the "out"
        // rows would shift up to indexes 0-2, and deleting {3,4,5} would remove net rows instead.
        // Keep this order.
        if(!isExistOut){
            this.getModel().deleteEntryRows("entryentity",new int[]{3,4,5});
        }
        if(!isExistIn){
            this.getModel().deleteEntryRows("entryentity",new int[]{0,1,2});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // Only exportEntry is handled; other operations pass through after the superclass call.
        if("exportEntry".equalsIgnoreCase(op.getOperateKey())){
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            // Holds indexes 0 to entryRowCount-1. With 6 remaining rows, for example, that is 0-5,
            // so every row of the grid is selected before export.
            int[] rowIndexes = new int[entryRowCount];
            for(int i=0; i<entryRowCount; i++){
                rowIndexes[i] = i;
            }
            EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
            grid.selectRows(rowIndexes,0);
        }
    }
}
