/*
 * Dialog that collects a simulated exchange-rate range (left and right ends) and an interval, and
 * returns them to the form that opened it. beforeFieldPostBack rejects any single end outside
 * [-100, 100] as it is typed. beforeClick on "btnok" re-checks the whole set and cancels the click
 * with a tip if it fails. click then sends the three values to the parent as a map and closes the
 * dialog.
 */
package kd.tmc.mrm.formplugin.exscenariosimulation;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class ExScenarioSimulationBuildEdit extends AbstractTmcBillEdit {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }


    /**
     * An empty input counts as zero. A value outside [-100, 100] cancels the postback and
     * refreshes the control from the model, so the field shows its previous value again.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        switch (key){
            case "leftsimulateexrate":
            // The (String) cast assumes the posted value arrives as text; an empty one becomes
            // BigDecimal.ZERO rather than being parsed.
            case "rightsimulateexrate": BigDecimal value = EmptyUtil.isEmpty(e.getValue()) ? BigDecimal.ZERO : new BigDecimal((String) e.getValue());
                if(value.compareTo(BigDecimal.valueOf(-100)) < 0 || value.compareTo(BigDecimal.valueOf(100)) > 0){
                    e.setCancel(true);
                    this.getView().updateView(key);
                }
                break;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, showing exactly one tip and
     * cancelling the click.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        if ("btnok".equals(key)) {
            BigDecimal leftsimulateexrate = ((BigDecimal) this.getModel().getValue("leftsimulateexrate"));
            BigDecimal rightsimulateexrate = ((BigDecimal) this.getModel().getValue("rightsimulateexrate"));
            int interval = ((Integer) this.getModel().getValue("interval"));

            //点确定时校验数字：
            //左端、右端均在[-100,100]之间，不能均为0，并且右端大于左端，
            //间隔点<=【右端减左端】，间隔点>0；
            //否则提示错误信息并取消

            //左端、右端均在[-100,100]之间
            if(leftsimulateexrate.compareTo(BigDecimal.valueOf(-100)) < 0 || leftsimulateexrate.compareTo(BigDecimal.valueOf(100)) > 0){
                this.getView().showTipNotification(ResManager.loadKDString("左端的数值要大于等于-100且小于等于100。", "ExScenarioSimulationBuildEdit_5", "tmc-mrm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if(rightsimulateexrate.compareTo(BigDecimal.valueOf(-100)) < 0 || rightsimulateexrate.compareTo(BigDecimal.valueOf(100)) > 0){
                this.getView().showTipNotification(ResManager.loadKDString("右端的数值要在大于等于-100且小于等于100。", "ExScenarioSimulationBuildEdit_6", "tmc-mrm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //左右端不能均为0，且右端大于左端
            if (EmptyUtil.isEmpty(rightsimulateexrate) && EmptyUtil.isEmpty(leftsimulateexrate)) {
                this.getView().showTipNotification(ResManager.loadKDString("模拟汇率左端和右端不能均为0。", "ExScenarioSimulationBuildEdit_1", "tmc-mrm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (rightsimulateexrate.compareTo(leftsimulateexrate) <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("右端的数值必须大于左端数值。", "ExScenarioSimulationBuildEdit_0", "tmc-mrm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //间隔点<=【右端减左端】,和间隔点>0
            if(BigDecimal.valueOf(interval).compareTo(rightsimulateexrate.subtract(leftsimulateexrate)) > 0){
                // Example: left -5, right 5 and interval 12 fail here because 12 is larger than
                // the span of 10. An interval of 0 passes this check and is caught by the next
                // one.
                this.getView().showTipNotification(ResManager.loadKDString("间隔点超出范围，请重新录入。", "ExScenarioSimulationBuildEdit_2", "tmc-mrm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if(BigDecimal.valueOf(interval).compareTo(BigDecimal.ZERO) <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("间隔点不能为0，请重新录入。", "ExScenarioSimulationBuildEdit_3", "tmc-mrm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // Worked cases: with left 0, right 10 and interval 5, the loop reaches 5 (count 2),
            // then 10, where the equality adds nothing, then 15 (count 3). With interval 4 it
            // reaches 4, 8 and 12 for count 4. With -10 to 10 by 5, count ends at 5 and passes; by
            // 4 it ends at 7 and is rejected.
            int count = 1;
            // The loop always terminates because the check above leaves only a positive interval.
            while (leftsimulateexrate.compareTo(rightsimulateexrate) <= 0){
                leftsimulateexrate = leftsimulateexrate.add(BigDecimal.valueOf(interval));
                // Landing exactly on the right end does not add to the count here; the step past
                // it does.
                if(leftsimulateexrate.compareTo(rightsimulateexrate) != 0) {
                    count = count + 1;
                }
            }
            //模拟情景最多设置5个，若超出5个，提示不能多于5个，建议重新录入
            if(count > 5){
                this.getView().showTipNotification(ResManager.loadKDString("最多可设置5个汇率模拟情景，请重新录入间隔点或修改模拟汇率范围。", "ExScenarioSimulationBuildEdit_4", "tmc-mrm-formplugin", new Object[0]));
                evt.setCancel(true);
            }

        }
    }


    /**
     * Reads the same three fields that beforeClick checked and passes them to the parent under the
     * same keys as the field names.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        if ("btnok".equals(key)) {
            BigDecimal leftsimulateexrate = ((BigDecimal) this.getModel().getValue("leftsimulateexrate"));
            BigDecimal rightsimulateexrate = ((BigDecimal) this.getModel().getValue("rightsimulateexrate"));
            int interval = ((Integer)this.getModel().getValue("interval"));
            Map<String, Object> map = new HashMap<>(6);
            map.put("leftsimulateexrate", leftsimulateexrate);
            map.put("rightsimulateexrate", rightsimulateexrate);
            map.put("interval", interval);
            // The dialog closes right after returning the data, so the parent's close callback
            // receives this map.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

}
