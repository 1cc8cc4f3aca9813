/*
 * Binds the rows of the "dataGrid" control on an exchange-rate gap analysis bill from data held in
 * the form's show parameters. The grid refreshes after a save, and when the org view, amount unit
 * or orgs change while unit and currency are both set. On each bind it skips unparsed titles and
 * new bills, and lets a helper requery when the stored request trace id differs from the current
 * one. It then turns each map in the "data" array into a grid row.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.grid.DataGrid;
import kd.bos.form.control.grid.DataGridRow;
import kd.bos.form.control.grid.DataGridRowBuilder;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.ExRateGapAnalysisHelper;

public class ExRateGapAnalysisDataGridPlugin extends AbstractBillPlugIn implements DataGridBindDataListener {

    @Override
    public void initialize() {
        DataGrid dataGrid = (DataGrid) this.getControl("dataGrid");
        // Registering here is what makes dataGridBindData on this plugin run for the grid.
        dataGrid.addBindDataListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            //更改 orgview、“金额单位”、orgs 时，金额单位与币别均已填写则刷新整个表格
            case "orgview":
            case "amtunit":
            case "orgs":
                // A refresh needs both the amount unit and the currency; changing the currency
                // alone does not trigger one.
                if (!EmptyUtil.isAnyoneEmpty(getModel().getValue("amtunit"), getModel().getValue("currency"))) {
                    getView().updateView("dataGrid");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        if ("save".equals(e.getOperateKey())) {
            getView().updateView("dataGrid");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    @Override
    public void dataGridBindData(DataGridBindDataEvent e) {
        //列标题未解析，无需绑定数据
        String titleStr = (String) getModel().getValue("amtcolumntitles");
        // Parsed titles are recognized by an underscore; a value without one leaves the grid
        // unbound.
        if (! titleStr.contains("_")) return;

        //新增状态不绑定数据
        if (OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus()) return;

        //参数 "currentRequestTraceId" 与当前请求不一致时，重新查询并缓存数据
        if(!RequestContext.get().getTraceId().equals(getView().getFormShowParameter().getCustomParam("currentRequestTraceId"))){
            // The helper runs only on a trace id mismatch, and it runs before the "data" param is
            // read below.
            ExRateGapAnalysisHelper.queryAndCacheExRateGapChartData(this.getView());
        }

        // Anything that is not a Map array, null included, ends binding without setting any data.
        if(!(this.getView().getFormShowParameter().getCustomParam("data") instanceof Map[])){
            return;
        }
        Map<String, Object>[] data = (Map<String, Object>[]) this.getView().getFormShowParameter().getCustomParam("data");
        if (EmptyUtil.isEmpty(data)) {
            return;
        }

        List<Object> list = new ArrayList<>(8);
        DataGridRowBuilder builder = e.getDataGridRowBuilder();
        for (int i = 0; i < data.length; i++) {
            Map<String, Object> rowMap = data[i];
            if (rowMap == null) {
                continue;
            }
            DataGridRow row = builder.buildRow();
            // Row keys come from the array index, so a null entry leaves a gap: with data[1] null,
            // the rows get rk 0 and 2 and seq 1 and 3. Map entries are applied afterwards, so a
            // key named rk or seq overrides these values.
            row.setValue("rk", i);
            row.setValue("seq", i + 1);
            row.setValue("sequence", i + 1);
            for (Map.Entry<String, Object> entry : rowMap.entrySet()) {
                row.setValue(entry.getKey(), entry.getValue());
            }
            list.add(row.get());
        }
        e.setData(list);
    }
}
