/*
 * Tests the exchange-rate draft configuration form and its list. A rule is picked for a data
 * source row in a modal child dialog, a sample draft is previewed, and a new configuration is
 * saved, with a confirmation whenever another configuration is already enabled. A configuration
 * can also be enabled from the list. newConfigWithRule builds the starting state that most of
 * these tests extend, and rules adds conversion rules that must not be offered for source 43.
 */
package kd.tmc.mrm.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class ExRateDraftConfigEditTest extends DraftTestBase {
    /**
     * R4 is disabled and R5 uses another source layout, so neither may be offered for source 43;
     * R6 belongs to the balance bill, so it is offered once the row switches to source 44.
     */
    private void rules() {
        run("data botp_convertrule {\"id\": \"R4\", \"number\": \"R4\", \"name\": \"停用规则\", \"source\": \"cfm_loanbill\", \"sourcelayout\": \"cfm_loanbill_b_l\", \"target\": \"mrm_exrate_draft_data\", \"enabled\": false}",
                "data botp_convertrule {\"id\": \"R5\", \"number\": \"R5\", \"name\": \"企业借款\", \"source\": \"cfm_loanbill\", \"sourcelayout\": \"cfm_loanbill_e_l\", \"target\": \"mrm_exrate_draft_data\"}",
                "data botp_convertrule {\"id\": \"R6\", \"number\": \"R6\", \"name\": \"余额\", \"source\": \"bei_bankbalance\", \"target\": \"mrm_exrate_draft_data\"}");
    }

    /** A new configuration with the foreign-currency loan source and its rule picked. */
    private String newConfigWithRule() {
        // The first btnok in the rule dialog comes before any rule is chosen, which draws the
        // refusal tip; only after that is R3 set and confirmed. The whole output is returned, so a
        // caller can check both steps.
        return run("open mrm_exrate_draft_cfg status=ADDNEW", "set number EC02", "addrow entryentity", "set entryentity.sourcebill[0] 43",
                "op select_rule", "child", "show", "click btnok", "show", "set rule R3", "click btnok", "show");
    }

    @Test
    void aRuleIsPickedAmongTheEnabledRulesOfTheSourceAndAnEmptyChoiceIsRefused() {
        rules();
        String out = newConfigWithRule();
        // The dialog receives the row source's bill and botp bill numbers together with the target
        // entity, and it filters its rules by these.
        assertTrue(out.contains("shown: mrm_ruleselect [ADDNEW, Modal] {sourceEntityNumber=cfm_loanbill_b_l, sourceBotpEntityNumber=cfm_loanbill, "
                + "targetEntityNumber=mrm_exrate_draft_data"), out);
        // Only R3 is listed: R1 targets rate draft data, R4 is disabled and R5 has a different
        // layout.
        assertTrue(out.contains("control rule: items=[R3]"), out);
        // The offered rules are cached as a JSON map from rule id to rule name; the tip comes from
        // the first confirm, made with no rule chosen.
        assertTrue(out.contains("cache: {rulevalues={\"R3\":\"外币借款\"}}\ntip: 请选择转换规则。"), out);
        assertEquals("R3 外币借款", value("ruleid", 0) + " " + value("ruletext", 0));
        out = run("addrow entryentity", "f7 entryentity.sourcebill[1]");
        // The second row's look-up takes only exchange-rate sources and excludes 43, which row 0
        // already uses, so DS04 is the only source left.
        assertTrue(out.contains("f7 filter: type in exrate and (id not in [43])") && out.contains("f7 mrm_draft_datasource: [DS04]"), out);
        // Changing a row's source clears its rule id and rule text, because the chosen rule
        // belonged to the previous source.
        run("set entryentity.sourcebill[0] 44");
        assertNull(value("ruleid", 0));
        assertNull(value("ruletext", 0));
        // With preset on, the dialog for source 44 offers R6 alone and locks the rule control.
        out = run("set preset true", "select entryentity 0", "op select_rule", "child", "show");
        assertTrue(out.contains("control rule: items=[R6]") && out.contains("locked: rule"), out);
    }

    @Test
    void previewSavesASampleDraftOfTheConvertedBillsAndListsItsRows() {
        // Previewing before any rule is chosen is refused, and the message names row 1.
        String out = run("open mrm_exrate_draft_cfg status=ADDNEW", "addrow entryentity", "set entryentity.sourcebill[0] 43", "op draftview", "show");
        assertTrue(out.contains("tip: 维度配置第1行未选择匹配规则。"), out);
        newConfigWithRule();
        // The first preview saves a sample; the second, on the next line, must replace it, which
        // is why exactly one draft numbered EXAMPLE is expected afterwards.
        run("op draftview");
        out = run("op draftview", "show", "child", "show");
        assertTrue(out.contains("shown: bos_list list of mrm_exrate_draft_data [ADDNEW, MainNewTabPage] {draftview=draftview}"), out);
        // only the foreign-currency loan meets the rule's condition; a second preview replaces the first
        assertTrue(out.contains("(mrm_exrate_draft_data) 1 rows\n"), out);
        assertTrue(out.contains("bizbillno=LN003 org.name=总部 currency.number=USD amount=200000"), out);
        DynamicObject[] samples = load("mrm_exrate_draft", "billno", "EXAMPLE");
        assertEquals(1, samples.length);
        // The sample's entry row counts the single converted bill.
        assertEquals(1, samples[0].getDynamicObjectCollection("entryentity").get(0).getInt("count"));

        run("close");
        // Once R3 is disabled, the next preview is refused, because the row's rule is no longer
        // usable.
        update("botp_convertrule", "R3", "enabled", false);
        assertTrue(run("op draftview", "show").contains("tip: 维度配置第1行的数据源或转换规则不存在或已禁用。"));
    }

    @Test
    void savingANewConfigurationDisablesTheEnabledOneOnlyWhenTheUserAgrees() {
        // An enabled configuration, EC01, already exists, so saving EC02 must ask for confirmation
        // before disabling EC01.
        run("data mrm_exrate_draft_cfg {\"id\": 80, \"number\": \"EC01\", \"enable\": \"1\"}");
        newConfigWithRule();
        String out = run("op saveconfig", "show");
        assertTrue(out.contains("confirm: 存在已启用的EC01底稿配置，系统将禁用后再保存，是否继续？"), out);
        // Answering No cancels the save, so EC02 is never stored.
        run("answer No");
        assertEquals(0, load("mrm_exrate_draft_cfg", "number", "EC02").length);
        run("op saveconfig", "answer Yes");
        assertEquals("0", load("mrm_exrate_draft_cfg", "number", "EC01")[0].getString("enable"));
        assertEquals("1", load("mrm_exrate_draft_cfg", "number", "EC02")[0].getString("enable"));

        // an opened configuration shows its rule names; a rule disabled since is cleared on save
        update("botp_convertrule", "R3", "name", "外币借款规则");
        // Takes the primary key of the EC02 just saved from the current view, so that the record
        // can be reopened.
        Object pk = host.view().getModel().getDataEntity().getPkValue();
        out = run("open mrm_exrate_draft_cfg " + pk, "show");
        // The rule text shows the rule's current name, not the name held when the configuration
        // was saved, and opening the form does not mark it changed.
        assertTrue(out.contains("ruleid=R3 ruletext=外币借款规则") && !out.contains("(changed)"), out);
        update("botp_convertrule", "R3", "enabled", false);
        // No confirmation appears this time, since EC01 was disabled by the earlier save; the
        // row's rule id is cleared because R3 is now disabled.
        out = run("op saveconfig", "show");
        assertFalse(out.contains("confirm:"), out);
        assertNull(value("ruleid", 0));
    }

    @Test
    void enablingFromTheListNeedsASelectedConfiguration() {
        // Running enable with no list row selected leaves EC01 disabled.
        run("data mrm_exrate_draft_cfg {\"id\": 80, \"number\": \"EC01\", \"enable\": \"0\"}", "list mrm_exrate_draft_cfg", "op enable");
        assertEquals("0", load("mrm_exrate_draft_cfg", "number", "EC01")[0].getString("enable"));
        run("select list 0", "op enable");
        assertEquals("1", load("mrm_exrate_draft_cfg", "number", "EC01")[0].getString("enable"));
    }
}
