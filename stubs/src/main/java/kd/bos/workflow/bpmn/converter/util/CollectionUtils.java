// Stand-in for the host platform's collection checks.
package kd.bos.workflow.bpmn.converter.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
