// Stand-in for the treasury library's view helpers: set values without events or without marking
// the data changed, and set required, visible, enabled state and drop-down items of fields.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        view.updateView(key);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        model.setValue(key, value, row);
        model.endInit();
        view.updateView(key, row);
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null);
        }
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, int row, String... keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null, row);
        }
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value, row);
        model.setDataChanged(changed);
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            ((FieldEdit) view.getControl(key)).setMustInput(mustInput);
        }
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }

    public static void registerDisableStatus(IFormView view, String... keys) {
        view.setEnable(false, keys);
    }

    /** Shows a tip for the first empty field and answers false; a zero counts as empty only when asked. */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean zeroIsEmpty, String... keys) {
        for (String key : keys) {
            Object value = model.getValue(key);
            boolean empty = value instanceof Number && !zeroIsEmpty ? false : EmptyUtil.isEmpty(value);
            if (empty) {
                String name = model.getProperty(key).getDisplayName().getLocaleValue();
                view.showTipNotification(ResManager.loadKDString("请填写“%s”。", "TmcViewInputHelper_0", "tmc-fbp-common", name));
                return false;
            }
        }
        return true;
    }

    /** Offers only the given values in a drop-down, with the captions its metadata gives them. */
    public static void resetComboItems(List<String> values, String key, IFormView view) {
        DynamicProperty prop = (DynamicProperty) view.getModel().getProperty(key);
        List<ComboItem> items = new ArrayList<>();
        for (String v : values) {
            String caption = prop.getComboMap().get(v);
            items.add(new ComboItem(new LocaleString(caption == null ? v : caption), v));
        }
        ((ComboEdit) view.getControl(key)).setComboItems(items);
    }
}
