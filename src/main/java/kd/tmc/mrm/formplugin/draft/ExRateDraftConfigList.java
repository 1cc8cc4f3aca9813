/*
 * Cancels the list's enable operation when getSelectedId returns null, so enable only runs with a
 * selected id.
 */
package kd.tmc.mrm.formplugin.draft;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class ExRateDraftConfigList extends AbstractTmcListPlugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        if ("enable".equals(op.getOperateKey())) {
            Long selectedId = getSelectedId();
            // Cancelling here stops enable before it executes.
            if (selectedId == null) {
                args.setCancel(true);
            }
        }
    }
}
