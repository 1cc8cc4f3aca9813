/*
 * Fills the SOFR interest-detail card when it opens. It finds the parent view's interest row whose
 * seq matches the seq custom parameter and copies that row's subrows, in their stored order, into
 * its entryentity grid. Compared with the plain card, it does not sort. It adds float interest,
 * float rate, running interest totals, the rate confirmation date and look days, and a derived
 * totalint on each row.
 */
package kd.tmc.mrm.formplugin.predict;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class IntcalDetailSofrCardPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        // seq is compared as text with each parent row's seq, so a number and its stored text form
        // match.
        Object seq = customParams.get("seq");

        DynamicObjectCollection interestEntrys = this.getView().getParentView().getModel().getEntryEntity("incashflowtentry");
        Object currencyId = ((DynamicObject) this.getView().getParentView().getModel().getValue("currency")).getPkValue();

        //先根据分录序号seq过滤出主分录
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();

        TableValueSetter vs = new TableValueSetter();
        vs.addField("intereststartdate");
        vs.addField("interestenddate");
        vs.addField("interestdates");
        vs.addField("interestbalance");
        vs.addField("interestrate");
        vs.addField("interestdays");
        vs.addField("interestamount");
        vs.addField("interestway");
        vs.addField("currency");
        vs.addField("floatint");
        vs.addField("floatrate");
        vs.addField("lasttotalint");
        vs.addField("curtotalint");
        vs.addField("confirmratedate");
        vs.addField("lookdays");
        vs.addField("totalint");
        // Only the first matching parent row is copied. With no match, the grid gets no rows.
        for (DynamicObject entry : interestEntrys) {
            if (!StringUtils.equals(entry.get("seq").toString(), seq.toString())) {
                continue;
            }

            DynamicObjectCollection subentrys = entry.getDynamicObjectCollection("incashflowtsubentry");
            for (DynamicObject subentry : subentrys) {

                Date startDate = subentry.getDate("intereststartdate");
                Date confirmRateDate = subentry.getDate("confirmratedate");

                BigDecimal interestAmount = subentry.getBigDecimal("interestamount");
                BigDecimal floatInt = subentry.getBigDecimal("floatint");

                // Total interest is the base amount plus float interest when float interest is
                // present. For example, 100.00 and 2.50 give 102.50. Without float interest, it
                // equals the base amount.
                BigDecimal totalInt = floatInt != null ? interestAmount.add(floatInt) : interestAmount;
                // The sixteen values must follow the sixteen addField calls in order, with
                // totalint last.
                vs.addRow(new Object[]{startDate, subentry.get("interestenddate"), subentry.get("interestdates"),
                        subentry.get("interestbalance"), subentry.get("interestrate"), subentry.get("interestdays"),
                        interestAmount, subentry.get("interestway"), currencyId, floatInt, subentry.get("floatrate"),
                        subentry.get("lasttotalint"), subentry.get("curtotalint"), confirmRateDate, subentry.get("lookdays"),
                        totalInt});
            }
            break;
        }
        // Rows are batch-created between beginInit and endInit, and updateView then shows the
        // grid.
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }
}
