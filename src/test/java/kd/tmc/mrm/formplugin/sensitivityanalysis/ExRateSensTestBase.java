package kd.tmc.mrm.formplugin.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;

import host.ScriptHost;
import host.ScriptTestBase;
import kd.tmc.mrm.formplugin.exrateopen.ExRateGapScript;

/**
 * The FX gap case (draft of 2026-01-01, CNY base, USD at 7.1, EUR at 8): USD in 1100 (section 0)
 * and 210 (section 1), out -300 (section 0), all of org 51; EUR out -500 (section 2, org 52).
 * Scenarios: 501 rank 1, +5% and -10%; 502 USD only, +2% before day 20 and +4% from it;
 * 503 USD only, the rate 7.3 for 20 days; 504 as 501 with rank 2.
 */
abstract class ExRateSensTestBase extends ScriptTestBase {
    /**
     * Each entry is a script line that stores one scenario record by id. Scenarios 501 and 504
     * differ only in rankcount.
     */
    static final String[] SCENARIOS = {
        "data mrm_ex_scenario_sim {\"id\": 501, \"number\": \"R1\", \"name\": \"R1\", \"org\": 51, \"scenariomethod\": \"rank\", \"rankcount\": 1, "
            + "\"sectiontype\": \"none\", \"simulateform\": \"percent\", \"simulatenum\": 2, \"simulateentry\": [{\"simulateexrate1\": 5, \"simulateexrate2\": -10}]}",
        "data mrm_ex_scenario_sim {\"id\": 502, \"number\": \"M\", \"name\": \"M\", \"org\": 51, \"scenariomethod\": \"define\", \"sectiontype\": \"multi\", "
            + "\"simulateform\": \"percent\", \"simulatenum\": 1, \"sectionentry\": [{\"left\": 0, \"unit\": \"d\", \"simulatesubentry\": [{\"subsimulatecurrency\": 2, "
            + "\"subsimulateexrate1\": 2}]}, {\"left\": 20, \"unit\": \"d\", \"simulatesubentry\": [{\"subsimulatecurrency\": 2, \"subsimulateexrate1\": 4}]}]}",
        "data mrm_ex_scenario_sim {\"id\": 503, \"number\": \"V\", \"name\": \"V\", \"org\": 51, \"scenariomethod\": \"define\", \"sectiontype\": \"single\", "
            + "\"sectionvalue\": \"20d\", \"simulateform\": \"value\", \"simulatenum\": 1, \"simulateentry\": [{\"simulatecurrency\": 2, \"simulateexrate1\": 7.3}]}",
        "data mrm_ex_scenario_sim {\"id\": 504, \"number\": \"R2\", \"name\": \"R2\", \"org\": 51, \"scenariomethod\": \"rank\", \"rankcount\": 2, "
            + "\"sectiontype\": \"none\", \"simulateform\": \"percent\", \"simulatenum\": 2, \"simulateentry\": [{\"simulateexrate1\": 5, \"simulateexrate2\": -10}]}",
    };

    /**
     * These commands open a new bill and fill every input except the scenario, which save or the
     * test sets.
     */
    static final String[] BILL = {
        "open mrm_exrate_sensitivity", "set billno FXSA-1", "set org 51", "set currentanalysisobj 301", "set subjectsystem 31",
        "set sectioncfg 201", "set forexquote 81",
    };

    @BeforeEach
    void seed() {
        // The gap seed goes first, and SCENARIOS only add scenario records on top of it.
        run(ExRateGapScript.SEED);
        run(SCENARIOS);
    }

    /** A new bill on the scenario, saved; returns what the save and a show print. */
    protected String save(int scenario) {
        run(BILL);
        // The scenario must be one of 501 to 504 for the amounts in the tests to hold.
        return run("set scenariosimulation " + scenario, "op save", "show");
    }

    protected static String text(Object v) {
        return ScriptHost.text(v);
    }

    protected static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "7.1" matches 7.10, where BigDecimal.equals would not. A
        // value that is not a BigDecimal fails with a ClassCastException.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    /** The report row as the user reads it: currency, direction, exposure, balance, then balance and P&L per scenario. */
    protected String reportRow(int row, int scenarios) {
        // For example: "USD in 1310 9301 9766.05/465.05 8370.9/-930.1".
        StringBuilder sb = new StringBuilder(text(value("gapcurrency", row)) + " " + value("gapdirect", row));
        for (String f : new String[]{"gapamount", "balance"}) {
            sb.append(' ').append(text(value(f, row)));
        }
        // Scenarios are numbered from 1 to match the fields balance1 and pl1 through balanceN and
        // plN.
        for (int i = 1; i <= scenarios; i++) {
            sb.append(' ').append(text(value("balance" + i, row))).append('/').append(text(value("pl" + i, row)));
        }
        return sb.toString();
    }
}
