/*
 * Forces the form to open as a modal dialog: before opening, it replaces the show parameter's open
 * style with a new one set to modal, after the base handling has run.
 */
package kd.tmc.mrm.formplugin.subject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SubjectEdit extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 设置打开方式
        FormShowParameter formShowParameter = e.getFormShowParameter();

        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        formShowParameter.setOpenStyle(openStyle);

    }
}
