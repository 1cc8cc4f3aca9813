/*
 * Holds the script data for the gap tests. SEED stores the currencies, orgs, subjects, the subject
 * system, the section config, the quote, the draft, its rows and the analysis object. BILL opens a
 * new gap analysis bill and fills every input by id, so it must run after SEED. system() builds
 * the data command for a flat subject system whose leaves match one bill type each.
 */
package kd.tmc.mrm.formplugin.exrateopen;

/**
 * The small case the tests check by hand (the seed of examples/exrategap.txt). Draft of 2026-01-01,
 * sections [0,30d) [30d,90d) [90d,+∞), report currency CNY, USD at 7.1, EUR at 1 / 0.125 = 8.
 * USD: deposit capital 1000 on 01-20 (section 0) and interest 10 on 02-15 (section 1); forex buy 100
 * on 01-15 and 200 on 02-10 go to 外汇买入, the forex sell of 300 on 01-10 to 外汇卖出 (outflow).
 * EUR: loan of 500 on 06-30 (section 2, outflow). Excluded: the CNY row and the row the analysis
 * object's condition (billstatus C) leaves out.
 */
public final class ExRateGapScript {
    /**
     * Records are linked by id: draft rows point to draft 41, orgs 51 or 52 and a currency, and
     * the analysis object 301 points to draft 41 with its billstatus condition. In subject system
     * 31, parents 311 and 314 carry the in and out directions. Leaves hold a mapping_tag, a JSON
     * filter on billtype.name written as an escaped string inside the data JSON. The CNY/EUR pair
     * holds the quote in the reverse order, so EUR's rate is taken as 1 / 0.125.
     */
    public static final String[] SEED = {
        "data bd_currency {\"id\": 1, \"number\": \"CNY\", \"name\": \"人民币\"}",
        "data bd_currency {\"id\": 2, \"number\": \"USD\", \"name\": \"美元\"}",
        "data bd_currency {\"id\": 3, \"number\": \"EUR\", \"name\": \"欧元\"}",
        "data bd_currency {\"id\": 4, \"number\": \"GBP\", \"name\": \"英镑\"}",
        "data bos_org {\"id\": 51, \"number\": \"HQ\", \"name\": \"总部\", \"basecurrency\": 1}",
        "data bos_org {\"id\": 52, \"number\": \"BR\", \"name\": \"分公司\", \"basecurrency\": 1}",
        "data bos_org {\"id\": 53, \"number\": \"NB\", \"name\": \"无本位币单位\"}",
        "data bos_org_viewschema {\"id\": 61, \"number\": \"V08\", \"name\": \"资金视图\", \"treetype\": \"08\"}",
        "data bos_org_structure {\"id\": 71, \"view\": 61, \"org\": 51}",
        "data bos_org_structure {\"id\": 72, \"view\": 61, \"org\": 52, \"parent\": 51}",
        "data bos_objecttype {\"id\": \"cim_deposit\", \"number\": \"cim_deposit\", \"name\": \"定期存款\"}",
        "data bos_objecttype {\"id\": \"cfm_loanbill_b_l\", \"number\": \"cfm_loanbill_b_l\", \"name\": \"银行借款\"}",
        "data bos_objecttype {\"id\": \"tm_forex\", \"number\": \"tm_forex\", \"name\": \"外汇即期\"}",
        "data md_forexquote {\"id\": 81, \"number\": \"FQ01\", \"name\": \"日终报价\", \"entryentity\": [{\"fxquote\": \"USD/CNY\", \"buyprice\": 7.1, \"sellprice\": 7.2}, {\"fxquote\": \"CNY/EUR\", \"buyprice\": 0.12, \"sellprice\": 0.125}]}",
        "data mrm_subject {\"id\": 21, \"number\": \"A\", \"name\": \"资产\"}",
        "data mrm_subject {\"id\": 22, \"number\": \"A01\", \"name\": \"外币存款\"}",
        "data mrm_subject {\"id\": 23, \"number\": \"A02\", \"name\": \"外汇买入\"}",
        "data mrm_subject {\"id\": 24, \"number\": \"L\", \"name\": \"负债\"}",
        "data mrm_subject {\"id\": 25, \"number\": \"L01\", \"name\": \"外币借款\"}",
        "data mrm_subject {\"id\": 26, \"number\": \"L02\", \"name\": \"外汇卖出\"}",
        "data mrm_subject_system {\"id\": 31, \"number\": \"FX01\", \"name\": \"汇率科目体系\", \"risktype\": \"exrate\", \"subjecttreeentry\": [{\"id\": 311, \"subject\": 21, \"direct\": \"in\"}, {\"id\": 312, \"pid\": 311, \"subject\": 22, \"isleaf\": true, \"mapping_tag\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billtype.name\\\",\\\"compareType\\\":\\\"=\\\",\\\"baseDataIds\\\":[{\\\"value\\\":\\\"cim_deposit\\\"}]}]}\"}, {\"id\": 313, \"pid\": 311, \"subject\": 23, \"isleaf\": true, \"direct\": \"in\", \"mapping_tag\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billtype.name\\\",\\\"compareType\\\":\\\"=\\\",\\\"baseDataIds\\\":[{\\\"value\\\":\\\"tm_forex\\\"}]}]}\"}, {\"id\": 314, \"subject\": 24, \"direct\": \"out\"}, {\"id\": 315, \"pid\": 314, \"subject\": 25, \"isleaf\": true, \"mapping_tag\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billtype.name\\\",\\\"compareType\\\":\\\"=\\\",\\\"baseDataIds\\\":[{\\\"value\\\":\\\"cfm_loanbill_b_l\\\"}]}]}\"}, {\"id\": 316, \"pid\": 314, \"subject\": 26, \"isleaf\": true, \"direct\": \"out\", \"mapping_tag\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billtype.name\\\",\\\"compareType\\\":\\\"=\\\",\\\"baseDataIds\\\":[{\\\"value\\\":\\\"tm_forex\\\"}]}]}\"}]}",
        "data mrm_section_cfg {\"id\": 201, \"number\": \"SEC01\", \"name\": \"标准区间\", \"sectionentry\": [{\"left\": 0, \"unit\": \"d\"}, {\"left\": 30, \"unit\": \"d\"}, {\"left\": 90, \"unit\": \"d\"}]}",
        "data mrm_exrate_draft {\"id\": 41, \"billno\": \"ED-001\", \"draftcreatedate\": \"2026-01-01\", \"draftstatus\": \"finish\"}",
        "data mrm_exrate_draft_data {\"id\": 401, \"billno\": \"XD-1\", \"billstatus\": \"C\", \"exratedraft\": 41, \"billtype\": \"cim_deposit\", \"org\": 51, \"currency\": 2, \"capcashflowentry\": [{\"capdate\": \"2026-01-20\", \"capamount\": 1000}], \"incashflowtentry\": [{\"indate\": \"2026-02-15\", \"inamount\": 10}]}",
        "data mrm_exrate_draft_data {\"id\": 402, \"billno\": \"XD-2\", \"billstatus\": \"C\", \"exratedraft\": 41, \"billtype\": \"cfm_loanbill_b_l\", \"org\": 52, \"currency\": 3, \"capcashflowentry\": [{\"capdate\": \"2026-06-30\", \"capamount\": 500}]}",
        "data mrm_exrate_draft_data {\"id\": 403, \"billno\": \"XD-3\", \"billstatus\": \"C\", \"exratedraft\": 41, \"billtype\": \"tm_forex\", \"fxcurrencydirect\": \"buy\", \"org\": 51, \"currency\": 2, \"capcashflowentry\": [{\"capdate\": \"2026-01-15\", \"capamount\": 100}, {\"capdate\": \"2026-02-10\", \"capamount\": 200}]}",
        "data mrm_exrate_draft_data {\"id\": 404, \"billno\": \"XD-4\", \"billstatus\": \"C\", \"exratedraft\": 41, \"billtype\": \"tm_forex\", \"fxcurrencydirect\": \"sell\", \"org\": 51, \"currency\": 2, \"capcashflowentry\": [{\"capdate\": \"2026-01-10\", \"capamount\": 300}]}",
        "data mrm_exrate_draft_data {\"id\": 405, \"billno\": \"XD-5\", \"billstatus\": \"C\", \"exratedraft\": 41, \"billtype\": \"cim_deposit\", \"org\": 51, \"currency\": 1, \"capcashflowentry\": [{\"capdate\": \"2026-01-20\", \"capamount\": 999}]}",
        "data mrm_exrate_draft_data {\"id\": 406, \"billno\": \"XD-6\", \"billstatus\": \"A\", \"exratedraft\": 41, \"billtype\": \"cim_deposit\", \"org\": 51, \"currency\": 2, \"capcashflowentry\": [{\"capdate\": \"2026-01-20\", \"capamount\": 888}]}",
        "data mrm_exrate_analysisobj {\"id\": 301, \"number\": \"EAO-1\", \"name\": \"已审核底稿数据\", \"org\": 51, \"draft\": 41, \"filterconditionstr_tag\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billstatus\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[{\\\"value\\\":\\\"C\\\"}]}]}\"}",
        "data mrm_exrate_analysisobj {\"id\": 301, \"number\": \"EAO-1\", \"name\": \"已审核底稿数据\", \"org\": 51, \"draft\": 41, \"modifytime\": \"2026-03-01\", \"filterconditionstr_tag\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billstatus\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[{\\\"value\\\":\\\"C\\\"}]}]}\"}",
    };

