/*
 * Tests the dialog that fills simulated rates over a range. Each test opens a new scenario with
 * the rank method and opens the build dialog as the child view. A valid range and interval fill
 * the rate columns, set simulatenum and return to the scenario. A bad input keeps the dialog open
 * with a tip.
 */
package kd.tmc.mrm.formplugin.exscenariosimulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExScenarioSimulationBuildEditTest extends ExScenarioTestBase {
    @BeforeEach
    void openDialog() {
        run("open mrm_ex_scenario_sim", "set scenariomethod rank", "op buildsimulate", "child");
    }

    /**
     * Refusal is shown by both the tip and the dialog still being the current form.
     */
    private void assertRefused(String tip, String left, String right, String interval) {
        String out = run("set leftsimulateexrate " + left, "set rightsimulateexrate " + right, "set interval " + interval, "click btnok", "show");
        assertTrue(out.contains("tip: " + tip), out);
        assertEquals("mrm_ex_scenario_sim_build", host.view().getFormId());
    }

    @Test
    void rangeFillsEveryRowAndShowsItsColumns() {
        // With a step of 5, −10 to 10 gives five points: −10, −5, 0, 5, 10, so column i holds −15
        // + 5i.
        run("set leftsimulateexrate -10", "set rightsimulateexrate 10", "set interval 5", "click btnok");
        assertEquals("mrm_ex_scenario_sim", host.view().getFormId());
        assertEquals(5, value("simulatenum"));
        for (int i = 1; i <= 5; i++) {
            assertEquals(Arrays.asList(String.valueOf(-15 + 5 * i)), column("simulateentry", "simulateexrate" + i));
        }
        // A second fill over 1 to 10 yields four columns ending at 10, and the fifth column from
        // the first fill is reset to 0.
        run("op buildsimulate", "child", "set leftsimulateexrate 1", "set rightsimulateexrate 10", "set interval 4", "click btnok");
        assertEquals(4, value("simulatenum"));
        assertEquals(Arrays.asList("10"), column("simulateentry", "simulateexrate4"));
        assertEquals(Arrays.asList("0"), column("simulateentry", "simulateexrate5"));
    }

    @Test
    void badRangesAndIntervalsAreRefusedWithTheirTips() {
        // A left end of 120 is not kept; the field stays zero.
        run("set leftsimulateexrate 120");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value("leftsimulateexrate")));
        assertRefused("模拟汇率左端和右端不能均为0。", "0", "0", "1");
        assertRefused("右端的数值必须大于左端数值。", "5", "1", "1");
        assertRefused("间隔点超出范围，请重新录入。", "-10", "10", "25");
        assertRefused("间隔点不能为0，请重新录入。", "-10", "10", "0");
        assertRefused("间隔点不能为0，请重新录入。", "-10", "10", "-1");
        // A step of 4 over −10 to 10 needs six points, one more than the five allowed.
        assertRefused("最多可设置5个汇率模拟情景，请重新录入间隔点或修改模拟汇率范围。", "-10", "10", "4");
    }

    @Test
    void sectionFillNeedsACurrencyInTheFirstSection() {
        // Under the define method with several sections, the fill is refused until sections exist
        // and then until a currency is chosen.
        run("close", "set scenariomethod define", "set sectiontype multi");
        assertTrue(run("op buildsubsimulate", "show").contains("tip: 还未添加区间段，请添加。"));
        run("addrow sectionentry", "addrow sectionentry");
        assertTrue(run("op buildsubsimulate", "show").contains("tip: 还未添加币种，请添加。"));
        // Back under rank with two sections, −2 to 2 by 2 gives three points; section 1's third
        // column holds 2.
        run("set scenariomethod rank", "set sectiontype multi", "addrow sectionentry", "addrow sectionentry", "op buildsubsimulate", "child",
                "set leftsimulateexrate -2", "set rightsimulateexrate 2", "set interval 2", "click btnok", "select sectionentry 1");
        assertEquals(Arrays.asList("2"), column("simulatesubentry", "subsimulateexrate3"));
        assertEquals(3, value("simulatenum"));
    }
}
