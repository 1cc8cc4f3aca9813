/*
 * Fills three labels, sumIn, sumOut and sum, with totals read from the form's custom params, using
 * the same triggers and early exits as the chart plugins: load, tab switch, save and changes to
 * the filter fields lead to refreshChart. No panels are toggled here; on an early return the
 * labels keep whatever text they had.
 */
package kd.tmc.mrm.formplugin.rateopen;

import java.text.NumberFormat;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;

// 利率分析 -> 缺口分析 -> 缺口分析监控平台 -> 图表 tab
public class GapAnalysisLabelChartPlugin extends AbstractBillPlugIn implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //页签监听
        ((Tab) this.getView().getControl("tabAp")).addTabSelectListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        refreshChart();
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        refreshChart();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "amtunit":
            case "currency":
            case "referencerate":
            case "orgview":
            case "orgs":
            case "iscalcbalance_ext":
            case "subjects":
                // Changes to these fields recompute the totals only when amtunit is filled.
                if (!EmptyUtil.isAnyoneEmpty(getModel().getValue("amtunit"))) {
                    refreshChart();
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("save".equals(e.getOperateKey())) {
            refreshChart();
        }
    }

    private void refreshChart() {
        if (BillOperationStatus.ADDNEW == ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus()) {
            return;
        }
        if (!"tabPageChart".equalsIgnoreCase(((Tab) this.getView().getControl("tabAp")).getCurrentTab())) {
            return;
        }

        //查询列的id 如果不包含下划线，直接返回
        String titleStr = (String) this.getModel().getValue("amtcolumntitles");
        if (!titleStr.contains("_")) {
            return;
        }

        //如果不是同一个请求周期 不同的请求id
        if (!RequestContext.get().getTraceId().equals(this.getView().getFormShowParameter().getCustomParam("currentRequestTraceId"))) {
            // The query runs only if currentRequestTraceId differs from this request's trace id;
            // otherwise the totals already in the custom params are reused.
            GapAnalysisHelper.queryAndCacheGapChartData(this.getView());
        }
        if ("YES".equals(this.getView().getFormShowParameter().getCustomParam("EmptyChartData"))) {
            return;
        }

        //重新获取值
        Object sumIn = this.getView().getFormShowParameter().getCustomParam("sumIn");
        Object sumOut = this.getView().getFormShowParameter().getCustomParam("sumOut");
        Object sum = this.getView().getFormShowParameter().getCustomParam("sum");
        //设置初始值
        Label rrsumin = (Label) getView().getControl("sumIn");
        // An empty sumIn shows "0.00"; otherwise the default-locale NumberFormat output is used
        // without padding.
        rrsumin.setText(EmptyUtil.isEmpty(sumIn) ? "0.00" : NumberFormat.getInstance().format(sumIn) );
        Label rrsumout = (Label) getView().getControl("sumOut");
        String sumOutString = NumberFormat.getInstance().format(sumOut);
        // Strings without a dot get ".00" appended: in a locale with comma grouping 1234 formats
        // as "1,234" and shows "1,234.00", while 12.5 formats as "12.5" and stays so.
        rrsumout.setText(sumOutString.contains(".") ? sumOutString : sumOutString  + ".00");
        Label rrtotal = (Label) getView().getControl("sum");
        String sumString = NumberFormat.getInstance().format(sum);
        // The total uses the same padding rule as sumOut.
        rrtotal.setText(sumString.contains(".") ? sumString : sumString + ".00");
    }

}
