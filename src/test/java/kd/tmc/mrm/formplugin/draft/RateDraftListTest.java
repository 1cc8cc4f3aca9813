/*
 * Tests the rate draft list operations. A manual run builds today's draft from the enabled sources
 * by their rules, writes a log and shows a summary. An update fetches again only the chosen
 * sources. A second run on the same day, any run while a draft is running, and any update of a
 * draft not from today are all refused. The tests also check the links to rows, logs and source
 * bills, and how a source without a usable rule is handled. todaysDraft finds today's draft and
 * asserts that it is unique; counts turns a draft's entry rows into "number=count" pairs for
 * compact comparison.
 */
package kd.tmc.mrm.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import host.ScriptHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class RateDraftListTest extends DraftTestBase {
    private DynamicObject todaysDraft() {
        // Today's draft is numbered RD followed by day(0) with its dashes removed, that is, RD
        // plus yyyyMMdd.
        DynamicObject[] drafts = load("mrm_rate_draft", "billno", "RD" + day(0).replace("-", ""));
        assertEquals(1, drafts.length);
        return drafts[0];
    }

    private static String counts(DynamicObject draft) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : draft.getDynamicObjectCollection("entryentity")) {
            sb.append(row.getDynamicObject("datasource").getString("number")).append('=').append(row.getInt("count")).append(' ');
        }
        // Pairs keep the stored entry order, separated by spaces; trim drops the trailing space.
        return sb.toString().trim();
    }

    @Test
    void manualRunBuildsTodaysDraftFromTheEnabledSourcesByTheirRules() {
        // The refresh after exectask makes the list show the new draft and its summary.
        String out = run("list mrm_rate_draft", "op exectask", "op refresh", "show");
        assertTrue(out.contains("tip: 已执行“手工执行取数”，后台执行中，请稍后查询。"), out);
        DynamicObject draft = todaysDraft();
        assertEquals("finish", draft.getString("draftstatus"));
        assertEquals(day(0), ScriptHost.text(draft.getDate("draftcreatetime")));
        // LN002 is not audited (rule condition); DS09 is a disabled source
        assertEquals("DS01=2 DS02=1", counts(draft));
        // The summary joins each source's name and count, in the form name【count】, separated by
        // commas.
        assertTrue(out.contains("summary=银行借款【2】, 银行余额【1】"), out);

        // Ordered by id, the two loans LN001 and LN003 come first and the balance comes last.
        DynamicObject[] rows = load("mrm_rate_draft_data", "ratedraft", draft.getPkValue());
        assertEquals(3, rows.length);
        DynamicObject loan = rows[0];
        assertEquals("LN001", loan.getString("bizbillno"));
        assertEquals(51L, loan.getLong("sourcebillid"));
        assertEquals("cfm_loanbill_b_l", loan.getDynamicObject("billtype").getString("number"));
        assertEquals("system", loan.getString("bizdatasource"));
        assertEquals("ICBC", loan.getDynamicObject("counterparty").getString("number"));
        // The two repayment plan entries of LN001 become two cash flow rows, and the second one is
        // 600000.
        assertEquals(2, loan.getDynamicObjectCollection("capcashflowentry").size());
        assertEquals(0, new BigDecimal("600000").compareTo(loan.getDynamicObjectCollection("capcashflowentry").get(1).getBigDecimal("capamount")));
        // a balance starts on the draft day and flows back the next day, for the whole balance
        DynamicObject balance = rows[2];
        assertEquals(day(0), ScriptHost.text(balance.getDate("startdate")));
        assertEquals("bd_finorginfo", balance.getString("counterpartytype"));
        assertEquals("ICBC", balance.getDynamicObject("counterparty").getString("number"));
        DynamicObject cap = balance.getDynamicObjectCollection("capcashflowentry").get(0);
        assertEquals(day(1), ScriptHost.text(cap.getDate("capdate")));
        assertEquals(0, new BigDecimal("520000").compareTo(cap.getBigDecimal("capamount")));

        // Each run writes one log, with the execution type, the risk type inrate and the same
        // summary.
        DynamicObject[] logs = load("mrm_rate_draft_log", "draftno", draft.getString("billno"));
        assertEquals(1, logs.length);
        assertEquals("manual inrate 银行借款【2】, 银行余额【1】",
                logs[0].getString("exectype") + " " + logs[0].getString("risktype") + " " + logs[0].getString("description"));
        // a row without a source is left out of the summary
        run("data mrm_rate_draft {\"id\": 902, \"entryentity\": [{\"datasource\": 42, \"count\": 1}, {\"count\": 2}, {\"datasource\": 41, \"count\": 3}]}");
        out = run("op refresh", "show");
        assertTrue(out.contains("summary=银行借款【3】, 银行余额【1】"), out);
    }

    @Test
    void aSecondRunTheSameDayAndAnyRunWhileADraftIsRunningAreRefused() {
        run("list mrm_rate_draft", "op exectask");
        String out = run("op exectask", "show");
        // The second run on the same day is refused, and the log count stays at 1, so a refused
        // run writes no log.
        assertTrue(out.contains("tip: 当前系统日期已存在利率底稿，不允许重复执行。"), out);
        assertEquals(1, load("mrm_rate_draft_log", "risktype", "inrate").length);

        // Marking today's draft as running must block both a new run and an update.
        update("mrm_rate_draft", todaysDraft().getPkValue(), "draftstatus", "running");
        out = run("op refresh", "op exectask", "select list 1", "op updatedraft", "show");
        // Splitting on the message counts its occurrences: two means both operations were refused,
        // and no source dialog was opened.
        assertEquals(2, out.split("取数失败，存在正在执行的底稿取数任务，请结束后再试。").length - 1, out);
        assertFalse(out.contains("mrm_draft_ds_dialog"), out);
        assertEquals(1, load("mrm_rate_draft_log", "risktype", "inrate").length);
    }

    @Test
    void updateFetchesOnlyTheChosenSourcesAgainAndKeepsManualRows() {
        run("list mrm_rate_draft", "op exectask");
        Object draftId = todaysDraft().getPkValue();
        // Changing the source bills after the first run shows which rows the update actually
        // fetches again.
        update("cfm_loanbill_b_l", 51L, "drawamount", 900000);
        update("bei_bankbalance", 61L, "amount", 1);
        // A manual row is added to check that an update keeps it.
        run("data mrm_rate_draft_data {\"ratedraft\": " + draftId + ", \"billtype\": \"cfm_loanbill_b_l\", \"bizdatasource\": \"manual\", \"amount\": 5}");
        // closing the dialog with nothing chosen sends no job
        String out = run("op refresh", "select list 1", "op updatedraft", "child", "op btnok", "show");
        assertFalse(out.contains("已执行“更新底稿数据”"), out);

        out = run("select list 1", "op updatedraft", "child", "set sourcebill [41]", "op btnok", "show");
        // Only source 41 is chosen, so only the loans are fetched again.
        assertTrue(out.contains("tip: 已执行“更新底稿数据”，后台执行中，请稍后查询。"), out);
        StringBuilder amounts = new StringBuilder();
        for (DynamicObject row : load("mrm_rate_draft_data", "ratedraft", draftId)) {
            amounts.append(row.getString("bizdatasource")).append(':').append(ScriptHost.text(row.get("amount"))).append(' ');
        }
        // Ordered by id, the balance keeps its old 520000 and the manual row stays, while the
        // loans come after both with the new 900000, which shows they were stored again as new
        // rows.
        assertEquals("system:520000 manual:5 system:900000 system:200000", amounts.toString().trim());
        // The counts stay the same, since both loans are fetched again and the balance row is
        // kept.
        assertEquals("DS01=2 DS02=1", counts(todaysDraft()));
        DynamicObject[] logs = load("mrm_rate_draft_log", "exectype", "update");
        // The update's log names only the source fetched again.
        assertEquals("银行借款【2】", logs[0].getString("description"));
    }

    @Test
    void onlyASelectedDraftOfTodayCanBeUpdated() {
        String out = run("list mrm_rate_draft", "op updatedraft", "select list 0", "op updatedraft", "show");
        // With nothing selected, update does not give this tip; the second attempt, on draft 900
        // of a past day, gives it once.
        assertEquals(1, out.split("只能更新底稿取数日期为当天的底稿。").length - 1, out);
        assertFalse(out.contains("mrm_draft_ds_dialog"), out);
    }

    @Test
    void draftLinksOpenItsRowsAndLogAndTheRowListDrillsToSourceBills() {
        run("list mrm_rate_draft", "op exectask", "op refresh");
        Object draftId = todaysDraft().getPkValue();
        // The draftstatus link of today's draft opens its log list in a child view.
        String out = run("link list draftstatus 1", "child", "show");
        assertTrue(out.contains("list of 底稿取数日志 (mrm_rate_draft_log) 1 rows"), out);
        run("close");
        // The bill number link opens the row list, filtered by the draft's id.
        out = run("link list billno 1", "show");
        assertTrue(out.contains("shown: bos_list list of mrm_rate_draft_data [ADDNEW, MainNewTabPage] {ratedraft=" + draftId + "}"), out);
        run("data mrm_rate_draft_data {\"ratedraft\": " + draftId + ", \"org\": 1, \"billtype\": \"cfm_loanbill_b_l\", \"bizdatasource\": \"import\"}");
        // Rows 0, 2 and 3 are LN001, the balance and the imported row: a loan opens its source
        // bill for viewing, a balance opens a list of bank balances, and an imported row is
        // refused.
        out = run("child", "show", "link list bizbillno 0", "link list bizbillno 2", "link list bizbillno 3", "show");
        assertTrue(out.contains("(mrm_rate_draft_data) 4 rows"), out);
        assertTrue(out.contains("shown: cfm_loanbill_b_l id=51 [VIEW, MainNewTabPage]"), out);
        assertTrue(out.contains("shown: bos_list list of bei_bankbalance [ADDNEW, MainNewTabPage]"), out);
        assertTrue(out.contains("tip: 手工新增或数据导入的业务明细，不支持查看业务源单。"), out);

        // In the list filter, the bill type look-up offers the rate sources' bill types, and the
        // bank account look-up is limited to org 1.
        out = run("f7 filtercontainerap billtype.name", "f7 filtercontainerap bankaccount.name");
        assertTrue(out.contains("f7 bos_objecttype: [cfm_loanbill_b_l, bei_bankbalance]"), out);
        assertTrue(out.contains("f7 filter: openorg in [1]"), out);
        // Adding from the row list carries the draft id, and modifying row 0 opens LN001's row for
        // editing.
        out = run("op add", "select list 0", "op mod", "show");
        assertTrue(out.contains("shown: mrm_rate_draft_data [ADDNEW, MainNewTabPage] {ratedraft=" + draftId + "}"), out);
        assertTrue(out.contains("shown: mrm_rate_draft_data id=" + load("mrm_rate_draft_data", "sourcebillid", 51L)[0].getPkValue() + " [EDIT"), out);
    }

    @Test
    void aSourceWithoutAUsableRuleIsSkippedAndWithoutAConfigurationNoDraftIsMade() {
        // With R2 disabled, the balance source is skipped and its line in the log says its rule is
        // missing or disabled; DS09, a disabled source, gets no line.
        update("botp_convertrule", "R2", "enabled", false);
        run("list mrm_rate_draft", "op exectask");
        assertEquals("DS01=2", counts(todaysDraft()));
        assertEquals("银行借款【2】, 银行余额：转换规则不存在或已禁用", load("mrm_rate_draft_log", "exectype", "manual")[0].getString("description"));

        // Today's draft is deleted so that the next run is not refused as a repeat; the only
        // configuration is then disabled.
        DeleteServiceHelper.delete("mrm_rate_draft", new QFilter("id", "=", todaysDraft().getPkValue()).toArray());
        update("mrm_rate_draft_cfg", load("mrm_rate_draft_cfg", "number", "RC01")[0].getPkValue(), "enable", "0");
        run("op exectask");
        assertEquals(0, load("mrm_rate_draft", "billno", "RD" + day(0).replace("-", "")).length);
        // With no enabled configuration, no draft is made, and the log is written with an empty
        // draft number.
        assertEquals("不存在已启用的利率底稿配置。", load("mrm_rate_draft_log", "draftno", "")[0].getString("description"));
    }
}
