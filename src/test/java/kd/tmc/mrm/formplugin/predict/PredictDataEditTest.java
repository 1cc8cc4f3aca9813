/*
 * Checks how the prediction form reacts to field changes. The bill type, repayment way, rate type
 * and SOFR flags show, hide and require fields, fill defaults and reshape combo lists. Term and
 * end date follow each other from the interest date. Counterparty and copy handling are also
 * covered. Each test starts from the shared seed with a fresh form, and later steps act on the
 * state earlier steps left.
 */
package kd.tmc.mrm.formplugin.predict;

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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;

class PredictDataEditTest extends ScriptTestBase {
    @BeforeEach
    void seed() {
        // Reuses the cash-flow test seed so the plans, currency and bank exist.
        run(CashflowTabPluginTest.SEED);
        run("open mrm_rate_predict_data");
    }

    private boolean visible(String key) {
        return host.view().isVisible(key);
    }

    private boolean must(String key) {
        // A null must-input flag counts as not required.
        return Boolean.TRUE.equals(((FieldEdit) host.view().getControl(key)).getMustInput());
    }

    private List<String> items(String key) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) host.view().getControl(key)).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    private String text(String field) {
        return ScriptHost.text(value(field));
    }

    @Test
    void billTypeDecidesTheFieldsShownAndRequired() {
        run("set billtype cfm_loanbill_b_l");
        assertTrue(visible("repaymentway") && visible("loanexpireadjustrule") && visible("fixrate"));
        assertFalse(visible("referencerate") || visible("stageplan") || visible("interestsettledplan"));
        assertTrue(must("loanexpireadjustrule") && must("calcintway") && must("fixrate"));
        assertFalse(must("publishprice"));

        run("set billtype cfm_loanbill_bond");
        assertTrue(must("publishprice") && must("ticketamt"));

        // Float rate and a base point are set before switching to a deposit, so the later switch
        // to a subscription can be seen to reset the base point.
        run("set ratetype float", "set basepoint 30", "set billtype cim_deposit");
        assertFalse(visible("repaymentway") || visible("loanexpireadjustrule") || visible("issofrrate"));
        assertTrue(visible("referencerate") && visible("basepoint") && must("referencerate"));
        assertTrue(visible("interestsettledplan") && must("interestsettledplan"));
        assertFalse(must("loanexpireadjustrule") || must("calcintway"));

        run("set billtype cim_finsubscribe");
        assertTrue(visible("planrevenue") && must("planrevenue"));
        assertFalse(visible("basepoint") || visible("referencerate"));
        // The subscription hides the base point and resets it to 0.
        assertEquals("0", text("basepoint"));
    }

    @Test
    void termAndEndDateFollowTheInterestDate() {
        // 2026-01-15 plus 1 year 6 months gives 2027-07-15.
        run("set billtype cfm_loanbill_b_l", "set interestdate 2026-01-15", "set term 1y6m");
        assertEquals("2027-07-15", text("enddate"));
        // Setting the end date rewrites the term: 2026-01-15 to 2027-03-20 is 1 year, 2 months and
        // 5 days.
        run("set enddate 2027-03-20");
        assertEquals("1y2m5d", text("term"));
        // Moving the interest date keeps the term and shifts the end date: 2026-02-15 plus 1y2m5d
        // is 2027-04-20. The end date's minimum follows the interest date.
        run("set interestdate 2026-02-15");
        assertEquals("2027-04-20", text("enddate"));
        assertEquals("2026-02-15", ScriptHost.text(((DateEdit) host.view().getControl("enddate")).getMinDate()));
    }

    @Test
    void aTermInAWrongFormatIsRefusedAndRolledBack() {
        run("set billtype cfm_loanbill_b_l", "set interestdate 2026-01-15", "set term 6m");
        // 6months breaks the **y**m**d pattern, so a tip shows and the term and end date go back
        // to 6m and 07-15.
        String out = run("set term 6months", "show");
        assertTrue(out.contains("tip: 期限需按照**y**m**d格式录入。"), out);
        assertEquals("6m", text("term"));
        assertEquals("2026-07-15", text("enddate"));
    }

    @Test
    void repaymentWaySetsTheSettlementModeAndThePlans() {
        run("set billtype cfm_loanbill_b_l", "set fixrate 5", "set repaymentway debx", "set stageplan 81");
        // This way settles in lsbq mode, with only the stage plan shown and required.
        assertEquals("lsbq", text("settleintmode"));
        assertTrue(visible("stageplan") && must("stageplan"));
        assertFalse(visible("interestsettledplan") || visible("addentry"));

        // This way switches to gdpljx, keeps plan 81 (number M) and adds a required interest
        // settlement plan.
        run("set repaymentway dqhbdqhx");
        assertEquals("gdpljx", text("settleintmode"));
        assertEquals("M", text("stageplan"));
        assertTrue(visible("stageplan") && visible("interestsettledplan") && must("interestsettledplan"));

        // The custom way clears and hides the stage plan, shows the row buttons and empties the
        // capital entry, dropping the row just added.
        run("addrow capcashflowentry", "set repaymentway zdyhk");
        assertEquals("gdpljx", text("settleintmode"));
        assertNull(value("stageplan"));
        assertFalse(visible("stageplan"));
        assertTrue(visible("addentry") && visible("delentry"));
        assertEquals(0, host.view().getModel().getEntryRowCount("capcashflowentry"));
    }

    @Test
    void aZeroFixedRateOffersNoInstalmentWays() {
        run("set billtype cfm_loanbill_b_l");
        // With no fixed rate the three instalment ways are left out. A fixed rate of 4.2 brings
        // them in.
        assertEquals("[bqhblsbq, dqhblsbq, bqhbdqhx, dqhbdqhx, zdyhk]", items("repaymentway").toString());
        run("set fixrate 4.2");
        assertEquals("[bqhblsbq, dqhblsbq, bqhbdqhx, dqhbdqhx, debx, debj, dbdx, zdyhk]", items("repaymentway").toString());
        // Under float the list holds all eight ways, even with a fixed rate of 0.
        run("set fixrate 0", "set ratetype float");
        assertEquals(8, items("repaymentway").size());
    }

    @Test
    void sofrArrearsAndLookBackSetTheirDefaults() {
        run("set billtype cfm_loanbill_b_l");
        // A new loan starts with 0 reset days and three interest calculation methods.
        assertEquals("0", text("rateresetdays"));
        assertEquals("[onecallint, totalcallint, periodcallint]", items("intcalmethod").toString());
        assertFalse(visible("issofrrate"));

        run("set ratetype float");
        assertTrue(visible("issofrrate"));
        // Turning SOFR on fills postposition, lookback, noobserve and 5 reset days, and makes the
        // first two required.
        run("set issofrrate true");
        assertEquals("postposition lookback noobserve 5", text("calcintway") + " " + text("postpositiontype") + " "
                + text("lookbacktype") + " " + text("rateresetdays"));
        assertTrue(must("postpositiontype") && must("lookbacktype"));
        // Compound interest narrows the methods to compcallint and selects it.
        run("set iscallcompint true");
        assertEquals("[compcallint]", items("intcalmethod").toString());
        assertEquals("compcallint", text("intcalmethod"));

        // Lockout clears the lookback type, sets reset days to 0 and drops its requirement.
        run("set postpositiontype lockout");
        assertEquals(" 0", text("lookbacktype") + " " + text("rateresetdays"));
        assertFalse(must("lookbacktype"));

        // Turning SOFR off restores forward, clears the postposition type and sets totalcallint.
        run("set issofrrate false");
        assertEquals("forward  0 totalcallint", text("calcintway") + " " + text("postpositiontype") + " "
                + text("rateresetdays") + " " + text("intcalmethod"));
        run("set ratetype fixed");
        assertFalse(visible("issofrrate"));
    }

    @Test
    void counterpartyKeepsItsNameInStep() {
        // The counterparty's name is copied to counterpartytext, and changing the type clears it.
        run("set billtype cfm_loanbill_b_l", "set counterpartytype bd_finorginfo", "set counterparty 41");
        assertEquals("甲银行", text("counterpartytext"));
        run("set counterpartytype bos_org");
        assertEquals("", text("counterpartytext"));
        // The F7 for an org counterparty passes view scheme 08.
        String out = run("f7 counterparty");
        assertTrue(out.contains("f7 params: {orgViewSchemeNumber=08}"), out);
    }

    @Test
    void copyClearsTheStartDateAndTheCashFlows() {
        // Cash flows are built first so the copy can be seen to clear them.
        run("set billtype cfm_loanbill_b_l", "set currency 1", "set amount 1000", "set startdate 2026-01-15",
                "set interestdate 2026-01-15", "set term 1y", "set fixrate 3", "op calcashflow");
        assertEquals(1, host.view().getModel().getEntryRowCount("incashflowtentry"));
        run("op copy");
        // The copy drops the start date and both cash-flow entries but keeps the interest date and
        // amount.
        assertNull(value("startdate"));
        assertEquals("2026-01-15 1000", text("interestdate") + " " + text("amount"));
        assertEquals(0, host.view().getModel().getEntryRowCount("capcashflowentry") + host.view().getModel().getEntryRowCount("incashflowtentry"));
    }
}
