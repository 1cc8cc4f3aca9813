/*
 * Tests the rate draft row form, opened under finished draft 900. The tests cover what each bill
 * type fills in and locks, how the look-ups for bank account, currency, org and counterparty are
 * filtered, and how term and end date follow each other. They also cover what copying a fetched
 * row does and that an imported row is linked to its draft and saved. text renders a field's value
 * as text through ScriptHost for string comparison.
 */
package kd.tmc.mrm.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ScriptHost;
import kd.bos.dataentity.entity.DynamicObject;

class RateDraftDataEditTest extends DraftTestBase {
    private String text(String field) {
        return ScriptHost.text(value(field));
    }

    @Test
    void aBankBalanceRowTakesTheDraftDayTheAccountAndTheAmount() {
        // A balance row starts on the draft's day and sets the counterparty type to bank.
        run("open mrm_rate_draft_data status=ADDNEW ratedraft=900", "set billtype bei_bankbalance");
        assertEquals("2025-03-10 bd_finorginfo", text("startdate") + " " + text("counterpartytype"));
        assertEquals("2025-03-11", ScriptHost.text(value("capdate", 0)));
        String out = run("f7 bankaccount");
        // Accounts that are closed or belong to another org are filtered out, so A3 drops and A1
        // and A2 remain.
        assertTrue(out.contains("f7 filter: acctstatus != closed\nf7 filter: openorg = 1\n"), out);
        assertTrue(out.contains("f7 am_accountbank: [A1, A2]"), out);
        // Once USD is chosen, only A2, the one account holding USD, is offered.
        assertTrue(run("set currency 12", "f7 bankaccount").contains("f7 am_accountbank: [A2]"));
        // an account of one currency gives its currency, one of several gives none
        run("set currency", "set bankaccount 31");
        assertEquals("ICBC CNY", text("counterparty") + " " + text("currency"));
        run("set bankaccount 32");
        // Account 32 holds two currencies, so none is filled, and the currency look-up is limited
        // to the account's own currencies, 11 and 12.
        assertNull(value("currency"));
        assertTrue(run("f7 currency").contains("f7 filter: id in [11, 12]"));
        run("set amount 80000");
        // For a balance row, the cash flow amount follows the row amount.
        assertEquals("80000", ScriptHost.text(value("capamount", 0)));
        out = run("op save", "show");
        assertTrue(out.contains("error: 请填写“币种”。"), out);
        // After a failed save, the bank-derived counterparty fields and the cash flow entry stay
        // locked.
        assertTrue(out.contains("locked: counterpartytype, counterparty, capcashflowentry"), out);
        out = run("set currency 12", "op save", "show");
        assertTrue(out.contains("success: 保存成功。"), out);
        // Reopens the saved row by the primary key taken from the view, to check what was stored.
        run("open mrm_rate_draft_data " + host.view().getModel().getDataEntity().getPkValue());
        assertEquals("RD20250310 ICBC USD 80000", text("ratedraft") + " " + text("counterparty") + " " + text("currency") + " " + text("amount"));
    }

    @Test
    void aLoanRowOffersItsStatusesAndKeepsTermAndEndDateInStep() {
        String out = run("open mrm_rate_draft_data status=ADDNEW ratedraft=900", "set billtype cfm_loanbill_b_l", "show");
        // A loan row offers two business statuses and selects the first, cfm_drawed.
        assertTrue(out.contains("control bizstaus: items=[cfm_drawed, cfm_partpayment]"), out);
        assertEquals("cfm_drawed", value("bizstaus"));
        run("set startdate 2026-01-15", "set term 1y6m");
        // The interest date follows the start date, and a 1y6m term moves the end date one year
        // and six months past the start date.
        assertEquals("2026-01-15 2027-07-15", text("interestdate") + " " + text("enddate"));
        // 2026-01-15 to 2026-03-20: two whole months to 03-15, then five days
        run("set enddate 2026-03-20");
        assertEquals("2m5d", value("term"));
        // A term not in **y**m**d form is refused with a tip, and the end date is cleared.
        out = run("set term 3x", "show");
        assertTrue(out.contains("tip: 期限需按照**y**m**d格式录入。"), out);
        assertNull(value("enddate"));
        out = run("set ratetype float", "set currency 11", "set amount 100", "op save", "show");
        // A floating-rate row needs a benchmark rate before it can be saved, while a fixed-rate
        // row needs none.
        assertTrue(out.contains("error: 请填写“基准利率”。"), out);
        assertTrue(run("set ratetype fixed", "op save", "show").contains("success: 保存成功。"));
    }

