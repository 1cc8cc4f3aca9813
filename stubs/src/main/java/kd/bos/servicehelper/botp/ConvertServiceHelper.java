// Stand-in for the host platform's conversion service: turns the stored bills of a source entity
// that meet a rule's range condition into new, unsaved target objects by the rule's field maps.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class ConvertServiceHelper {
    public static List<DynamicObject> push(String sourceEntityNumber, ConvertRuleElement rule) {
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject source : Store.load(sourceEntityNumber, rule.getConditions(), "id", -1)) {
            DynamicObject target = Store.newObject(rule.getTargetEntityNumber());
            for (String[] map : rule.getFieldMaps()) {
                List<Object> values = map[1] == null || map[1].isEmpty() ? Collections.<Object>singletonList(map[2])
                        : Store.resolve(source, map[1], null);
                String[] path = map[0].split("\\.");
                if (path.length == 1) {
                    DynamicProperty p = target.getDynamicObjectType().getProperty(path[0]);
                    AbstractFormDataModel.assign(target, p, values.isEmpty() ? null : values.get(0));
                    continue;
                }
                // an entry field: one target row for each value, in the source's order
                DynamicObjectCollection rows = target.getDynamicObjectCollection(path[0]);
                for (int i = 0; i < values.size(); i++) {
                    if (rows.size() <= i) {
                        rows.addNew();
                    }
                    rows.get(i).set(path[1], values.get(i));
                }
            }
            targets.add(target);
        }
        return targets;
    }
}
