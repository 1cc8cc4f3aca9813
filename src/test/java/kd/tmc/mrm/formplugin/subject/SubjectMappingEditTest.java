/*
 * Tests the dialog that maps a leaf row of a subject system to a source bill type. The seed stores
 * three bill types, three enabled draft data sources (two rate and one exrate) and subjects 21–23.
 * twoLeaves opens a new system of the given risk type with three rows. map selects a row, clicks
 * map, makes the shown dialog current, filters on one bill type and confirms with ok. A refused ok
 * leaves the dialog current, so tests read the form id to tell whether the mapping went through.
 */
package kd.tmc.mrm.formplugin.subject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptTestBase;

class SubjectMappingEditTest extends ScriptTestBase {
    @BeforeEach
    void seed() {
        run("data bos_objecttype {\"id\": \"cfm_loanbill_b_l\", \"number\": \"cfm_loanbill_b_l\", \"name\": \"银行借款\"}",
                "data bos_objecttype {\"id\": \"cim_deposit\", \"number\": \"cim_deposit\", \"name\": \"定期存款\"}",
                "data bos_objecttype {\"id\": \"tm_forex\", \"number\": \"tm_forex\", \"name\": \"外汇即期\"}",
                "data bos_formmeta {\"id\": \"tm_forex\", \"number\": \"tm_forex\", \"name\": \"外汇即期\"}",
                "data mrm_draft_datasource {\"id\": 11, \"type\": \"rate\", \"sourcebill\": \"cfm_loanbill_b_l\", \"enable\": \"1\"}",
                "data mrm_draft_datasource {\"id\": 12, \"type\": \"rate\", \"sourcebill\": \"cim_deposit\", \"enable\": \"1\"}",
                "data mrm_draft_datasource {\"id\": 13, \"type\": \"exrate\", \"sourcebill\": \"tm_forex\", \"enable\": \"1\"}",
                "data mrm_subject {\"id\": 21, \"number\": \"S1\", \"name\": \"资产\"}",
                "data mrm_subject {\"id\": 22, \"number\": \"S2\", \"name\": \"负债\"}",
                "data mrm_subject {\"id\": 23, \"number\": \"S3\", \"name\": \"其他\"}");
    }

    private void twoLeaves(String riskType) {
        run("open mrm_subject_system", "set number SYS", "set name 科目体系", "set risktype " + riskType,
                "addrow subjecttreeentry", "set subjecttreeentry.subject[0] 21",
                "addrow subjecttreeentry", "set subjecttreeentry.subject[1] 22",
                "addrow subjecttreeentry", "set subjecttreeentry.subject[2] 23");
    }

    /**
     * Returns the text of the final show, where any tip from ok appears.
     */
    private String map(int row, String billType) {
        return run("select subjecttreeentry " + row, "click map", "child",
                "filter filtergrid billtype.name = " + billType, "op ok", "show");
    }

    @Test
    void mappingReturnsToTheRowAndSurvivesSaveAndReopen() {
        twoLeaves("rate");
        // The bill type is given by id; the filter command stores that id and looks up the
        // record's name, so 定期存款 is what the row must show.
        map(0, "cim_deposit");
        assertEquals("mrm_subject_system", host.view().getFormId());
        assertEquals("定期存款", value("map", 0));
        assertTrue(((String) value("mapping_tag", 0)).contains("cim_deposit"));
        run("op save");
        // A bare primary key opens the saved record in EDIT status, so these checks read stored
        // data rather than the model before save.
        run("open mrm_subject_system " + host.view().getModel().getDataEntity().getPkValue());
        assertEquals("定期存款", value("map", 0));
        assertTrue(((String) value("mapping_tag", 0)).contains("cim_deposit"));
    }

    @Test
    void billTypesMappedOnOtherRowsAreNotOffered() {
        twoLeaves("rate");
        map(0, "cim_deposit");
        // Row 0 already maps cim_deposit, so row 1's look-up offers only the loan bill, while row
        // 0 itself still gets both.
        String out = run("select subjecttreeentry 1", "click map", "child", "f7 filtergrid billtype.name");
        assertTrue(out.contains("f7 bos_objecttype: [cfm_loanbill_b_l]"), out);
        run("close");
        out = run("select subjecttreeentry 0", "click map", "child", "f7 filtergrid billtype.name");
        assertTrue(out.contains("f7 bos_objecttype: [cfm_loanbill_b_l, cim_deposit]"), out);
    }

    @Test
    void forexBillIsMappedOncePerDirection() {
        twoLeaves("exrate");
        // Rows 0 and 1 flow in and row 2 flows out; tm_forex may serve one row per direction.
        run("set subjecttreeentry.direct[0] in", "set subjecttreeentry.direct[1] in", "set subjecttreeentry.direct[2] out");
        map(0, "tm_forex");
        String out = run("select subjecttreeentry 1", "click map", "child", "f7 filtergrid billtype.name");
        // The look-up still offers tm_forex to row 1. The taken in-direction is only caught on ok,
        // which keeps the dialog open with a tip.
        assertTrue(out.contains("f7 bos_objecttype: [tm_forex]"), out);
        out = run("filter filtergrid billtype.name = tm_forex", "op ok", "show");
        assertTrue(out.contains("tip: 外汇即期已有流入方向的科目映射，请重新选择。"), out);
        assertEquals("mrm_subject_map", host.view().getFormId());
        run("close");
        map(2, "tm_forex");
        assertEquals("外汇即期", value("map", 2));
    }

    @Test
    void repeatedFieldIsRefused() {
        twoLeaves("rate");
        // Two filter rows on billtype.name make ok refuse with the repeated-field tip.
        String out = run("select subjecttreeentry 0", "click map", "child",
                "filter filtergrid billtype.name = cim_deposit", "filter filtergrid billtype.name = cfm_loanbill_b_l",
                "op ok", "show");
        assertTrue(out.contains("tip: 字段重复,请删除重复字段。"), out);
        assertEquals("mrm_subject_map", host.view().getFormId());
    }
}
