/*
 * Tests the exchange-rate draft row form, opened under finished draft 901, where the chosen bill
 * type decides defaults and required fields. A balance row takes its start date from the draft,
 * and its currency and counterparty from the account. Forex rows set a contract type and require a
 * currency direction, and letter-of-credit rows offer their own business statuses. A copy becomes
 * a new manual row.
 */
package kd.tmc.mrm.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ScriptHost;

class ExRateDraftDataEditTest extends DraftTestBase {
    @Test
    void aBalanceRowTakesTheDraftDayAndTheAccountsDefaultCurrency() {
        // Account 32 holds CNY and USD with USD as its default, so the row takes USD; the
        // counterparty is the account's bank, ICBC.
        run("open mrm_exrate_draft_data status=ADDNEW exratedraft=901", "set billtype bei_bankbalance", "set bankaccount 32", "set amount 7000");
        assertEquals("2025-03-10 USD ICBC bd_finorginfo", ScriptHost.text(value("startdate")) + " " + ScriptHost.text(value("currency"))
                + " " + ScriptHost.text(value("counterparty")) + " " + value("counterpartytype"));
        // The single cash flow falls one day after the draft day and carries the whole amount,
        // 7000.
        assertEquals("2025-03-11 7000", ScriptHost.text(value("capdate", 0)) + " " + ScriptHost.text(value("capamount", 0)));
        assertTrue(run("op save", "show").contains("success: 保存成功。"));
    }

    @Test
    void forexAndLetterOfCreditTypesSetTheirOwnFieldsAndStatuses() {
        // Adding exchange-rate sources for tm_forex and lc_present is what makes the bill type
        // look-up offer four types.
        run("data mrm_draft_datasource {\"id\": 45, \"type\": \"exrate\", \"sourcebill\": \"tm_forex\"}",
                "data mrm_draft_datasource {\"id\": 46, \"type\": \"exrate\", \"sourcebill\": \"lc_present\"}");
        String out = run("open mrm_exrate_draft_data status=ADDNEW exratedraft=901", "f7 billtype", "set billtype tm_forex",
                "set currency 12", "set amount 10", "set startdate 2026-01-01", "op save", "show");
        assertTrue(out.contains("f7 bos_objecttype: [cfm_loanbill_b_l, bei_bankbalance, tm_forex, lc_present]"), out);
        assertEquals("original", value("contracttype"));
        // The forex row cannot be saved until its currency direction is filled.
        assertTrue(out.contains("error: 请填写“货币方向”。"), out);
        // Switching to lc_present offers two business statuses and selects the first one.
        out = run("set billtype lc_present", "show");
        assertTrue(out.contains("control bizstatus: items=[present_register, present_confirm]"), out);
        assertEquals("present_register", value("bizstatus"));
        // The copy is a manual row with status A; it keeps the business status and the amount, and
        // its id is 0, so it opens as a new record.
        out = run("set fxcurrencydirect buy", "op save", "op copy", "show");
        assertEquals("manual A present_register 10", value("bizdatasource") + " " + value("billstatus") + " " + value("bizstatus") + " "
                + ScriptHost.text(value("amount")));
        assertTrue(out.contains("[ADDNEW, MainNewTabPage] id=0"), out);
    }
}