    /** A new bill with every input of the small case. */
    public static final String[] BILL = {
        "open mrm_exrate_gap_analysis", "set billno EXG-1", "set currentanalysisobj 301", "set subjectsystem 31",
        "set sectioncfg 201", "set forexquote 81", "set amtunit 1", "set currency 2",
    };

    /** A subject system of leaf rows, each "rowId:subjectId:direct:billType" (direct may be empty). */
    static String system(int id, String... rows) {
        // The system gets number and name "S" plus its id, so system(32, ...) is stored as S32,
        // with no risk type.
        StringBuilder sb = new StringBuilder("data mrm_subject_system {\"id\": " + id + ", \"number\": \"S" + id + "\", \"name\": \"S" + id
                + "\", \"subjecttreeentry\": [");
        for (String row : rows) {
            // The limit of -1 keeps empty fields, so "331:23::tm_forex" splits into four parts
            // with an empty direct, and a trailing empty bill type would still give a fourth part.
            String[] p = row.split(":", -1);
            // A comma goes before every row except the first, found by the builder still ending in
            // '['. Rows carry no pid, so each is a top-level leaf. Example: "331:23::tm_forex"
            // becomes id 331, subject 23, direct "", and a mapping_tag whose filter matches
            // tm_forex.
            sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ", ").append("{\"id\": ").append(p[0]).append(", \"subject\": ").append(p[1])
                    .append(", \"isleaf\": true, \"direct\": \"").append(p[2]).append("\", \"mapping_tag\": \"{\\\"filterRow\\\":[{")
                    .append("\\\"fieldName\\\":\\\"billtype.name\\\",\\\"compareType\\\":\\\"=\\\",\\\"baseDataIds\\\":[{")
                    .append("\\\"value\\\":\\\"").append(p[3]).append("\\\"}]}]}\"}");
        }
        // Closes the entry array and then the record object.
        return sb.append("]}").toString();
    }

    /**
     * Only holds constants and a factory method, so it cannot be instantiated.
     */
    private ExRateGapScript() {
    }
}
