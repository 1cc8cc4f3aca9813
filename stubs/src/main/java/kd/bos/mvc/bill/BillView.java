// Stand-in for the host platform's bill view.
package kd.bos.mvc.bill;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    public BillView(FormShowParameter parameter, MainEntityType meta, FormView parent, List<AbstractFormPlugin> plugins) {
        super(parameter, meta, parent, plugins);
    }
}
