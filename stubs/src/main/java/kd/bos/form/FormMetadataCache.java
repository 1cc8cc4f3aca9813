// Stand-in for the host platform's form metadata cache: the filter scheme, list toolbar and list
// form settings that a form's metadata file holds.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {
    /** The filter scheme of an entity's list: {"FilterContainer": <JSON of the filter bar>}. */
    public static Map<String, Object> getFilterMeta(String entityNumber) {
        Map<String, Object> meta = new LinkedHashMap<>();
        Object scheme = EntityMetadataCache.getDataEntityType(entityNumber).getMeta().get("filterScheme");
        meta.put("FilterContainer", scheme == null ? null : kd.bos.dataentity.serialization.SerializationUtils.toJsonString(scheme));
        return meta;
    }

    /** The list toolbar: {"items": [{"id": ...}, ...]}. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getListToolBar(String entityNumber) {
        Object bar = EntityMetadataCache.getDataEntityType(entityNumber).getMeta().get("listToolbar");
        return bar == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) bar;
    }

    public static FormConfig getListFormConfig(String entityNumber) {
        Object listForm = EntityMetadataCache.getDataEntityType(entityNumber).getMeta().get("listForm");
        return new FormConfig(listForm == null ? "bos_list" : listForm.toString());
    }
}
