/*
 * Drives the rate-simulation test form that the simulatetest operation opens from a stored
 * scenario. Each test seeds a scenario, opens it, runs the operation and moves to the child form.
 * It then picks test currencies and a forex quote, and checks the current and simulated rates
 * worked out per row. The cases cover ranked percent offsets, defined absolute values, per-section
 * offsets and the ten-currency cap. Rates depend on the quote chosen in forexprice, so that field
 * is set after the currencies, or changed, to trigger each recalculation.
 */
package kd.tmc.mrm.formplugin.exscenariosimulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;

class ExScenarioSimulationTestEditTest extends ExScenarioTestBase {
    private IDataModel model() {
        return host.view().getModel();
    }

    @Test
    void rankedScenarioSimulatesFromTheQuote() {
        // A ranked scenario with two percent columns: +5.25% and -10% are applied to each row's
        // current rate.
        scenario(501, "rank", "percent", 2, "[{\"simulateexrate1\": 5.25, \"simulateexrate2\": -10}]");
        run("open mrm_ex_scenario_sim 501", "op simulatetest", "child");
        // The F7 leaves out id 11, which is CNY, the currency scenario() gives the scenario
        // itself.
        assertTrue(run("f7 testcurrency").contains("f7 filter: id not in [11]"));
        run("set testcurrency [12,13]", "set forexprice 31");
        // Rows follow the order of the picked ids: 12 is USD and 13 is EUR.
        assertEquals(Arrays.asList("USD", "EUR"), column("simulateentry", "simulatecurrency"));
        // USD/CNY buys at 7.1: 7.1 x 1.0525 = 7.47275 and 7.1 x 0.9 = 6.39
        assertAmount("7.1", value("exrate", 0));
        assertAmount("7.47275", value("simulateexrate1", 0));
        assertAmount("6.39", value("simulateexrate2", 0));
        // EUR is quoted as CNY/EUR selling at 0.128: 1 / 0.128 = 7.8125, x 1.0525 = 8.22265625
        assertAmount("7.8125", value("exrate", 1));
        assertAmount("8.22265625", value("simulateexrate1", 1));
        // Editing row 0's current rate redoes only that row: 7 x 1.0525 = 7.3675 and 7 x 0.9 =
        // 6.3, while row 1 stays at 8.22265625.
        run("select simulateentry 0", "set simulateentry.exrate[0] 7");
        assertAmount("7.3675", value("simulateexrate1", 0));
        assertAmount("6.3", value("simulateexrate2", 0));
        assertAmount("8.22265625", value("simulateexrate1", 1));
    }

    @Test
    void newQuoteKeepsTheSelectedRowsOwnRates() {
        // A single +10% column, checked against quote 32 after quote 31 was in place.
        scenario(501, "rank", "percent", 1, "[{\"simulateexrate1\": 10}]");
        run("data md_forexquote {\"id\": 32, \"number\": \"FX2\", \"entryentity\": [{\"fxquote\": \"USD/CNY\", \"buyprice\": 7, "
                + "\"sellprice\": 7.1}, {\"fxquote\": \"CNY/EUR\", \"buyprice\": 0.124, \"sellprice\": 0.125}]}");
        run("open mrm_ex_scenario_sim 501", "op simulatetest", "child", "set testcurrency [12,13]", "set forexprice 31",
                "select simulateentry 0", "set forexprice 32");
        // From quote 32, USD/CNY buys at 7, so 7 x 1.1 = 7.7. CNY/EUR sells at 0.125, so 1 / 0.125
        // = 8 and 8 x 1.1 = 8.8.
        assertAmount("7.7", value("simulateexrate1", 0));
        assertAmount("8.8", value("simulateexrate1", 1));
        // Clearing the quote zeroes both the current rate and the simulated rate.
        run("set forexprice");
        assertAmount("0", value("exrate", 0));
        assertAmount("0", value("simulateexrate1", 0));
    }

    @Test
    void definedValueScenarioShowsItsRatesAndMissingPairs() {
        // A defined-value scenario stores absolute rates per currency: 7.8 for USD (12) and 0.9
        // for HKD (14).
        scenario(502, "define", "value", 1, "[{\"simulatecurrency\": 12, \"simulateexrate1\": 7.8}, {\"simulatecurrency\": 14, \"simulateexrate1\": 0.9}]");
        run("open mrm_ex_scenario_sim 502", "op simulatetest", "child");
        assertAmount("7.8", value("simulateexrate1", 0));
        // The stored value is also kept in simulateexrate1_ori.
        assertAmount("7.8", value("simulateexrate1_ori", 0));
        String out = run("set forexprice 31", "show");
        // FX1 has no HKD/CNY pair, so a tip names the pair and quote. Row 1's current rate stays
        // 0, while USD takes 7.1 from the quote and keeps its defined 7.8.
        assertTrue(out.contains("tip: 货币对“HKD/CNY”在外汇报价“FX1”中未设置报价方式，请设置报价方式来获取当前汇率。"), out);
        assertAmount("7.1", value("exrate", 0));
        assertAmount("7.8", value("simulateexrate1", 0));
        assertAmount("0", value("exrate", 1));
    }

    @Test
    void eachSectionUsesItsOwnOffsets() {
        // A multi-section scenario: section A starts at 0 months and has two sub-rows, and section
        // B starts at 6 months with its own +2% offset.
        run("data mrm_ex_scenario_sim {\"id\": 503, \"number\": \"S503\", \"name\": \"M\", \"org\": 1, \"currency\": 11, \"scenariomethod\": \"rank\", "
                + "\"rankcount\": 3, \"sectiontype\": \"multi\", \"simulateform\": \"percent\", \"simulatenum\": 1, \"sectionentry\": ["
                + "{\"left\": 0, \"unit\": \"m\", \"sectiondesc\": \"A\", \"simulatesubentry\": [{\"subsimulateexrate1\": 1}, {\"subsimulateexrate1\": 1}]},"
                + "{\"left\": 6, \"unit\": \"m\", \"sectiondesc\": \"B\", \"simulatesubentry\": [{\"subsimulateexrate1\": 2}]}]}");
        String out = run("open mrm_ex_scenario_sim 503", "op simulatetest", "child", "set forexprice 31", "set testcurrency [12]", "show");
        assertTrue(out.contains("text=区间段A汇率模拟测试："), out);
        // 7.1 x 1.01 = 7.171 in section A, 7.1 x 1.02 = 7.242 in section B
        assertAmount("7.171", model().getValue("subsimulateexrate1", 0, 0));
        assertAmount("7.242", model().getValue("subsimulateexrate1", 0, 1));
        // Adds C0 to C7 (ids 40 to 47), so eleven ids are picked below, one over the cap of ten.
        currencies(8);
        out = run("set testcurrency [12,13,14,40,41,42,43,44,45,46,47]", "show");
        assertTrue(out.contains("tip: 最多可自定义10个币种进行汇率模拟。"), out);
        // The refused pick leaves the sub-entry with its earlier single USD row.
        assertEquals(1, model().getEntryRowCount("simulatesubentry"));
    }
}
