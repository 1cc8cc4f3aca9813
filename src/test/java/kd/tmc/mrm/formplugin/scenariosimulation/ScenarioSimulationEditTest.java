/*
 * Tests the scenario simulation editor. Areas covered: status handling on open and save; locking
 * the scenario type while a sensitivity analysis uses the scenario; reference-rate rows that must
 * share currency and market without repeating across rows or cards; pickers that hide values used
 * elsewhere; section quick fill, insert and delete rules for the sectioned modes; extra cards;
 * header defaults; and read-only curve detail. Every test starts from the same seeded markets,
 * rates, yield lines and two scenarios.
 */
package kd.tmc.mrm.formplugin.scenariosimulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptHost;
import host.ScriptTestBase;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

class ScenarioSimulationEditTest extends ScriptTestBase {
    @BeforeEach
    void seed() {
        // Rates 11 and 12 are CNY on market 5, 13 is CNY on market 6, and 14 is USD on market 5.
        // Scenario 61 has status C and 62 has status A.
        run("data bd_currency {\"id\": 1, \"number\": \"CNY\"}", "data bd_currency {\"id\": 2, \"number\": \"USD\"}",
                "data md_loanmarket {\"id\": 5, \"number\": \"IBK\"}", "data md_loanmarket {\"id\": 6, \"number\": \"LPR\"}",
                "data md_referencerate {\"id\": 11, \"number\": \"SHIBOR3M\", \"currency\": 1, \"market\": 5}",
                "data md_referencerate {\"id\": 12, \"number\": \"SHIBOR6M\", \"currency\": 1, \"market\": 5}",
                "data md_referencerate {\"id\": 13, \"number\": \"LPR1Y\", \"currency\": 1, \"market\": 6}",
                "data md_referencerate {\"id\": 14, \"number\": \"SOFR3M\", \"currency\": 2, \"market\": 5}",
                "data bos_org {\"id\": 100, \"number\": \"ORG1\"}",
                "data md_yieldline {\"id\": 51, \"number\": \"GOV\", \"fintoolentry\": [{\"term_fin\": \"1y\", \"quote_fin\": 3, \"isforcurve_fin\": true}]}",
                "data md_yieldline {\"id\": 52, \"number\": \"CDB\", \"fintoolentry\": [{\"term_fin\": \"1y\", \"quote_fin\": 4, \"isforcurve_fin\": true}]}",
                "data mrm_scenario_simulation {\"id\": 61, \"number\": \"SC01\", \"name\": \"甲\", \"org\": 100, \"status\": \"C\"}",
                "data mrm_scenario_simulation {\"id\": 62, \"number\": \"SC02\", \"name\": \"乙\", \"org\": 100, \"status\": \"A\"}");
    }

    /**
     * Renders a row's field as printed text.
     */
    private String rates(String field, int row) {
        return ScriptHost.text(value(field, row));
    }

