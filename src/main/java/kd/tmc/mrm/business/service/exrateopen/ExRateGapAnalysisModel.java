/*
 * Works in two modes that share the subject tree read from the subject system and the aggregate
 * step. Calculation mode is built from the forex quote, analysis object, subject system, section
 * config and report currency. In that mode analysis maps draft rows to leaf subjects, builds
 * unsaved gap details, converts their sums and aggregates them; getTipPairs then lists the pairs
 * left unconverted. Query mode is built from a saved bill's key, and queryResult reads that bill's
 * stored details into the same result arrays. analysis needs the first constructor, since the
 * second leaves analysisObj and sectionCfg null.
 */
package kd.tmc.mrm.business.service.exrateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.QFilterHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

/**
 * <p> 汇率敞口分析模型 </p>
 * Calculation: the exchange-rate draft rows that the analysis object selects, in currencies other
 * than the report currency, each taken by the first leaf subject (in tree order) whose mapping
 * takes its bill type; a forex bill only by a subject of its direction (buy = inflow, sell =
 * outflow) or one without a direction. Every capital and interest cash flow goes to the section of
 * its date counted from the draft date (an undated flow to the open last section), signed by the
 * direction (outflow negative). One mrm_exrate_gap_detail per subject, section, org, currency and
 * direction, its sum converted to the report currency.
 * Query: the stored details of a bill for the currencies and orgs, summed per subject (rolled up
 * the subject tree) and section, with the net exposure (inflow + outflow) as the total row.
 */
public class ExRateGapAnalysisModel {
    /** 净敞口行的科目ID */
    public static final Long TOTAL_ENTRY_ROW_ID = 0L;
    private static final String DETAIL = "mrm_exrate_gap_detail";
    private static final String DRAFT_DATA = "mrm_exrate_draft_data";
    private static final String IN = "in";
    private static final String OUT = "out";
    /**
     * Bill type numbers treated as forex trades, whose direction comes from the buy or sell side
     * and not from the subject alone.
     */
    private static final Set<String> FOREX_BILLS = new HashSet<>(Arrays.asList("tm_forex", "tm_forex_forward", "tm_forex_swaps", "tm_forex_options"));

    private DynamicObject forexQuote;
    private DynamicObject analysisObj;
    private DynamicObject subjectSystem;
    private DynamicObject sectionCfg;
    private DynamicObject reportCurrency;
    private DynamicObject gapBill;

    /**
     * Empty until analysis or queryResult sets it; its length fixes the width of every result
     * array.
     */
    private String[] titles = new String[0];
    /**
     * Keyed subject_section_org_currency_direct, in creation order.
     */
    private final Map<String, DynamicObject> gapAnalysisDetails = new LinkedHashMap<>();
    private final Set<String> tipPairs = new LinkedHashSet<>();
    /**
     * Passed to GapAnalysisHelper.getExRate together with tipPairs on every conversion in one
     * analysis run.
     */
    private final Map<Long, BigDecimal> exRates = new HashMap<>();
    /**
     * Subject ids in tree-entry order; aggregate uses it so every subject has a row, in tree
     * order, before the total row.
     */
    private final List<Long> subjectOrder = new ArrayList<>();
    private final Map<Long, Long> subjectId2ParentId = new HashMap<>();
    /** 上级科目分录行ID → 下级科目ID */
    private final Map<Long, List<Long>> subSubjectsMap = new HashMap<>();
    /**
     * Direction of each tree row, inherited from the nearest ancestor row that sets one; null when
     * no row up the chain sets it.
     */
    private final Map<Long, String> rowId2Direct = new HashMap<>();
    private final Map<Long, BigDecimal[]> resultData = new LinkedHashMap<>();
    /**
     * Per-section sums of inflow and outflow details, rebuilt by each aggregate call.
     */
    private BigDecimal[] inAmounts = new BigDecimal[0];
    private BigDecimal[] outAmounts = new BigDecimal[0];

    public ExRateGapAnalysisModel(DynamicObject forexQuote, DynamicObject analysisObj, DynamicObject subjectSystem,
                                  DynamicObject sectionCfg, DynamicObject reportCurrency) {
        this.forexQuote = forexQuote;
        this.analysisObj = analysisObj;
        this.subjectSystem = subjectSystem;
        this.sectionCfg = sectionCfg;
        this.reportCurrency = reportCurrency;
        // The subject tree is read at construction, so analysis can map rows to subjects and
        // aggregate can roll amounts up.
        readSubjectTree();
    }

