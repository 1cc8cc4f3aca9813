// Stand-in for the host platform's conversion rule, read from a stored botp_convertrule record:
// source and target entities, the range condition and the field maps.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;

public class ConvertRuleElement {
    private final DynamicObject rule;

    public ConvertRuleElement(DynamicObject rule) {
        this.rule = rule;
    }

    public String getId() {
        return rule.getString("id");
    }

    public LocaleString getName() {
        return new LocaleString(rule.getString("name"));
    }

    public boolean isEnabled() {
        return rule.getBoolean("enabled");
    }

    public String getSourceEntityNumber() {
        return rule.getString("source");
    }

    public String getTargetEntityNumber() {
        return rule.getString("target");
    }

    public LinkEntityPolicy getLinkEntityPolicy() {
        return new LinkEntityPolicy(rule.getString("sourcelayout"));
    }

    /** The range condition: each row "field cp value", all of them must hold. */
    public QFilter[] getConditions() {
        List<QFilter> filters = new ArrayList<>();
        for (DynamicObject row : rule.getDynamicObjectCollection("conditions")) {
            filters.add(new QFilter(row.getString("field"), row.getString("cp"), row.getString("value")));
        }
        return filters.toArray(new QFilter[0]);
    }

    /** The field maps: {target field, source field path, fixed value}; "entry.field" targets fill entry rows. */
    public List<String[]> getFieldMaps() {
        List<String[]> maps = new ArrayList<>();
        for (DynamicObject row : rule.getDynamicObjectCollection("fieldmaps")) {
            maps.add(new String[]{row.getString("targetfield"), row.getString("sourcefield"), row.getString("constvalue")});
        }
        return maps;
    }
}
