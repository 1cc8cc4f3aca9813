package kd.tmc.mrm.formplugin.sensitivityanalysis;

import org.junit.jupiter.api.BeforeEach;

import host.ScriptTestBase;
import kd.tmc.mrm.formplugin.rateopen.GapScript;

/**
 * The repricing-gap case of the gap tests, with the loan on LPR (91) and the forecast loan due
 * 03-10, calculated. Horizon 90 days from 2026-01-01 to 04-01; flows in it (gap date, days left):
 * 存款 +1000 (01-20, 71), +710 (USD 100 × 7.1; 02-15, 45); 借款 -500 (LPR; 02-15, 45), forecast -300 (03-10, 22).
 * Curve 95 is flat at 2%. Scenarios: 601 curve +100bp, 602 curve with LPR -50bp; 603 rates +100bp,
 * 604 rates -50bp, 605 LPR +100bp, 606 LPR -50bp, 607 +100bp for a month then -50bp (change only).
 */
abstract class SensTestBase extends ScriptTestBase {
    /**
     * These records are stored after GapScript.SEED and before the gap is calculated.
     */
    static final String[] SEED = {
        "data bd_currency {\"id\": 1, \"number\": \"CNY\", \"name\": \"人民币\", \"sign\": \"¥\"}",
        "data md_referencerate {\"id\": 91, \"number\": \"LPR1Y\", \"name\": \"LPR\"}",
        "data md_forexquote {\"id\": 82, \"number\": \"FQ02\"}",
        "data mrm_section_cfg {\"id\": 201, \"number\": \"SEC\", \"name\": \"区间\", \"sectionentry\": [{\"left\": 0, \"unit\": \"d\", \"sectiondesc\": \"【0 ，30d）\"}, "
            + "{\"left\": 30, \"unit\": \"d\", \"sectiondesc\": \"【30d，90d）\"}, {\"left\": 90, \"unit\": \"d\", \"sectiondesc\": \"【90d，+∞）\"}]}",
        "data mrm_rate_draft_data {\"id\": 403, \"billno\": \"DD3\", \"bizbillno\": \"LOAN-1\", \"sourcebillid\": 9003, \"ratedraft\": 41, "
            + "\"billtype\": \"cfm_loanbill_b_l\", \"org\": 51, \"currency\": 1, \"ratetype\": \"float\", \"referencerate\": 91, \"rateadjustdate\": \"2025-11-15\", "
            + "\"rateadjustcycle\": 3, \"rateadjustcycletype\": \"M\", \"capcashflowentry\": [{\"capdate\": \"2026-12-31\", \"capamount\": 500}]}",
        "data mrm_rate_predict_data {\"id\": 501, \"billno\": \"PD1\", \"billtype\": \"cfm_loanbill_b_l\", \"org\": 51, \"currency\": 1, \"ratetype\": \"fixed\", "
            + "\"capcashflowentry\": [{\"capdate\": \"2026-03-10\", \"capamount\": 300}]}",
        "data md_yieldline {\"id\": 95, \"number\": \"FLAT\", \"fintoolentry\": [{\"term_fin\": \"1y\", \"quote_fin\": 2.0, \"isforcurve_fin\": true}]}",
        "data mrm_scenario_simulation {\"id\": 601, \"number\": \"SC01\", \"name\": \"S1\", \"org\": 51, \"scenariotype\": \"2\", \"ratechangemode\": \"1\", "
            + "\"yieldcurve\": 95, \"yieldcurveupordown\": \"up\", \"yieldcurvebp\": 100}",
        "data mrm_scenario_simulation {\"id\": 602, \"number\": \"SC02\", \"name\": \"S2\", \"org\": 51, \"scenariotype\": \"2\", \"ratechangemode\": \"1\", "
            + "\"yieldcurve\": 95, \"yieldcurvebp\": 0, \"entryentity2\": [{\"e_yieldcurve2\": 95, \"e_refrate2\": [91], \"e_upordown2\": \"down\", \"e_bp2\": 50}]}",
        rates(603, "up", 100, ""), rates(604, "down", 50, ""), rates(605, "up", 100, "91"), rates(606, "down", 50, "91"),
        "data mrm_scenario_simulation {\"id\": 607, \"number\": \"SC07\", \"name\": \"S7\", \"org\": 51, \"scenariotype\": \"1\", \"ratechangemode1\": \"2\", "
            + "\"entryentity5\": [{\"e_isstandard5\": true, \"entryentity6\": [{\"left6\": 0, \"unit6\": \"m\", \"e_upordown6\": \"up\", \"e_bp6\": 100}, "
            + "{\"left6\": 1, \"unit6\": \"m\", \"e_upordown6\": \"down\", \"e_bp6\": 50}]}]}",
    };

    private static String rates(int id, String upOrDown, int bp, String rateIds) {
        // Id 603 gives number "SC03", and id 610 would give "SC10". An empty rateIds leaves the
        // reference-rate list empty. In the tests, such scenarios (603, 604) shift every row,
        // while [91] (605, 606) moves only the LPR loan.
        return "data mrm_scenario_simulation {\"id\": " + id + ", \"number\": \"SC" + (id - 600 < 10 ? "0" : "") + (id - 600) + "\", \"name\": \"S\", \"org\": 51, "
            + "\"scenariotype\": \"1\", \"ratechangemode1\": \"1\", \"entryentity1\": [{\"e_refrate1\": [" + rateIds + "], \"e_upordown1\": \"" + upOrDown + "\", \"e_bp1\": " + bp + "}]}";
    }

    /** The gap's id. */
    protected Object gapId;

    @BeforeEach
    void seedAndCalculateGap() {
        // The gap must be calculated from both seeds before any sensitivity bill refers to it.
        run(GapScript.SEED);
        run(SEED);
        run(GapScript.BILL);
        run("op bar_repricegap");
        // The id is read straight after the calculation, while the view still shows the gap.
        gapId = value("id");
    }

    /** A new bill on the gap with the scenarios ("[601,602]"), calculated; returns what calc and a show print. */
    protected String calc(String scenarios) {
        // Scenarios use list syntax such as "[601,602]". Calc also saves the bill.
        run("open mrm_sensitivity", "set billno SA-1", "set gapanalysis " + gapId, "set scenariosimulation " + scenarios);
        return run("op calc", "show");
    }
}
