// Stand-in for the host platform's conversion-rule metadata service: the rules are the stored
// botp_convertrule records.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;

public class ConvertMetaServiceHelper {
    /** The rules from the source entity to the target entity, by number. */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        QFilter[] filters = {new QFilter("source", "=", sourceEntityNumber), new QFilter("target", "=", targetEntityNumber)};
        for (DynamicObject rule : Store.load("botp_convertrule", filters, "number", -1)) {
            rules.add(new ConvertRuleElement(rule));
        }
        return rules;
    }

    /** The rule, or null when there is none with this id. */
    public static ConvertRuleElement loadRule(String ruleId) {
        DynamicObject rule = Store.find("botp_convertrule", ruleId);
        return rule == null ? null : new ConvertRuleElement(rule);
    }
}
