// Stand-in for the host platform's main entity type; it also carries the form metadata that the
// host reads from metadata/<id>.json (kind, plug-ins, controls, operations).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, Object> meta;

    public MainEntityType(String name, Map<String, Object> meta) {
        super(name);
        this.meta = meta;
    }

    /** The raw metadata of the form: the parsed JSON file. */
    public Map<String, Object> getMeta() {
        return meta;
    }

    /** base (base data), bill, form (a dynamic form that is not stored) or report. */
    public String getKind() {
        Object kind = meta.get("kind");
        return kind == null ? "form" : kind.toString();
    }

    public String getAppId() {
        Object app = meta.get("app");
        return app == null ? "mrm" : app.toString();
    }

    public List<String> getPlugins(String key) {
        @SuppressWarnings("unchecked")
        List<String> list = (List<String>) meta.get(key);
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getSection(String key) {
        Map<String, Object> section = (Map<String, Object>) meta.get(key);
        return section == null ? Collections.<String, Object>emptyMap() : section;
    }
}
