/*
 * Fills an interest-detail card when it opens. It reads the seq custom parameter and finds the
 * parent view's interest row with that seq. It sorts that row's detail subrows by interest start
 * date and copies them into its own entryentity grid, adding the parent's currency id to each row.
 */
package kd.tmc.mrm.formplugin.predict;

import java.util.Comparator;
import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class IntcalDetailCardPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        // seq is compared as text with each parent row's seq. For example, an Integer 3 matches a
        // stored 3.
        Object seq = customParams.get("seq");

        DynamicObjectCollection interestEntrys = this.getView().getParentView().getModel().getEntryEntity("incashflowtentry");
        // The currency is read once from the parent model and repeated on every copied row.
        Object currencyId = ((DynamicObject) this.getView().getParentView().getModel().getValue("currency")).getPkValue();

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created between beginInit and endInit, and updateView then sends the grid to
        // the client.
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

        // Stops at the first matching row. If none matches, the setter stays empty and the grid
        // gets no rows.
        for (DynamicObject interest_entry : interestEntrys) {
            if (!StringUtils.equals(interest_entry.get("seq").toString(), seq.toString())) {
                continue;
            }

            DynamicObjectCollection interestSubentrys = interest_entry.getDynamicObjectCollection("incashflowtsubentry");

            //根据起息日排序
            interestSubentrys = interestSubentrys.stream()
                    .sorted(Comparator.comparing(o -> o.getDate("intereststartdate"), Comparator.naturalOrder()))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));

            // The sort collects into a new collection, so the parent's subrows keep their stored
            // order. For example, start dates March and January give grid rows January then March.
            for (DynamicObject subentry : interestSubentrys) {

                // The values follow the addField order above, with the currency id in the last
                // column.
                vs.addRow(new Object[]{subentry.get("intereststartdate"), subentry.get("interestenddate"), subentry.get("interestdates"),
                        subentry.get("interestbalance"), subentry.get("interestrate"), subentry.get("interestdays"),
                        subentry.get("interestamount"), subentry.get("interestway"), currencyId});
            }
            break;
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }
}
