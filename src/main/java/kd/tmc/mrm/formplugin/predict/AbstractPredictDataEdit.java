/*
 * Base plugin for prediction-data edit forms. It registers click, toolbar and F7 listeners, and it
 * retitles the bill type picker. When a finance-organization counterparty is chosen in a closed
 * callback, it writes that choice back into the model. Subclasses call clearEntry to empty the
 * principal, interest and rate-adjustment entries. They call getBillTypeNumber to branch on the
 * selected bill type. The form must contain every control named in registerListener, because each
 * is fetched and used without a null check.
 */
package kd.tmc.mrm.formplugin.predict;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;

public class AbstractPredictDataEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("counterpartytext");

        BasedataEdit billType = this.getView().getControl("billtype");
        billType.addBeforeF7SelectListener(this);

        Toolbar toolbar = getView().getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);

        this.addItemClickListeners("enddate");

        BasedataEdit counterparty = this.getView().getControl("counterparty");
        // This plugin also receives counterparty F7 events. beforeF7Select only changes the
        // billtype picker, so the counterparty picker opens unchanged.
        counterparty.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        switch (name) {
            case "billtype":
                FormShowParameter formShowParameter = event.getFormShowParameter();
                formShowParameter.setCaption(ResManager.loadKDString("利率业务数据源", "AbstractPredictDataEdit_0", "tmc-mrm-formplugin", new Object[0]));
                break;
        }
    }

    protected void clearEntry() {
        this.getModel().deleteEntryData("capcashflowentry");
        this.getModel().deleteEntryData("incashflowtentry");
        this.getModel().deleteEntryData("rateadjustentry");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // The callback's action id is read as a rate bill type value. An unknown id maps to an
        // empty base-data name, so nothing is written.
        String type = e.getActionId();
        RateBillTypeEnum rateBillTypeEnum = RateBillTypeEnum.getByValue(type);
        String counterpartyBaseData = rateBillTypeEnum == null ? "" : rateBillTypeEnum.getCounterpartyBaseData();

        if ("bd_finorginfo".equals(counterpartyBaseData)) {
            ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection) e.getReturnData();
            if (selectedRowCol == null) {
                return;
            }
            // Only the first selected row is used, and its primary key is cast to Long.
            Long selectPk = (Long) selectedRowCol.get(0).getPrimaryKeyValue();
            String name = selectedRowCol.get(0).getName();

            // The id goes through the helper while the display text goes through setValue, so the
            // two fields are set by different routes.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "counterpartyid", selectPk);
            this.getModel().setValue("counterpartytext", name);
        }
    }

    /**
     * Returns the selected bill type's number, or an empty string when none is chosen. Callers can
     * therefore compare it with equals without a null check.
     */
    protected String getBillTypeNumber() {
        String billTypeNumber = "";
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
        if (billType != null) {
            billTypeNumber = billType.getString("number");
        }
        return billTypeNumber;
    }
}
