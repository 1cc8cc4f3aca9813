/*
 * Tests the editor for gap section configurations: ordered left bounds, bracket descriptions,
 * which rows and fields stay editable, deletion rules, quick fill, and the read-only view once a
 * bill uses a configuration. Each test starts from three rows built by two inserts, with left
 * bounds 0, 30 and 90 days.
 */
package kd.tmc.mrm.formplugin.rateopen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptTestBase;
import kd.bos.bill.OperationStatus;

class SectionCfgEditTest extends ScriptTestBase {
    @BeforeEach
    void threeRows() {
        // Each insert adds a row after the current ones, so left[1] and left[2] are the second and
        // third rows.
        run("open mrm_section_cfg", "set number SEC", "set name 区间", "item advcontoolbarap section_insert",
                "set sectionentry.left[1] 30", "item advcontoolbarap section_insert", "set sectionentry.left[2] 90");
    }

    private List<Object> column(String field) {
        List<Object> values = new ArrayList<>();
        // Collects the field from every sectionentry row in order.
        for (int i = 0; i < host.view().getModel().getEntryRowCount("sectionentry"); i++) {
            values.add(value(field, i));
        }
        return values;
    }

    @Test
    void rowsGetOrderedBoundsAndBracketDescriptions() {
        run("set sectionentry.iscontains[0] true");
        // Making row 0 inclusive closes it at 30, so row 1 becomes open at 30.
        assertEquals("[【0 ，30d】, （30d，90d）, 【90d，+∞）]", column("sectiondesc").toString());
        // A unit set on row 0 is copied to every row.
        run("set sectionentry.unit[0] m");
        assertEquals("[m, m, m]", column("unit").toString());
        assertEquals("【90m，+∞）", column("sectiondesc").get(2));
        // 20 is below the previous bound 30, and 95 is above the next bound 90. Both are refused,
        // and the bounds stay [0, 30, 90].
        String out = run("set sectionentry.left[2] 20", "set sectionentry.left[1] 95", "show");
        assertTrue(out.contains("tip: 请设置大于30的数。") && out.contains("tip: 请设置小于90的数。"), out);
        assertEquals("[0, 30, 90]", column("left").toString());
        // Locked fields: row 0's left bound, the units of later rows, and the last row's inclusive
        // flag.
        assertTrue(out.contains("locked: left[0], unit[1, 2], iscontains[2]"), out);
    }

    @Test
    void rowZeroCannotBeDeleted() {
        String out = run("select sectionentry 0", "item advcontoolbarap deleteentry", "show");
        assertTrue(out.contains("tip: 不能删除第一行。"), out);
        assertEquals(3, column("left").size());
        // After the last row is deleted, row 1 becomes the open-ended section and its inclusive
        // flag is reset.
        run("set sectionentry.iscontains[1] true", "select sectionentry 2", "item advcontoolbarap deleteentry");
        assertEquals("[【0 ，30d）, 【30d，+∞）]", column("sectiondesc").toString());
        assertEquals(false, value("iscontains", 1));
    }

    @Test
    void quickFillReplacesTheRowsWithEqualSections() {
        String out = run("item advcontoolbarap section_fill", "child", "set gap 2", "set gapunit m", "set sectioncount 51", "click btnok", "show");
        // A section count of 51 is refused; the limit is 50.
        assertTrue(out.contains("tip: 区间段个数只能录入小于等于50的整数。"), out);
        run("set sectioncount 3", "click btnok");
        // Three sections 2 months apart start at 0, 2 and 4.
        assertEquals("[0, 2, 4]", column("left").toString());
        assertEquals("[【0 ，2m）, 【2m，4m）, 【4m，+∞）]", column("sectiondesc").toString());
    }

    @Test
    void aConfigurationInUseOpensReadOnly() {
        run("op save");
        Object pk = host.view().getModel().getValue("id");
        run("data mrm_gap_analysis {\"id\": 9, \"billno\": \"GAP\", \"sectioncfg\": " + pk + "}");
        String out = run("open mrm_section_cfg " + pk, "show");
        assertEquals(OperationStatus.VIEW, host.view().getFormShowParameter().getStatus());
        // A gap analysis bill that references the configuration makes the editor open in VIEW
        // status and lock its fields.
        assertTrue(out.contains("tip: 该缺口区间段配置已被“重定价缺口分析”引用，不允许修改。"), out);
        assertTrue(run("set sectionentry.left[1] 10").contains("refused: left is locked"));
    }
}
