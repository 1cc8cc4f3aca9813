// Stand-in for the host platform's base-data service: an organisation's accounting information,
// here its base currency (bos_org.basecurrency).
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {
    /** {"baseCurrencyID": id} for an organisation with a base currency, else an empty map. */
    public static Map<String, Long> getBaseAccountingInfo(long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (org != null && org.getDynamicObject("basecurrency") != null) {
            info.put("baseCurrencyID", org.getDynamicObject("basecurrency").getLong("id"));
        }
        return info;
    }
}
