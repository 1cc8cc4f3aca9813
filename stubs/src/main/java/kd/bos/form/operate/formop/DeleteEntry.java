// Stand-in for the host platform's delete-entry-rows operation.
package kd.bos.form.operate.formop;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
    public DeleteEntry(String operateKey, IFormView view, OperateOption option) {
        super(operateKey, view, option);
    }
}
