/*
 * Tests the scenario simulation form. A new scenario takes its currency from the org, and
 * switching the method, section type or simulate form resets whatever depends on them. Rank counts
 * and rates are range-checked when entered. The currency picker leaves out the local currency and
 * those already chosen, and at most ten currencies can be picked. Sections share the same
 * currencies. Rate columns can be added up to five, and deleting one shifts the later columns
 * left. visible() reads a grid column's visible state.
 */
package kd.tmc.mrm.formplugin.exscenariosimulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;

class ExScenarioSimulationEditTest extends ExScenarioTestBase {
    /**
     * Reads the visible property that the form set on one column of the entry grid.
     */
    private Object visible(String grid, String column) {
        return ((EntryGrid) host.view().getControl(grid)).getColumnProperties().get(column).get("visible");
    }

    @Test
    void newScenarioTakesOrgCurrencyAndChecksMethodAndSection() {
        run("open mrm_ex_scenario_sim", "set number N1", "set name N");
        assertEquals("CNY", ((DynamicObject) value("currency")).getString("number"));
        assertEquals(0, host.view().getModel().getEntryRowCount("simulateentry"));
        // Choosing rank adds the single rate row.
        run("set scenariomethod rank");
        assertEquals(1, host.view().getModel().getEntryRowCount("simulateentry"));
        // Saving under rank requires a rank count.
        assertTrue(run("op save", "show").contains("error: 请填写“排名数”。"));
        run("set rankcount 3", "set sectiontype single");
        // A section value not in the y/m/d pattern is refused and cleared.
        String out = run("set sectionvalue 1y6x", "show");
        assertTrue(out.contains("error: 汇率波动区间需按照**y**m**d格式录入。"), out);
        assertEquals("", value("sectionvalue"));
        out = run("set sectionvalue 1y6m", "op save", "show");
        assertTrue(out.contains("success: 保存成功。"), out);
        assertEquals("A", value("status"));
        assertTrue(run("f7 org").contains("f7 bos_org: [HQ, HK]"));
        // Switching to define removes the rate row and resets the rank count to 0.
        run("set scenariomethod define");
        assertEquals(0, host.view().getModel().getEntryRowCount("simulateentry"));
        assertEquals(0, value("rankcount"));
    }

    @Test
    void referencedScenarioShowsTipAndCopyRederivesCurrency() {
        // Scenario 502 belongs to org 2 and shows two rates; sensitivity record 601 refers to it.
        run("data mrm_ex_scenario_sim {\"id\": 502, \"number\": \"S502\", \"name\": \"HK\", \"org\": 2, \"currency\": 11, \"simulatenum\": 2}",
                "data mrm_exrate_sensitivity {\"id\": 601, \"scenariosimulation\": 502}");
        String out = run("open mrm_ex_scenario_sim 502", "show");
        assertTrue(out.contains("tip: 已被敏感性分析单据引用，不能修改。"), out);
        // With simulatenum 2 the second rate column is visible.
        assertEquals(true, visible("simulateentry", "simulateexrate2"));
        run("op copy");
        // The copy takes its currency again from its org, which gives HKD.
        assertEquals("HKD", ((DynamicObject) value("currency")).getString("number"));
    }

    @Test
    void switchesResetWhatDependsOnThem() {
        run("open mrm_ex_scenario_sim", "set scenariomethod rank", "op addsimulateexrate", "set simulateentry.simulateexrate2[0] 4",
                "set sectiontype multi");
        // Changing to several sections clears the main rate rows, and the rate count drops back to
        // 1.
        assertEquals(0, host.view().getModel().getEntryRowCount("simulateentry"));
        assertEquals(1, value("simulatenum"));
        run("addrow sectionentry", "addrow sectionentry");
        // Each added section keeps one row in the sub entry.
        assertEquals(Arrays.asList("1"), column("simulatesubentry", "subkeyfield"));
        // Going back to no sections removes them and restores one main rate row.
        run("set sectiontype none");
        assertEquals(0, host.view().getModel().getEntryRowCount("sectionentry"));
        assertEquals(1, host.view().getModel().getEntryRowCount("simulateentry"));
        // Switching the simulate form resets the entered 6 to 0 and changes the label.
        run("set simulateentry.simulateexrate1[0] 6", "set simulateform value");
        assertEquals(Arrays.asList("0"), column("simulateentry", "simulateexrate1"));
        assertTrue(run("show").contains("text=汇率模拟："));
    }

