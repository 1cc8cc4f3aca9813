/*
 * Checks that the scenario-simulation list shows stored scenarios of every org. A scenario of org
 * 1 and another of org 2 both come back as rows.
 */
package kd.tmc.mrm.formplugin.exscenariosimulation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExScenarioSimulationListTest extends ExScenarioTestBase {
    @Test
    void listIsNotNarrowedToTheLoginOrg() {
        scenario(501, "rank", "percent", 1, "[{}]");
        // Scenario 502 is stored under org 2 with HKD, while scenario() always stores 501 under
        // org 1 with CNY.
        run("data mrm_ex_scenario_sim {\"id\": 502, \"number\": \"S502\", \"name\": \"HK\", \"org\": 2, \"currency\": 14}");
        String out = run("list mrm_ex_scenario_sim", "show");
        assertTrue(out.contains("2 rows"), out);
        assertTrue(out.contains("number=S501") && out.contains("number=S502"), out);
    }
}
