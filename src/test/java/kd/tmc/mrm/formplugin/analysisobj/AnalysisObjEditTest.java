/*
 * Drives the rate analysis-object form through script commands against a seeded store. It checks
 * defaults, the fields and look-ups the filter grid offers, which draft and forecast rows are
 * listed after a save, the confirmation and refusal around switching the object type, and
 * drill-down. The base class resets the store before each test, and this class's seed then runs,
 * so every test starts from the same data.
 */
package kd.tmc.mrm.formplugin.analysisobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.BillList;

class AnalysisObjEditTest extends ScriptTestBase {
    @BeforeEach
    void seed() {
        // Org 3 is disabled, so look-ups and lists leave it out. Only cfm_loanbill_b_l is a rate
        // data source. Draft 102 is newer than 101. DD-2 and PD-3 have fbd_other counterparties,
        // and PD-1 subtracts its base point.
        run("data bos_org {\"id\": 1, \"number\": \"HQ\", \"name\": \"总部\"}",
                "data bos_org {\"id\": 2, \"number\": \"SUB\", \"name\": \"子公司\"}",
                "data bos_org {\"id\": 3, \"number\": \"OLD\", \"name\": \"停用公司\", \"enable\": \"0\"}",
                "data bos_objecttype {\"id\": \"cfm_loanbill_b_l\", \"number\": \"cfm_loanbill_b_l\", \"name\": \"银行借款\"}",
                "data bos_objecttype {\"id\": \"cim_deposit\", \"number\": \"cim_deposit\", \"name\": \"定期存款\"}",
                "data mrm_draft_datasource {\"id\": 11, \"type\": \"rate\", \"sourcebill\": \"cfm_loanbill_b_l\", \"enable\": \"1\"}",
                "data mrm_draft_datasource {\"id\": 12, \"type\": \"exrate\", \"sourcebill\": \"cim_deposit\", \"enable\": \"1\"}",
                "data am_accountbank {\"id\": 51, \"number\": \"6222001\", \"name\": \"总部基本户\", \"openorg\": 1}",
                "data am_accountbank {\"id\": 52, \"number\": \"6222003\", \"name\": \"停用公司户\", \"openorg\": 3}",
                "data mrm_rate_draft {\"id\": 101, \"billno\": \"RD-001\", \"draftcreatetime\": \"2024-05-01\", \"draftstatus\": \"finish\"}",
                "data mrm_rate_draft {\"id\": 102, \"billno\": \"RD-002\", \"draftcreatetime\": \"2024-06-01\", \"draftstatus\": \"finish\"}",
                "data mrm_rate_draft_data {\"id\": 201, \"billno\": \"DD-1\", \"ratedraft\": 101, \"org\": 1, \"counterpartytype\": \"bos_org\", \"amount\": 5000}",
                "data mrm_rate_draft_data {\"id\": 202, \"billno\": \"DD-2\", \"ratedraft\": 101, \"org\": 2, \"counterpartytype\": \"fbd_other\", \"amount\": 800}",
                "data mrm_rate_draft_data {\"id\": 203, \"billno\": \"DD-3\", \"ratedraft\": 101, \"org\": 3, \"counterpartytype\": \"bos_org\", \"amount\": 100}",
                "data mrm_rate_draft_data {\"id\": 204, \"billno\": \"DD-4\", \"ratedraft\": 102, \"org\": 1, \"counterpartytype\": \"bos_org\", \"amount\": 300}",
                "data mrm_rate_predict_data {\"id\": 301, \"billno\": \"PD-1\", \"org\": 1, \"counterpartytype\": \"bos_org\", \"ratesign\": \"-\", \"basepoint\": 25}",
                "data mrm_rate_predict_data {\"id\": 302, \"billno\": \"PD-2\", \"org\": 2, \"counterpartytype\": \"bos_org\", \"ratesign\": \"+\", \"basepoint\": 10}",
                "data mrm_rate_predict_data {\"id\": 303, \"billno\": \"PD-3\", \"org\": 2, \"counterpartytype\": \"fbd_other\", \"ratesign\": \"-\", \"basepoint\": 5}");
    }

    /** A saved CURRENT object on draft RD-001 with the condition counterpartytype = bos_org; returns its id. */
    private Object saveCurrent() {
        // objtype keeps its default of current, so the grid filters mrm_rate_draft_data rows of
        // draft 101; after the save the bill stays open in host.view().
        run("open mrm_analysisobj", "set number AO-1", "set name 存量对象", "set draft 101",
                "filter filtergrid counterpartytype = bos_org", "op updateandsave");
        // After updateandsave the data entity carries its primary key, which callers use to reopen
        // the bill or reference it.
        return host.view().getModel().getDataEntity().getPkValue();
    }