    @Test
    void nothingButTheBillTypeIsTakenFirstAndTheLookUpsAreLimited() {
        // Without a bill type, setting the amount is refused and the amount stays 0.
        String out = run("open mrm_rate_draft_data status=ADDNEW", "set amount 5", "show");
        assertTrue(out.contains("tip: 请先选择业务单据类型。"), out);
        assertEquals("0", text("amount"));
        // Opened with no ratedraft parameter, the bill type look-up reports that the draft does
        // not exist.
        assertTrue(run("f7 billtype").contains("error: 该底稿编号不存在或已被删除。"));
        out = run("open mrm_rate_draft_data status=ADDNEW ratedraft=900", "f7 billtype", "f7 org");
        // The bill type look-up offers only the bill types of rate sources, and the org look-up is
        // limited to org 1.
        assertTrue(out.contains("f7 bos_objecttype: [cfm_loanbill_b_l, bei_bankbalance]"), out);
        assertTrue(out.contains("f7 filter: id in [1]"), out);
        out = run("set billtype bei_bankbalance", "set org", "f7 bankaccount", "show");
        // With the org cleared, the bank account look-up is cancelled and the user is told to pick
        // an org first.
        assertTrue(out.contains("f7 cancelled") && out.contains("tip: 请先选择组织。"), out);
    }

    @Test
    void aCounterpartyIsLookedUpAmongTheRecordsOfItsType() {
        String out = run("open mrm_rate_draft_data status=ADDNEW ratedraft=900", "set billtype cfm_loanbill_b_l", "set counterpartytype bd_finorginfo",
                "f7 counterparty", "set counterparty 21");
        // The counterparty look-up lists records of the entity named by the counterparty type, and
        // picking one fills the counterparty text with its name.
        assertTrue(out.contains("f7 bd_finorginfo: [ICBC]"), out);
        assertEquals("工商银行", value("counterpartytext"));
        out = run("set counterpartytype bos_org", "set counterparty 21", "set counterparty 1");
        // After the type changes to bos_org, id 21 belongs to a bank and is refused, while org 1
        // is accepted and its name fills the text.
        assertTrue(out.contains("refused: 21 is not offered by the look-up"), out);
        assertEquals("总部", value("counterpartytext"));
    }

    @Test
    void aCopyOfAFetchedRowIsAManualRowWhoseBusinessFieldsOpen() {
        run("data mrm_rate_draft_data {\"id\": 70, \"ratedraft\": 900, \"billtype\": \"cfm_loanbill_b_l\", \"bizdatasource\": \"system\", \"billstatus\": \"C\", \"org\": 1, \"amount\": 300}");
        String out = run("open mrm_rate_draft_data 70", "show");
        // A row fetched by the system opens with its business fields locked.
        assertTrue(out.contains("locked: bizbillno, billstatus, bizstaus, bizbillstatus, counterpartytype, counterparty, counterpartytext, currency"), out);
        out = run("op copy", "show");
        // The copy becomes a manual row with status A and keeps the amount; its locks are lifted.
        assertEquals("manual A 300", value("bizdatasource") + " " + value("billstatus") + " " + text("amount"));
        assertFalse(out.contains("locked:"), out);
    }

    @Test
    void anImportedRowIsLinkedToItsDraftAndSaved() {
        // The import data carries no org, yet the stored row ends up with org 1 and is linked to
        // draft 900.
        String out = run("import mrm_rate_draft_data {\"ratedraft\": 900, \"billtype\": \"cfm_loanbill_b_l\", \"bizdatasource\": \"import\", \"currency\": 11, "
                + "\"amount\": 250000, \"startdate\": \"2026-01-15\", \"ratetype\": \"fixed\"}", "show");
        assertTrue(out.contains("success: 保存成功。"), out);
        DynamicObject row = load("mrm_rate_draft_data", "bizdatasource", "import")[0];
        assertEquals(900L, row.getDynamicObject("ratedraft").getLong("id"));
        assertEquals(1L, row.getDynamicObject("org").getLong("id"));
    }
}