    /**
     * 查询模式：已保存的敞口分析单及其科目体系
     */
    public ExRateGapAnalysisModel(Object billPk) {
        gapBill = BusinessDataServiceHelper.loadSingle(billPk, "mrm_exrate_gap_analysis");
        // When there is no such bill or no subject system, the tree stays empty and queryResult
        // returns false.
        DynamicObject system = gapBill == null ? null : gapBill.getDynamicObject("subjectsystem");
        if (system != null) {
            subjectSystem = BusinessDataServiceHelper.loadSingleFromCache(system.getPkValue(), "mrm_subject_system");
            readSubjectTree();
        }
    }

    /**
     * 计算全部外币的敞口明细（未保存）
     */
    public void analysis(String appId) {
        analysis(appId, null);
    }

    /**
     * 计算敞口明细（未保存）；currencyId 不为空时只算该币种
     */
    public void analysis(String appId, Object currencyId) {
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        // Sections are counted from the draft's creation date; titles must be set before addFlow,
        // which stores each section's title.
        SectionCfgModel sectionCfgModel = new SectionCfgModel(BusinessDataServiceHelper.loadSingle(sectionCfg.getPkValue(), "mrm_section_cfg"),
                draft.getDate("draftcreatedate"));
        titles = sectionCfgModel.getTitles();
        List<QFilter> baseFilters = new ArrayList<>();
        baseFilters.add(new QFilter("exratedraft", "=", draft.getPkValue()).and("currency", "!=", reportCurrency.getPkValue()));
        if (currencyId != null) {
            baseFilters.add(new QFilter("currency", "=", currencyId));
        }
        QFilter condition = QFilterHelper.getFilter(DRAFT_DATA, analysisObj.getString("filterconditionstr_tag"));
        if (condition != null) {
            baseFilters.add(condition);
        }
        // 只取有权限组织的数据
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, "mrm_exrate_gap_analysis");
        // A null list from OrgHelper adds no org filter.
        if (orgIds != null) {
            baseFilters.add(new QFilter("org", "in", orgIds));
        }
        // Shared across all leaves, so a draft row is taken by the first leaf, in tree order, that
        // accepts it.
        Set<Object> mapped = new HashSet<>();
        for (DynamicObject treeRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            String mapping = treeRow.getString("mapping_tag");
            if (!treeRow.getBoolean("isleaf") || EmptyUtil.isEmpty(mapping)) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(baseFilters);
            filters.add(QFilterHelper.getFilter(DRAFT_DATA, mapping));
            for (DynamicObject data : BusinessDataServiceHelper.load(DRAFT_DATA, "id", filters.toArray(new QFilter[0]), "id")) {
                String direct = getFlowDirect(data, rowId2Direct.get(treeRow.getLong("id")));
                // Direction is checked before the row is marked, so a forex bill rejected by a
                // subject of the opposite direction stays free for a later leaf.
                if (direct == null || !mapped.add(data.getPkValue())) {
                    continue;
                }
                Long subjectId = treeRow.getDynamicObject("subject").getLong("id");
                for (DynamicObject flow : data.getDynamicObjectCollection("capcashflowentry")) {
                    addFlow(data, subjectId, direct, flow.getDate("capdate"), flow.getBigDecimal("capamount"), "capcashflow", sectionCfgModel);
                }
                for (DynamicObject flow : data.getDynamicObjectCollection("incashflowtentry")) {
                    addFlow(data, subjectId, direct, flow.getDate("indate"), flow.getBigDecimal("inamount"), "lncashflow", sectionCfgModel);
                }
            }
        }
        // Each detail's signed capital plus interest is converted at its currency's rate; without
        // a quote, gapamount is not set here and the pair stays in tipPairs for the caller to
        // check.
        for (DynamicObject detail : gapAnalysisDetails.values()) {
            BigDecimal exRate = GapAnalysisHelper.getExRate(forexQuote, detail.getDynamicObject("cashflowcurrency"), reportCurrency, exRates, tipPairs);
            if (exRate != null) {
                BigDecimal amount = detail.getBigDecimal("capcashflow").add(detail.getBigDecimal("lncashflow"));
                // Example: capital -1000 plus interest -50 at rate 7.1 gives -7455.00.
                detail.set("gapamount", amount.multiply(exRate).setScale(2, RoundingMode.HALF_UP));
            }
        }
        aggregate(gapAnalysisDetails.values());
    }

    /**
     * 现金流方向：外汇类单据按买卖方向（买入为流入），科目有方向时须一致，否则不归入该科目（返回null）；
     * 其他单据取科目方向，未设置时为流入
     */
    private static String getFlowDirect(DynamicObject data, String subjectDirect) {
        DynamicObject billType = data.getDynamicObject("billtype");
        if (billType == null || !FOREX_BILLS.contains(billType.getString("number"))) {
            return EmptyUtil.isEmpty(subjectDirect) ? IN : subjectDirect;
        }
        // Examples: a sell trade under an out subject gives out, under an in subject gives null,
        // and under a subject without direction gives out.
        String tradeDirect = "sell".equals(data.getString("fxcurrencydirect")) ? OUT : IN;
        return EmptyUtil.isEmpty(subjectDirect) || subjectDirect.equals(tradeDirect) ? tradeDirect : null;
    }

    /**
     * 一笔现金流计入所在区间的明细；早于基准日的现金流不在任何区间内
     */
    private void addFlow(DynamicObject data, Long subjectId, String direct, Date date, BigDecimal amount, String amountKey,
                         SectionCfgModel sectionCfgModel) {
        // Amounts that EmptyUtil treats as empty add nothing and create no detail.
        if (EmptyUtil.isEmpty(amount)) {
            return;
        }
        int sectionIndex = -1;
        // The loop stops at the first section containing the date; -1 means no section does.
        for (int i = 0; i < sectionCfgModel.getSectionCount() && sectionIndex < 0; i++) {
            sectionIndex = sectionCfgModel.getSection(i).contains(date) ? i : -1;
        }
        if (sectionIndex < 0) {
            return;
        }
        long orgId = data.getLong("org");
        long currencyId = data.getLong("currency");
        int index = sectionIndex;
        // Example key: subject 5, section 0, org 100, currency 7 and direction in give
        // 5_0_100_7_in; flows sharing these five values add into one detail.
        DynamicObject detail = gapAnalysisDetails.computeIfAbsent(subjectId + "_" + index + "_" + orgId + "_" + currencyId + "_" + direct, k -> {
            DynamicObject d = BusinessDataServiceHelper.newDynamicObject(DETAIL);
            d.set("id", DBServiceHelper.genGlobalLongId());
            d.set("subject", subjectId);
            d.set("direct", direct);
            d.set("section", titles[index]);
            d.set("sectionindex", index);
            d.set("org", orgId);
            d.set("cashflowcurrency", currencyId);
            d.set("entrycurrency", reportCurrency.getPkValue());
            return d;
        });
        // Outflows are stored negative, so an out flow of 500 adds -500 and later sums of in and
        // out give the net.
        detail.set(amountKey, detail.getBigDecimal(amountKey).add(OUT.equals(direct) ? amount.negate() : amount));
    }

    /**
     * 按单据所选币种、组织查询已保存的明细并汇总；没有数据时返回false
     */
    public boolean queryResult(Set<Long> currencyIds, List<Long> orgIds, Object billId) {
        // There is nothing to show when the bill or its subject system is missing, or when the
        // bill has no stored titles.
        if (gapBill == null || subjectSystem == null || EmptyUtil.isEmpty(gapBill.getString("amtcolumntitles"))) {
            return false;
        }
        // Titles come from the saved bill, so the section indexes of stored details line up with
        // the columns they were computed for.
        titles = gapBill.getString("amtcolumntitles").split("_");
        QFilter filter = new QFilter("srcbill", "=", billId).and("cashflowcurrency", "in", currencyIds);
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        // Only subject, direction, section and converted amount are read; currency and org
        // filtering happens in the query.
        return aggregate(QueryServiceHelper.query(DETAIL, "subject,direct,sectionindex,gapamount", filter.toArray()));
    }

    /**
     * 明细金额计入科目及其各级上级科目，另按方向合计流入、流出，净敞口为两者之和；每个科目都有一行
     */
    private boolean aggregate(Iterable<DynamicObject> details) {
        int n = titles.length;
        // resultData is refilled from scratch with one empty row per subject, in tree order, so
        // the total row put in last stays last.
        resultData.clear();
        for (Long subjectId : subjectOrder) {
            resultData.put(subjectId, new BigDecimal[n]);
        }
        inAmounts = new BigDecimal[n];
        outAmounts = new BigDecimal[n];
        boolean exist = false;
        for (DynamicObject detail : details) {
            exist = true;
            int index = detail.getInt("sectionindex");
            BigDecimal amount = detail.getBigDecimal("gapamount");
            // Details beyond the current titles or without a converted amount are skipped, yet
            // they still count as existing data.
            if (index >= n || amount == null) {
                continue;
            }
            // Rolls the amount up the tree: a detail on leaf 3 under 2 under 1 adds to the rows of
            // 3, 2 and 1.
            for (Long subjectId = detail.getLong("subject"); subjectId != null; subjectId = subjectId2ParentId.get(subjectId)) {
                add(resultData.computeIfAbsent(subjectId, k -> new BigDecimal[n]), index, amount);
            }
            // Anything that is not out, including a missing direction, counts as inflow.
            add(OUT.equals(detail.getString("direct")) ? outAmounts : inAmounts, index, amount);
        }
        BigDecimal[] net = new BigDecimal[n];
        for (int i = 0; i < n; i++) {
            // Outflows are already negative, so net is their sum: inflow 1000 and outflow -400
            // give 600; a section with neither stays null.
            net[i] = inAmounts[i] == null && outAmounts[i] == null ? null : nz(inAmounts[i]).add(nz(outAmounts[i]));
        }
        resultData.put(TOTAL_ENTRY_ROW_ID, net);
        // True as soon as any detail was passed in, even if all of them were skipped.
        return exist;
    }

    /**
     * Parents are found through the pid of a tree row, which holds the parent row's id, not the
     * subject id.
     */
    private void readSubjectTree() {
        DynamicObjectCollection rows = subjectSystem.getDynamicObjectCollection("subjecttreeentry");
        Map<Long, DynamicObject> rowById = new HashMap<>();
        for (DynamicObject row : rows) {
            rowById.put(row.getLong("id"), row);
        }
        for (DynamicObject row : rows) {
            Long subjectId = row.getDynamicObject("subject").getLong("id");
            subjectOrder.add(subjectId);
            DynamicObject parent = rowById.get(row.getLong("pid"));
            if (parent != null) {
                subjectId2ParentId.put(subjectId, parent.getDynamicObject("subject").getLong("id"));
                // subSubjectsMap is keyed by the parent's row id, while subjectId2ParentId holds
                // subject ids on both sides.
                subSubjectsMap.computeIfAbsent(parent.getLong("id"), k -> new ArrayList<>()).add(subjectId);
            }
            // 科目的现金流方向，未设置时取上级科目的
            String direct = null;
            // Walks up from the row until a non-empty direction is found, so a leaf without
            // direction under a parent set to out gets out.
            for (DynamicObject r = row; r != null && EmptyUtil.isEmpty(direct); r = rowById.get(r.getLong("pid"))) {
                direct = r.getString("direct");
            }
            rowId2Direct.put(row.getLong("id"), direct);
        }
    }

    private static void add(BigDecimal[] amounts, int index, BigDecimal amount) {
        amounts[index] = nz(amounts[index]).add(amount);
    }

    private static BigDecimal nz(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * Non-empty after analysis when some currency had no quote, which leaves those details
     * unconverted.
     */
    public Set<String> getTipPairs() {
        return tipPairs;
    }

    public String[] getTitles() {
        return titles;
    }

    public Map<String, DynamicObject> getGapAnalysisDetails() {
        return gapAnalysisDetails;
    }

    public Map<Long, BigDecimal[]> getResultData() {
        return resultData;
    }

    public Map<Long, List<Long>> getSubSubjectsMap() {
        return subSubjectsMap;
    }

    public DynamicObject getSubjectSystem() {
        return subjectSystem;
    }

    /** 各区间流入合计 */
    public BigDecimal[] getInAmounts() {
        return inAmounts;
    }

    /** 各区间流出合计（负数） */
    public BigDecimal[] getOutAmounts() {
        return outAmounts;
    }
}