    @Test
    void postBackRefusesRankCountsAndRatesOutOfRange() {
        run("open mrm_ex_scenario_sim", "set scenariomethod rank");
        // 21 is over the limit of 20 and is reset to 0, while 20 is kept.
        assertTrue(run("set rankcount 21", "show").contains("field tip rankcount: 输入数值要大于0且小于等于20"));
        assertEquals(0, value("rankcount"));
        run("set rankcount 20");
        assertEquals(20, value("rankcount"));
        // The default form allows −100 to 100, so 100.5 is refused and −100 kept; the value form
        // only requires a number above 0.
        assertTrue(run("set simulateentry.simulateexrate1[0] 100.5", "show").contains("tip: 输入数值要大于等于-100且小于等于100。"));
        run("set simulateentry.simulateexrate1[0] -100");
        assertEquals(Arrays.asList("-100"), column("simulateentry", "simulateexrate1"));
        run("set simulateform value");
        assertTrue(run("set simulateentry.simulateexrate1[0] 0", "show").contains("tip: 输入数值要大于0。"));
        run("set simulateentry.simulateexrate1[0] 7.2");
        assertEquals(Arrays.asList("7.2"), column("simulateentry", "simulateexrate1"));
    }

    @Test
    void currenciesComeFromTheListWithoutChosenOnesOrTheLocalOne() {
        String out = run("open mrm_ex_scenario_sim", "op addsimulatecurrency", "child", "show");
        assertTrue(out.contains("number=USD") && out.contains("number=HKD") && !out.contains("number=CNY"), out);
        // Rows 0 and 1, USD and EUR, become rate rows in that order.
        run("select list 0 1", "close");
        assertEquals(Arrays.asList("USD", "EUR"), column("simulateentry", "simulatecurrency"));
        out = run("op addsimulatecurrency", "child", "show");
        // USD and EUR are already chosen, so only HKD is left in the picker.
        assertTrue(out.contains("1 rows") && out.contains("number=HKD"), out);
        run("close", "select simulateentry 0", "op delsimulatecurrency");
        assertEquals(Arrays.asList("EUR"), column("simulateentry", "simulatecurrency"));
        // The last currency cannot be deleted; one row remains.
        assertTrue(run("op delsimulatecurrency", "show").contains("tip: 自定义敞口币种时，请至少选择一个币种模拟汇率。"));
        assertEquals(1, host.view().getModel().getEntryRowCount("simulateentry"));
    }

    @Test
    void atMostTenCurrencies() {
        currencies(10);
        run("open mrm_ex_scenario_sim", "op addsimulatecurrency", "child", "select list 0 1 2 3 4 5 6 7 8", "close");
        // With nine chosen, picking two more would pass ten, so the pick is refused and the count
        // stays at nine.
        String out = run("op addsimulatecurrency", "child", "select list 0 1", "close", "show");
        assertTrue(out.contains("tip: 最多可自定义10个币种进行汇率模拟。"), out);
        assertEquals(9, host.view().getModel().getEntryRowCount("simulateentry"));
        run("op addsimulatecurrency", "child", "select list 0", "close");
        // At ten, the add is refused before a picker opens, so the shown forms stay at three.
        out = run("op addsimulatecurrency", "show");
        assertTrue(out.contains("tip: 最多可自定义10个币种进行汇率模拟。"), out);
        assertEquals(10, host.view().getModel().getEntryRowCount("simulateentry"));
        assertEquals(3, host.view().getShownForms().size());
    }

