/*
 * Checks the three quick-fill inputs when btnok is pressed and, only if they pass, hands them back
 * to the form that opened this dialog. beforeClick reads gap, gapunit and sectioncount from the
 * model, and on the first failed rule it shows a tip and cancels the click, which keeps click from
 * running. click reads the same three values again, packs them into a map, returns it to the
 * parent and closes the view.
 */
package kd.tmc.mrm.formplugin.rateopen;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p> 快捷填充区间段 </p>
 */
public class SectionBuildPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control c = (Control) evt.getSource();
        // The key is lowercased so the match against "btnok" holds whatever case the control key
        // uses.
        String key = c.getKey().toLowerCase();
        if ("btnok".equals(key)) {
            int gap = (int) getModel().getValue("gap");
            String gapunit = (String) getModel().getValue("gapunit");
            int sectioncount = (int) getModel().getValue("sectioncount");
            if (EmptyUtil.isAnyoneEmpty(gap, gapunit, sectioncount)) {
                getView().showTipNotification(ResManager.loadKDString("必填字段未填，请修改。", "SectionBuildPlugin_0", "tmc-mrm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Together with the next check this keeps the count in 2..50: 1 is rejected here, 51
            // below, and 50 passes.
            if (sectioncount <= 1) {
                getView().showTipNotification(ResManager.loadKDString("区间段个数只能录入大于1的整数。", "SectionBuildPlugin_1", "tmc-mrm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (sectioncount > 50) {
                getView().showTipNotification(ResManager.loadKDString("区间段个数只能录入小于等于50的整数。", "SectionBuildPlugin_4", "tmc-mrm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Cancelling the click means no data is returned and the dialog stays open for
            // correction.
            if (gap <= 0) {
                getView().showTipNotification(ResManager.loadKDString("区间段间隔长度只能录入大于0的整数。", "SectionBuildPlugin_2", "tmc-mrm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        if ("btnok".equals(key)) {
            int gap = (int) getModel().getValue("gap");
            String gapunit = (String) getModel().getValue("gapunit");
            int sectioncount = (int) getModel().getValue("sectioncount");
            Map<String, Object> map = new HashMap<>(6);
            map.put("gap", gap);
            map.put("gapunit", gapunit);
            map.put("sectioncount", sectioncount);
            // The keys gap, gapunit and sectioncount are what the caller reads back, and the data
            // is returned before close so the parent's close callback receives it.
            getView().returnDataToParent(map);
            getView().close();
        }
    }
}
