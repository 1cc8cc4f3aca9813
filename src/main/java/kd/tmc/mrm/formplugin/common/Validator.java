/*
 * Checks that a model field has a value and reports an empty one with a localised prompt that
 * names the field. One overload throws a business exception; the other shows a tip on the view and
 * returns false so the caller can stop.
 */
package kd.tmc.mrm.formplugin.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p> 界面必录校验 </p>
 */
public class Validator {

    /**
     * 字段为空时抛出异常
     */
    public static void validateMustInput(IDataModel model, String key) {
        if (EmptyUtil.isEmpty(model.getValue(key))) {
            throw new KDBizException(mustInputTip(model, key));
        }
    }

    /**
     * 字段为空时提示并返回false
     */
    public static boolean validateMustInput(IFormView view, IDataModel model, String key) {
        if (EmptyUtil.isEmpty(model.getValue(key))) {
            view.showTipNotification(mustInputTip(model, key));
            return false;
        }
        return true;
    }

    /**
     * %s is filled with the field's display name in the current locale.
     */
    private static String mustInputTip(IDataModel model, String key) {
        return ResManager.loadKDString("请先录入“%s”。", "Validator_0", "tmc-mrm-formplugin",
                model.getProperty(key).getDisplayName().getLocaleValue());
    }
}