    @Test
    void sectionsKeepTheSameCurrencies() {
        run("open mrm_ex_scenario_sim", "set sectiontype multi", "addrow sectionentry", "addrow sectionentry",
                "op addsubsimulatecurrency", "child", "select list 0 1", "close", "addrow sectionentry");
        for (int s = 0; s < 3; s++) {
            run("select sectionentry " + s);
            assertEquals(Arrays.asList("USD", "EUR"), column("simulatesubentry", "subsimulatecurrency"));
        }
        // Deleting USD in section 1 removes it from section 0 too.
        run("select sectionentry 1", "select simulatesubentry 0", "op delsubsimulatecurrency", "select sectionentry 0");
        assertEquals(Arrays.asList("EUR"), column("simulatesubentry", "subsimulatecurrency"));
        assertTrue(run("op delsubsimulatecurrency", "show").contains("tip: 自定义敞口币种时，请至少选择一个币种模拟汇率。"));
        // The rule also applies when no section is selected.
        assertTrue(run("select sectionentry", "select simulatesubentry 0", "op delsubsimulatecurrency", "show").contains("tip: 自定义敞口币种时，请至少选择一个币种模拟汇率。"));
        run("delrow sectionentry 2");
        // Removing section 1 would leave a single section, so the delete is refused and two
        // remain.
        assertTrue(run("delrow sectionentry 1", "show").contains("tip: 多区间段时，请至少设置2个区间段。"));
        assertEquals(2, host.view().getModel().getEntryRowCount("sectionentry"));
    }

    @Test
    void rateColumnsAddUpToFiveAndDeleteShiftsLeft() {
        run("open mrm_ex_scenario_sim", "set scenariomethod rank");
        for (int i = 2; i <= 5; i++) {
            // Each added column i is set to i, giving columns 2..5 the values 2..5.
            run("op addsimulateexrate", "set simulateentry.simulateexrate" + i + "[0] " + i);
        }
        assertTrue(run("op addsimulateexrate", "show").contains("tip: 最多可设置5个汇率模拟情景。"));
        // With no rate cell selected, deleting only tips.
        assertTrue(run("op delsimulateexrate", "show").contains("tip: 还未选择删除的模拟汇率，请选择。"));
        String out = run("set simulateentry.simulateexrate1[0] 1", "cell simulateentry simulateexrate2 0", "op delsimulateexrate", "show");
        assertTrue(out.contains("confirm: 确认要删除模拟汇率2？"), out);
        // Confirming deletes column 2: 3 and 5 shift into columns 2 and 4, column 5 is cleared and
        // hidden, and the count drops to 4.
        run("answer Yes");
        assertEquals(Arrays.asList("1"), column("simulateentry", "simulateexrate1"));
        assertEquals(Arrays.asList("3"), column("simulateentry", "simulateexrate2"));
        assertEquals(Arrays.asList("5"), column("simulateentry", "simulateexrate4"));
        assertEquals(Arrays.asList("0"), column("simulateentry", "simulateexrate5"));
        assertEquals(4, value("simulatenum"));
        assertEquals(false, visible("simulateentry", "simulateexrate5"));
        // The deletion also clears the selection, so another delete is refused.
        assertTrue(run("op delsimulateexrate", "show").contains("tip: 还未选择删除的模拟汇率，请选择。"));
    }

    @Test
    void sectionColumnsShiftInEverySection() {
        // Deleting column 1 in section 1 moves that section's 9 from column 3 into column 2 and
        // hides column 3.
        run("open mrm_ex_scenario_sim", "set scenariomethod rank", "set sectiontype multi", "addrow sectionentry", "addrow sectionentry",
                "op addsubsimulateexrate", "op addsubsimulateexrate", "select sectionentry 1",
                "set simulatesubentry.subsimulateexrate3[0] 9", "cell simulatesubentry subsimulateexrate1 0", "op delsubsimulateexrate", "answer Yes");
        assertEquals(Arrays.asList("9"), column("simulatesubentry", "subsimulateexrate2"));
        assertEquals(false, visible("simulatesubentry", "subsimulateexrate3"));
        assertFalse(run("show").contains("error"));
    }
}