    /**
     * Gives the billno of each row in the named bill list, in list order and separated by spaces;
     * a list with no rows gives "".
     */
    private String listed(String list) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : ((BillList) host.view().getControl(list)).getRows()) {
            sb.append(row.getString("billno")).append(' ');
        }
        return sb.toString().trim();
    }

    private String offered() {
        StringBuilder sb = new StringBuilder();
        // Each filter column is a map; writing it as fieldName(fieldCaption) lets the whole
        // offering be compared as one string.
        for (java.util.Map<String, Object> c : ((FilterGrid) host.view().getControl("filtergrid")).getFilterColumns()) {
            sb.append(c.get("fieldName")).append('(').append(c.get("fieldCaption")).append(") ");
        }
        return sb.toString().trim();
    }

    @Test
    void definesACurrentObjectWhoseListShowsTheDraftRowsPassingConditionAndPermittedOrgs() {
        // A new bill starts on org 1 (HQ) and on the current type.
        run("open mrm_analysisobj");
        assertEquals(1L, ((DynamicObject) value("org")).getPkValue());
        assertEquals("current", value("objtype"));
        // scheme order, billno and ratedraft left out, the scheme's caption over the metadata's
        assertEquals("org.name(资金组织) billtype.name(业务单据类型.名称) bankaccount.name(银行账户.名称) "
                + "counterpartytype(对手类型) counterparty.name(交易对手.名称) amount(金额)", offered());

        Object id = saveCurrent();
        assertTrue(((String) value("filterconditionstr_tag")).contains("bos_org"));
        // DD-2 fails the condition, DD-3 belongs to a disabled org, DD-4 to the other draft
        assertEquals("DD-1", listed("draftdatalist"));
        // A current object lists no forecast rows.
        assertEquals("", listed("predictdatalist"));

        // Reopening by id restores the saved condition into the grid, and "show" prints it.
        String out = run("open mrm_analysisobj " + id, "show");
        assertTrue(out.contains("[counterpartytype = bos_org]"), out);
        assertEquals("DD-1", listed("draftdatalist"));
        // On a current object the forecast-data tab apratepredict is hidden.
        assertTrue(out.contains("hidden: apratepredict"), out);
    }

    @Test
    void gridLookUpsAreLimitedAsCoded() {
        run("open mrm_analysisobj");
        // Four look-ups run in one call, so the assertions below match the output, including the
        // newline between a filter and its result.
        String out = run("f7 filtergrid org.name", "f7 filtergrid billtype.name", "f7 filtergrid bankaccount.name", "f7 org");
        // The grid's org look-up is limited to the enabled orgs 1 and 2.
        assertTrue(out.contains("f7 filter: id in [1, 2]\nf7 bos_org: [HQ, SUB]"), out);
        assertTrue(out.contains("f7 bos_objecttype: [cfm_loanbill_b_l]"), out);
        // The bank-account look-up keeps accounts opened by orgs 1 and 2, which drops 6222003 of
        // org 3.
        assertTrue(out.contains("f7 filter: openorg in [1, 2]\nf7 am_accountbank: [6222001]"), out);
        assertTrue(run("set org 3").contains("refused: 3 is not offered by the look-up"));

        // an organisation counterparty passes the org view only on forecast objects
        out = run("filter filtergrid counterpartytype = bos_org", "f7 filtergrid counterparty.name");
        assertFalse(out.contains("orgViewSchemeNumber"), out);
        // After a confirmed switch the grid is emptied, so the condition has to be entered again
        // before the counterparty look-up.
        run("set objtype future", "answer Yes", "filter filtergrid counterpartytype = bos_org");
        out = run("f7 filtergrid counterparty.name");
        assertTrue(out.contains("f7 params: {orgViewSchemeNumber=08}"), out);

        // Reopening gives a fresh bill with no condition from the earlier steps.
        run("open mrm_analysisobj", "filter filtergrid counterpartytype = fbd_other");
        out = run("f7 filtergrid counterparty.name", "show");
        assertTrue(out.contains("f7 cancelled"), out);
        assertTrue(out.contains("tip: 交易对手类型为其他，请用“其他交易对手”进行过滤。"), out);
        // a type row with no value yet leaves the look-up open
        out = run("open mrm_analysisobj", "filter filtergrid counterpartytype =", "f7 filtergrid counterparty.name");
        assertTrue(out.contains("f7 bos_org: [HQ, SUB]"), out);
    }

    @Test
    void autoUpdateTakesTheNewestDraft() {
        // Setting isautoupdate picks the draft with the latest draftcreatetime, 2024-06-01.
        run("open mrm_analysisobj", "set isautoupdate true");
        assertEquals(102L, ((DynamicObject) value("draft")).getPkValue());
    }

    @Test
    void switchingTheTypeAsksFirstThenSwitchesGridListsAndFields() {
        Object id = saveCurrent();
        run("open mrm_analysisobj " + id);
        String out = run("set objtype future", "show");
        // Changing the type only asks for confirmation at first; the answer decides whether it
        // goes ahead.
        assertTrue(out.contains("confirm: 分析对象类型发生改变将清空分录数据，请确认是否继续？"), out);

        run("answer No");
        assertEquals("current", value("objtype"));
        // Answering No restores the old type and keeps draft 101.
        assertEquals(101L, ((DynamicObject) value("draft")).getPkValue());

        run("set objtype future", "answer Yes");
        assertEquals("future", value("objtype"));
        assertNull(value("draft"));
        // The switch clears the draft and turns off auto-update, because both only apply to
        // current objects.
        assertEquals(Boolean.FALSE, value("isautoupdate"));
        FilterGrid grid = host.view().getControl("filtergrid");
        assertEquals("mrm_rate_predict_data", grid.getEntityNumber());
        assertTrue(grid.getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
        // Forecast fields start with billno, and the captions differ from the draft set, for
        // example 交易对手类型.
        assertEquals("billno(单据编号) org.name(资金组织) billtype.name(业务单据类型.名称) counterpartytype(交易对手类型) counterparty.name(交易对手.名称)", offered());
        assertEquals("", listed("draftdatalist"));
        out = run("show");
        // The draft tab and the draft fields are hidden on a forecast object.
        assertTrue(out.contains("hidden: apratedraft, isautoupdate, draft, draftdatetime"), out);

        // saved, the forecast rows of permitted orgs passing the condition show; a subtracted
        // base point shows negated: PD-1 stores 25 with "-", PD-2 stores 10 with "+"
        run("filter filtergrid counterpartytype = bos_org", "op updateandsave");
        // PD-3 fails the bos_org condition, so only the two rows from the permitted orgs 1 and 2
        // remain.
        assertEquals("PD-1 PD-2", listed("predictdatalist"));
        DynamicObjectCollection rows = ((BillList) host.view().getControl("predictdatalist")).getRows();
        assertEquals(0, new BigDecimal("-25").compareTo(rows.get(0).getBigDecimal("basepoint")));
        assertEquals(0, BigDecimal.TEN.compareTo(rows.get(1).getBigDecimal("basepoint")));
    }

    @Test
    void aReferencedObjectKeepsItsType() {
        Object current = saveCurrent();
        // A gap analysis that points to the saved object through currentanalysisobj counts as a
        // reference.
        run("data mrm_gap_analysis {\"id\": 900, \"billno\": \"GA-1\", \"currentanalysisobj\": " + current + "}");
        String out = run("set objtype future", "answer Yes", "show");
        // Even after Yes the switch is refused, and type, draft and grid entity stay as they were.
        assertTrue(out.contains("tip: 该分析对象被引用，不能切换分析对象类型。"), out);
        assertEquals("current", value("objtype"));
        assertEquals(101L, ((DynamicObject) value("draft")).getPkValue());
        assertEquals("mrm_rate_draft_data", ((FilterGrid) host.view().getControl("filtergrid")).getEntityNumber());
        // Reopened, a referenced object has objtype locked, so setting it is refused outright.
        out = run("open mrm_analysisobj " + current, "set objtype future");
        assertTrue(out.contains("refused: objtype is locked"), out);

        // a forecast object is referenced through the multi-reference field
        run("open mrm_analysisobj", "set number AO-2", "set name 预估对象", "set objtype future", "answer Yes", "op updateandsave");
        Object future = host.view().getModel().getDataEntity().getPkValue();
        // futureanalysisobj takes a list of ids, so the reference is written as an array.
        run("data mrm_gap_analysis {\"id\": 901, \"billno\": \"GA-2\", \"futureanalysisobj\": [" + future + "]}");
        out = run("set objtype current", "answer Yes", "show");
        assertTrue(out.contains("tip: 该分析对象被引用，不能切换分析对象类型。"), out);
        assertEquals("future", value("objtype"));
        // The refused switch leaves the forecast layout in place.
        assertTrue(out.contains("hidden: apratedraft, isautoupdate, draft, draftdatetime"), out);
    }

    @Test
    void drillsDownToTheDraftAndToListedRows() {
        saveCurrent();
        // "detail draft" opens the referenced draft; the link on row 0 opens DD-1, id 201.
        String out = run("detail draft", "link draftdatalist billno 0", "show");
        assertTrue(out.contains("shown: mrm_rate_draft id=101 [VIEW, MainNewTabPage]"), out);
        assertTrue(out.contains("shown: mrm_rate_draft_data id=201 [VIEW, MainNewTabPage]"), out);

        // Switching empties the condition, so after the save all forecast rows of orgs 1 and 2 are
        // listed, and row 1 is PD-2, id 302.
        run("set objtype future", "answer Yes", "op updateandsave");
        out = run("link predictdatalist billno 1", "show");
        assertTrue(out.contains("shown: mrm_rate_predict_data id=302 [VIEW, MainNewTabPage]"), out);
    }
}
