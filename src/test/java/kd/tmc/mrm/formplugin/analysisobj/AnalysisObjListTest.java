/*
 * Drives the analysis-object list over three stored objects in orgs 1 to 3, only AO-1 enabled and
 * org 3 disabled. It checks which objects the list shows and that a delete is refused while the
 * selection holds an enabled object.
 */
package kd.tmc.mrm.formplugin.analysisobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptTestBase;
import host.Store;
import kd.bos.mvc.list.ListView;

class AnalysisObjListTest extends ScriptTestBase {
    @BeforeEach
    void seed() {
        run("data bos_org {\"id\": 1, \"number\": \"HQ\", \"name\": \"总部\"}",
                "data bos_org {\"id\": 2, \"number\": \"SUB\", \"name\": \"子公司\"}",
                "data bos_org {\"id\": 3, \"number\": \"OLD\", \"name\": \"停用公司\", \"enable\": \"0\"}",
                "data mrm_analysisobj {\"id\": 401, \"number\": \"AO-1\", \"name\": \"启用对象\", \"org\": 1, \"enable\": \"1\"}",
                "data mrm_analysisobj {\"id\": 402, \"number\": \"AO-2\", \"name\": \"禁用对象\", \"org\": 2, \"enable\": \"0\"}",
                "data mrm_analysisobj {\"id\": 403, \"number\": \"AO-3\", \"name\": \"停用组织对象\", \"org\": 3, \"enable\": \"0\"}");
    }

    @Test
    void listsTheObjectsOfEveryPermittedOrg() {
        // the org filter starts empty rather than on the login org; the disabled org is not permitted
        run("list mrm_analysisobj");
        ListView list = (ListView) host.view();
        // AO-2 is listed although the object itself is disabled; only AO-3's org removes it.
        assertEquals(2, list.getRows().size());
        assertEquals("AO-1", list.getRows().get(0).getString("number"));
        assertEquals("AO-2", list.getRows().get(1).getString("number"));
    }

    @Test
    void deletingIsRefusedWhileAnySelectedObjectIsEnabled() {
        // Rows 0 and 1 select AO-1, which is enabled, and AO-2; the whole delete is refused, so
        // neither is removed.
        String out = run("list mrm_analysisobj", "select list 0 1", "op delete", "show");
        assertTrue(out.contains("tip: 不能选择已启用的数据，请重新选择。"), out);
        assertTrue(Store.contains("mrm_analysisobj", 401L));
        assertTrue(Store.contains("mrm_analysisobj", 402L));

        // With only the disabled AO-2 selected, the delete goes through and the list then holds
        // one row.
        run("select list 1", "op delete");
        assertTrue(!Store.contains("mrm_analysisobj", 402L));
        assertEquals(1, ((ListView) host.view()).getRows().size());
    }
}
