/*
 * Tests that the scenario simulation list shows only scenarios whose org is enabled: the scenario
 * on disabled org 101 is left out.
 */
package kd.tmc.mrm.formplugin.scenariosimulation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ScriptTestBase;

class ScenarioSimulationListTest extends ScriptTestBase {
    @Test
    void listShowsOnlyScenariosOfPermittedOrgs() {
        String out = run("data bos_org {\"id\": 100, \"number\": \"ORG1\", \"name\": \"总部\"}",
                "data bos_org {\"id\": 101, \"number\": \"ORG2\", \"name\": \"停用\", \"enable\": \"0\"}",
                "data mrm_scenario_simulation {\"id\": 61, \"number\": \"SC01\", \"name\": \"甲\", \"org\": 100}",
                "data mrm_scenario_simulation {\"id\": 62, \"number\": \"SC02\", \"name\": \"乙\", \"org\": 101}",
                "list mrm_scenario_simulation", "show");
        // Exactly one row is listed: SC01 appears and SC02 does not.
        assertTrue(out.contains("1 rows") && out.contains("number=SC01") && !out.contains("number=SC02"), out);
    }
}
