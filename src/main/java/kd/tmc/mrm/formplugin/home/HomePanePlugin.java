/*
 * Fills a label on the home pane after its data is bound. It reads the amount unit and report
 * currency from the most recently modified gap analysis bill and writes both into one formatted
 * text.
 */
package kd.tmc.mrm.formplugin.home;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.common.enums.AmtUnitEnum;

public class HomePanePlugin extends AbstractTmcBillEdit {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //设置标签内容
        DynamicObject[] gapAnalysisBills = BusinessDataServiceHelper.load("mrm_gap_analysis", "amtunit,reportcurrency", null, "modifytime desc", 1);
        // When no bill exists, the label keeps whatever text it already had.
        if (EmptyUtil.isNoEmpty(gapAnalysisBills)) {
            DynamicObject gapAnalysisBill = gapAnalysisBills[0];
            String amtUnitName = AmtUnitEnum.getName(gapAnalysisBill.getString("amtunit"));
            String currencyName = gapAnalysisBill.getDynamicObject("reportcurrency").getLocaleString("name").getLocaleValue();
            ((Label) this.getView().getControl("currencyunitlabel")).setText(String.format(ResManager.loadKDString("币种：%1$s　|　货币单位：%2$s", "HomePanePlugin_1", "tmc-mrm-formplugin", new Object[0]), currencyName, amtUnitName));
        }
    }
}
