/*
 * Drives the exchange-rate analysis-object form through script commands. It checks the default
 * org, the filter grid over mrm_exrate_draft_data with its fields and limited look-ups,
 * auto-update choosing the newest finished draft, the rows listed after a save and after
 * reopening, drill-down, and the refusal to look up an fbd_other counterparty. The base class
 * resets the store before each test, and this seed then runs.
 */
package kd.tmc.mrm.formplugin.analysisobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;

class ExAnalysisObjEditTest extends ScriptTestBase {
    @BeforeEach
    void seed() {
        // Only tm_forex is an exrate data source, so the bill-type look-up offers only it. ED-002
        // has the later draftcreatedate but is running. XD-2 has a bd_finorginfo counterparty.
        run("data bos_org {\"id\": 1, \"number\": \"HQ\", \"name\": \"总部\"}",
                "data bos_org {\"id\": 2, \"number\": \"SUB\", \"name\": \"子公司\"}",
                "data bos_org {\"id\": 3, \"number\": \"OLD\", \"name\": \"停用公司\", \"enable\": \"0\"}",
                "data bos_objecttype {\"id\": \"cim_deposit\", \"number\": \"cim_deposit\", \"name\": \"定期存款\"}",
                "data bos_objecttype {\"id\": \"tm_forex\", \"number\": \"tm_forex\", \"name\": \"外汇即期\"}",
                "data mrm_draft_datasource {\"id\": 11, \"type\": \"rate\", \"sourcebill\": \"cim_deposit\", \"enable\": \"1\"}",
                "data mrm_draft_datasource {\"id\": 12, \"type\": \"exrate\", \"sourcebill\": \"tm_forex\", \"enable\": \"1\"}",
                "data mrm_exrate_draft {\"id\": 111, \"billno\": \"ED-001\", \"draftcreatedate\": \"2024-05-01\", \"draftstatus\": \"finish\"}",
                "data mrm_exrate_draft {\"id\": 112, \"billno\": \"ED-002\", \"draftcreatedate\": \"2024-06-01\", \"draftstatus\": \"running\"}",
                "data mrm_exrate_draft_data {\"id\": 211, \"billno\": \"XD-1\", \"exratedraft\": 111, \"org\": 1, \"counterpartytype\": \"bos_org\", \"amount\": 1000}",
                "data mrm_exrate_draft_data {\"id\": 212, \"billno\": \"XD-2\", \"exratedraft\": 111, \"org\": 2, \"counterpartytype\": \"bd_finorginfo\", \"amount\": 2000}",
                "data mrm_exrate_draft_data {\"id\": 213, \"billno\": \"XD-3\", \"exratedraft\": 111, \"org\": 3, \"counterpartytype\": \"bos_org\", \"amount\": 3000}",
                "data mrm_exrate_draft_data {\"id\": 214, \"billno\": \"XD-4\", \"exratedraft\": 112, \"org\": 1, \"counterpartytype\": \"bos_org\", \"amount\": 4000}");
    }

    private String listed() {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : ((BillList) host.view().getControl("draftdatalist")).getRows()) {
            sb.append(row.getString("billno")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void definesAnExchangeRateObjectOverTheNewestFinishedDraft() {
        String out = run("open mrm_exrate_analysisobj", "show");
        assertEquals(1L, ((DynamicObject) value("org")).getPkValue());
        // The printed grid state shows the entity and each offered field as name(caption), in
        // order.
        assertTrue(out.contains("control filtergrid: entity=mrm_exrate_draft_data fields=[org.name(资金组织), billtype.name(业务单据类型.名称), "
                + "bankaccount.name(银行账户.名称), counterpartytype(对手类型), counterparty.name(交易对手.名称), amount(金额)]"), out);
        // No draft is set yet, so the draft-data list is empty.
        assertEquals("", listed());

        // ED-002 is newer but still running
        run("set number EX-1", "set name 汇率对象", "set isautoupdate true");
        assertEquals(111L, ((DynamicObject) value("draft")).getPkValue());

        out = run("f7 filtergrid billtype.name", "f7 filtergrid org.name", "f7 org");
        assertTrue(out.contains("f7 bos_objecttype: [tm_forex]"), out);
        // The grid's org look-up and the org field are both limited to ids 1 and 2; the expected
        // text includes the echoed "> f7 org" line between them.
        assertTrue(out.contains("f7 filter: id in [1, 2]\nf7 bos_org: [HQ, SUB]\n> f7 org\nf7 filter: id in [1, 2]"), out);

        run("filter filtergrid counterpartytype = bos_org", "op updateandsave");
        // XD-2 fails the condition, XD-3 belongs to a disabled org, XD-4 to the other draft
        assertEquals("XD-1", listed());
        Object id = host.view().getModel().getDataEntity().getPkValue();
        // Reopening by id rebuilds the grid condition from what was saved and lists the same row
        // again.
        out = run("open mrm_exrate_analysisobj " + id, "show");
        assertTrue(out.contains("[counterpartytype = bos_org]"), out);
        assertEquals("XD-1", listed());

        out = run("detail draft", "link draftdatalist billno 0", "show");
        // "detail draft" opens draft 111, and the link on row 0 opens XD-1, id 211, each in a
        // view-only new tab.
        assertTrue(out.contains("shown: mrm_exrate_draft id=111 [VIEW, MainNewTabPage]"), out);
        assertTrue(out.contains("shown: mrm_exrate_draft_data id=211 [VIEW, MainNewTabPage]"), out);

        // a user permitted no org sees no rows
        run("data bos_org {\"id\": 1, \"enable\": \"0\"}", "data bos_org {\"id\": 2, \"enable\": \"0\"}", "open mrm_exrate_analysisobj " + id);
        assertEquals("", listed());
    }

    @Test
    void anOtherCounterpartyCannotBeLookedUp() {
        run("open mrm_exrate_analysisobj", "filter filtergrid counterpartytype = fbd_other");
        String out = run("f7 filtergrid counterparty.name", "show");
        // An fbd_other type row cancels the counterparty look-up and shows a tip to use the
        // other-counterparty field instead.
        assertTrue(out.contains("f7 cancelled"), out);
        assertTrue(out.contains("tip: 交易对手类型为其他，请用“其他交易对手”进行过滤。"), out);
        // A type row with no value leaves the look-up open and lists the enabled orgs HQ and SUB.
        out = run("open mrm_exrate_analysisobj", "filter filtergrid counterpartytype =", "f7 filtergrid counterparty.name");
        assertTrue(out.contains("f7 bos_org: [HQ, SUB]"), out);
    }
}