    /**
     * Collects one field from every row of the named entry.
     */
    private List<Object> column(String field, String entry) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < host.view().getModel().getEntryRowCount(entry); i++) {
            values.add(value(field, i));
        }
        return values;
    }

    @Test
    void auditedScenarioOpensEditableAndSaveResetsStatus() {
        run("open mrm_scenario_simulation 61");
        // A scenario with status C still opens for editing.
        assertEquals(OperationStatus.EDIT, host.view().getStatus());
        run("set name 甲二", "op save");
        // Saving sets the status to "A" and leaves no pending change.
        assertEquals("A", value("status"));
        assertFalse(host.view().getModel().getDataChanged());
    }

    @Test
    void scenarioTypeLockedOnlyWhileASensitivityAnalysisUsesIt() {
        run("data mrm_sensitivity {\"id\": 71, \"scenariosimulation\": [61]}");
        String out = run("open mrm_scenario_simulation 61", "set scenariotype 2", "show");
        // Scenario 61 is used by sensitivity analysis 71, so its type field refuses the change and
        // carries a tip.
        assertTrue(out.contains("refused: scenariotype is locked"), out);
        assertTrue(out.contains("tips=当情景被敏感性分析使用时，情景类型不可修改。"), out);
        // Scenario 62 is not used, so its type changes freely.
        run("open mrm_scenario_simulation 62", "set scenariotype 2");
        assertEquals("2", value("scenariotype"));
    }

    @Test
    void ratesOfARowMustShareCurrencyAndMarket() {
        run("open mrm_scenario_simulation", "set entryentity1.e_refrate1[0] [11,12]");
        // 13 differs in market and 14 in currency; each is refused, and the row keeps its earlier
        // pair.
        for (String other : new String[]{"13", "14"}) {
            String out = run("set entryentity1.e_refrate1[0] [11," + other + "]", "show");
            assertTrue(out.contains("tip: 只能选择同一借贷市场下同一币种、不同期限的参考利率。"), out);
            assertEquals("[SHIBOR3M, SHIBOR6M]", rates("e_refrate1", 0));
        }
    }

    @Test
    void noTwoRowsOrCardsRepeatACurrencyAndMarket() {
        run("open mrm_scenario_simulation", "set entryentity1.e_refrate1[0] [11]", "addrow entryentity1");
        String out = run("set entryentity1.e_refrate1[1] [12]", "show");
        // Rate 12 repeats row 0's CNY/market-5 pair, so the row is left empty; LPR1Y on market 6
        // is then accepted.
        assertTrue(out.contains("tip: 借贷市场和币种与第1行分录重复，请检查。"), out);
        assertEquals("[]", rates("e_refrate1", 1));
        run("set entryentity1.e_refrate1[1] [13]");
        assertEquals("[LPR1Y]", rates("e_refrate1", 1));

        // The same rule holds across cards; the tip names a card instead of a row.
        run("set ratechangemode1 2", "set byrate true", "set entryentity5.e_refrate5[0] [11]", "click addcardpanel5");
        out = run("set entryentity5.e_refrate5[1] [12]", "show");
        assertTrue(out.contains("tip: 借贷市场和币种与第1个卡片重复，请检查。"), out);
        assertEquals("[]", rates("e_refrate5", 1));
    }

    @Test
    void lookUpHidesRatesPickedOnOtherRows() {
        run("open mrm_scenario_simulation", "set entryentity1.e_refrate1[0] [11,12]", "addrow entryentity1",
                "set entryentity1.e_refrate1[1] [13]");
        // Row 1's picker hides 11 and 12, which row 0 uses. Row 0's picker hides 13, which row 1
        // uses.
        assertTrue(run("f7 entryentity1.e_refrate1[1]").contains("f7 md_referencerate: [LPR1Y, SOFR3M]"));
        String out = run("f7 entryentity1.e_refrate1[0]");
        assertTrue(out.contains("f7 md_referencerate: [SHIBOR3M, SHIBOR6M, SOFR3M]"), out);
    }

    @Test
    void referenceRateRowsCanBeThinnedButNotEmptied() {
        run("open mrm_scenario_simulation", "addrow entryentity1");
        // Deleting every row is refused and both rows remain. Deleting a single row is allowed.
        String out = run("select entryentity1 0 1", "op deleteentry", "show");
        assertTrue(out.contains("tip: 当打开按照参考利率设置利率变动时，请至少设置一行参考利率变动项。"), out);
        assertEquals(2, host.view().getModel().getEntryRowCount("entryentity1"));
        run("delrow entryentity1 1");
        assertEquals(1, host.view().getModel().getEntryRowCount("entryentity1"));
        // The page-cache flag for a user-driven delete is cleared once the deletion is handled.
        assertNull(host.view().getPageCache().get(ScenarioSimulationEdit.IS_USER_DELETING_ENTRY));
    }

    /** Cards of the curve change: quick fill, brackets, insert, the delete rules and a refill. */
    @Test
    void curveChangeSectionsFollowTheirRules() {
        // Three 3-month sections with a 5 bp step get 5, 10 and 15 bp, the step times the
        // section's position.
        run("open mrm_scenario_simulation", "set ratechangemode1 2", "set sectioncount1 3", "set gap1 3",
                "set gapunit1 m", "set rateslowlybp1 5", "op section_fill1");
        assertEquals("[【0 ，3m）, 【3m，6m）, 【6m，+∞）]", column("sectiondesc6", "entryentity6").toString());
        assertEquals("[5, 10, 15]", ScriptHost.text(column("e_bp6", "entryentity6")));

        run("set entryentity6.iscontains6[0] true");
        assertEquals("[【0 ，3m】, （3m，6m）, 【6m，+∞）]", column("sectiondesc6", "entryentity6").toString());
        // The row inserted after row 1 takes left 4 and inherits row 1's unit "m".
        run("select entryentity6 1", "op section_insert1", "set entryentity6.left6[2] 4");
        assertEquals("[【0 ，3m】, （3m，4m）, 【4m，6m）, 【6m，+∞）]", column("sectiondesc6", "entryentity6").toString());
        assertEquals("m", value("unit6", 2));

        // Row 0 cannot be deleted.
        assertTrue(run("delrow entryentity6 0", "show").contains("tip: 不能删除第一行。"));
        // After row 3 is deleted, row 2 becomes open-ended and its inclusive flag is reset.
        run("set entryentity6.iscontains6[2] true", "delrow entryentity6 3");
        assertEquals("[【0 ，3m】, （3m，4m）, 【4m，+∞）]", column("sectiondesc6", "entryentity6").toString());
        assertEquals(false, value("iscontains6", 2));
        run("delrow entryentity6 2");
        // Two sections are the minimum, so deleting down to one is refused.
        assertTrue(run("delrow entryentity6 1", "show").contains("tip: 请至少设置2个区间段。"));

        // Filling over existing rows asks first; answering Yes rebuilds 0, 3, 6.
        String out = run("op section_fill1", "show");
        assertTrue(out.contains("confirm: 清空当前数据并重新填充数据?"), out);
        run("answer Yes");
        assertEquals("[0, 3, 6]", column("left6", "entryentity6").toString());
    }

    @Test
    void sectionInputsAreChecked() {
        run("open mrm_scenario_simulation", "set scenariotype 2", "set ratechangemode 2", "set sectioncount 3");
        // Zero is refused, and the count keeps its previous 3.
        assertTrue(run("set sectioncount 0", "show").contains("tip: 请输入大于0的数值。"));
        assertEquals(3, value("sectioncount"));
        run("set gap 1", "set gapunit y", "op section_fill");
        // A fill with a 1-year gap gives bounds 0, 1, 2. Row 1 must stay below row 2's bound of 2.
        assertTrue(run("set entryentity4.left[1] 2", "show").contains("tip: 请设置小于2的数。"));
        // Row 2 is raised to 5 first, so 4 fits on row 1; setting 4 before 5 would be refused.
        run("set entryentity4.left[2] 5", "set entryentity4.left[1] 4");
        assertEquals("[0, 4, 5]", column("left", "entryentity4").toString());
        assertTrue(run("set entryentity4.left[2] 4", "show").contains("tip: 请设置大于4的数。"));
        // Insert needs exactly one selected row.
        assertTrue(run("select entryentity4 0 1", "op section_insert", "show").contains("tip: 不能多选，请选中一条数据。"));
        run("set sectioncount1 1", "set gap1 1", "set gapunit1 d");
        // A fill with fewer than two sections is refused and creates no rows.
        assertTrue(run("op section_fill1", "show").contains("tip: “区间段个数”不能少于2。"));
        assertEquals(0, host.view().getModel().getEntryRowCount("entryentity6"));
    }

    @Test
    void extraCardsOnlyWhileByRateAndTurningItOffKeepsCardZero() {
        run("open mrm_scenario_simulation", "set ratechangemode1 2");
        assertFalse(host.view().isVisible("addcard5"));
        run("set byrate true", "click addcardpanel5");
        assertTrue(host.view().isVisible("addcard5"));
        // The first card is the standard one, and an added card is not.
        assertEquals("[true, false]", column("e_isstandard5", "entryentity5").toString());
        // Turning byrate on also sets yieldcurvebyrate.
        assertEquals(true, value("yieldcurvebyrate"));
        run("set byrate false");
        // Turning byrate off keeps only card 0.
        assertEquals(1, host.view().getModel().getEntryRowCount("entryentity5"));
        assertNull(host.view().getPageCache().get(ScenarioSimulationEdit.IS_USER_DELETING_ENTRY));
    }

    @Test
    void parallelRowsTakeHeaderDefaultsAndCurvesStayUnique() {
        run("open mrm_scenario_simulation", "set scenariotype 2", "set yieldcurveupordown down", "set yieldcurvebp 12.5",
                "addrow entryentity2");
        // A new parallel row copies the header direction and basis points.
        assertEquals("down", value("e_upordown2", 1));
        assertEquals("12.5", ScriptHost.text(value("e_bp2", 1)));
        run("set entryentity2.e_yieldcurve2[0] 52", "set entryentity2.e_yieldcurve2[1] 52");
        // Curve 52 is already on row 0, so row 1 is cleared.
        assertNull(value("e_yieldcurve2", 1));
        // The header picker hides 52, which a row uses.
        assertTrue(run("f7 yieldcurve").contains("f7 md_yieldline: [GOV]"));
        run("set yieldcurve 51");
        // Once the header takes 51, nothing is left for row 1: 51 is on the header and 52 is on
        // row 0.
        assertTrue(run("f7 entryentity2.e_yieldcurve2[1]").contains("f7 md_yieldline: []"));
    }

    @Test
    void randomModeCardZeroMirrorsTheHeaderCurve() {
        run("open mrm_scenario_simulation", "set scenariotype 2", "set ratechangemode 2", "set yieldcurve 51");
        // In random mode, card 0 takes the header curve and is not editable.
        assertEquals(51L, ((kd.bos.dataentity.entity.DynamicObject) value("e_yieldcurve3", 0)).getPkValue());
        assertFalse(host.view().isEditable("e_yieldcurve3", 0));
        assertFalse(host.view().isVisible("addcard"));
        run("set yieldcurvebyrate true", "click addcardpanel");
        // Both pickers offer only CDB.
        assertTrue(run("f7 entryentity3.e_yieldcurve3[1]").contains("f7 md_yieldline: [CDB]"));
        assertTrue(run("f7 yieldcurve").contains("f7 md_yieldline: [CDB]"));
    }

    @Test
    void yieldCurveOpensReadOnly() {
        run("open mrm_scenario_simulation", "set scenariotype 2", "set yieldcurve 51", "set entryentity2.e_yieldcurve2[0] 52");
        for (String field : new String[]{"yieldcurve", "entryentity2.e_yieldcurve2[0]"}) {
            run("detail " + field);
            List<kd.bos.form.FormShowParameter> shown = host.view().getShownForms();
            BillShowParameter p = (BillShowParameter) shown.get(shown.size() - 1);
            assertEquals("md_yieldline", p.getFormId());
            assertEquals(OperationStatus.VIEW, p.getStatus());
            // Each detail opens the yield line in VIEW status on a new main tab.
            assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        }
        // Exactly one form is shown per detail command.
        assertEquals(2, host.view().getShownForms().size());
    }
}
