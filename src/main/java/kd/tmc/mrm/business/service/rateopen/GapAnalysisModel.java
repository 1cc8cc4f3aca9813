/*
 * Works in two modes. The first is built from a gap bill, analysis object and subject system. In
 * it, analysis reads the section config and subject tree, collects the draft rows of the current
 * analysis object and then the predict rows of each forecast object, and creates one unsaved
 * detail per principal flow; a currency pair without a quote then aborts it. The second is built
 * from a bill key. In it, queryResult reads the stored details of that key under a given bill's
 * filters and rolls them up the subject tree into per-section rows with inflow, outflow and gap
 * totals.
 */
package kd.tmc.mrm.business.service.rateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;
import kd.tmc.mrm.common.enums.RateTypeEnum;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.QFilterHelper;
import kd.tmc.mrm.common.model.section.Section;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

/**
 * <p> 重定价缺口分析模型 </p>
 * Calculation: every principal cash flow of the draft rows that the current analysis object
 * selects, and of the rows of the forecast objects, is mapped to the first leaf subject whose
 * mapping condition takes its row, converted to the report currency and put into the section of
 * its repricing date (the next rate reset of a floating row when that comes first, else the cash
 * flow date), counted from the draft's creation date. One mrm_gap_analysis_detail per flow.
 * Query: the stored details of a bill, under the bill's current filters, summed per subject
 * (rolled up the subject tree) and section, with the gap (inflow - outflow) as the total row.
 */
public class GapAnalysisModel {
    private static final String DETAIL = "mrm_gap_analysis_detail";
    private static final String DRAFT_DATA = "mrm_rate_draft_data";
    private static final String PREDICT_DATA = "mrm_rate_predict_data";
    /**
     * Subject direction value whose amounts go to the outflow totals; every other value counts as
     * inflow.
     */
    private static final String OUT = "out";
    /** 汇总（缺口）行的科目ID */
    private static final Long TOTAL_ROW_SUBJECT_ID = 0L;

    /**
     * Set only by the first constructor; analysis and its helpers read the report currency, forex
     * quote, section config and counterparty settings from it.
     */
    private DynamicObject gapBill;
    private DynamicObject analysisObj;
    private DynamicObject subjectSystem;
    /**
     * Used by queryResult as the srcbillid of the stored details.
     */
    private final Object billPk;
    private final String appId;

    /**
     * Keyed by each detail's generated id, in creation order.
     */
    private final Map<Long, DynamicObject> gapAnalysisDetails = new LinkedHashMap<>();
    private String[] titles = new String[0];
    private final Map<Long, String> subjectId2SubjectName = new HashMap<>();
    private final Map<Long, Long> subjectId2ParentId = new HashMap<>();
    private final List<Long> subjectOrder = new ArrayList<>();
    /**
     * Holds only subjects that received an amount, plus the gap row under id 0; subjectOrder gives
     * the tree order.
     */
    private final Map<Long, BigDecimal[]> resultData = new HashMap<>();
    /**
     * Keyed by parent subject id and listing only children with data.
     */
    private final Map<Long, List<Long>> subSubjectsMap = new HashMap<>();
    private BigDecimal[] inAmounts = new BigDecimal[0];
    private BigDecimal[] outAmounts = new BigDecimal[0];

    /**
     * Set by analysis and used by addDetail to place each flow in a section.
     */
    private SectionCfgModel sectionCfgModel;
    private final Map<Long, BigDecimal> exRates = new HashMap<>();
    private final Set<String> tipPairs = new LinkedHashSet<>();

    public GapAnalysisModel(DynamicObject gapBill, DynamicObject analysisObj, DynamicObject subjectSystem, String appId) {
        this.gapBill = gapBill;
        this.analysisObj = analysisObj;
        this.subjectSystem = subjectSystem;
        this.billPk = gapBill.getPkValue();
        this.appId = appId;
    }

    public GapAnalysisModel(Object billPk, String appId) {
        this.billPk = billPk;
        this.appId = appId;
    }

    /**
     * 计算缺口明细（未保存）；货币对无报价时抛出异常
     */
    public void analysis() {
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        // The time of day is dropped, so sections and repricing dates are compared against the
        // start of the creation day.
        Date baseDate = DateUtils.truncateDate(draft.getDate("draftcreatetime"));
        // The section config comes from the gap bill, not from the analysis object.
        DynamicObject sectionCfg = BusinessDataServiceHelper.loadSingle(gapBill.getDynamicObject("sectioncfg").getPkValue(), "mrm_section_cfg");
        sectionCfgModel = new SectionCfgModel(sectionCfg, baseDate);
        titles = sectionCfgModel.getTitles();
        readSubjectTree();
        // 存量：分析对象的底稿数据
        QFilter draftFilter = new QFilter("ratedraft", "=", draft.getPkValue());
        // Current rows are limited to the analysis object's draft and its condition.
        collect(DRAFT_DATA, AnalysisObjTypeEnum.CURRENT.getValue(), draftFilter.and(getConditionFilter(DRAFT_DATA, analysisObj)), baseDate);
        // 预估：各预估分析对象的预估数据
        for (DynamicObject row : gapBill.getDynamicObjectCollection("futureanalysisobj")) {
            DynamicObject futureObj = BusinessDataServiceHelper.loadSingle(row.getDynamicObject("fbasedataid").getPkValue(), "mrm_analysisobj");
            collect(PREDICT_DATA, AnalysisObjTypeEnum.FUTURE.getValue(), getConditionFilter(PREDICT_DATA, futureObj), baseDate);
        }
        // Raised only after both collections, so the message lists every unquoted pair at once
        // together with the quote's number.
        if (!tipPairs.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。", "GapAnalysisModel_5", "tmc-mrm-business"),
                    String.join("、", tipPairs), gapBill.getDynamicObject("forexquote").getString("number")));
        }
    }

    /**
     * 分析对象的过滤条件；没有条件时不过滤
     */
    private static QFilter getConditionFilter(String entity, DynamicObject obj) {
        String conditionStr = obj.getString("filterconditionstr_tag");
        // An empty condition becomes 1=1, which matches every row.
        return EmptyUtil.isEmpty(conditionStr) ? QFilter.of("1=1") : QFilterHelper.getFilter(entity, conditionStr);
    }

    /**
     * 交易对手过滤：按交易对手类型，及所选交易对手名称或“其他交易对手”文本
     */
    private QFilter getCounterpartyFilter() {
        String type = gapBill.getString("counterpartytype");
        if (EmptyUtil.isEmpty(type)) {
            return null;
        }
        QFilter filter = new QFilter("counterpartytype", "=", type);
        // The name list comes from counterpartyfinorgs for bd_finorginfo, from counterpartyorgs
        // for bos_org and from counterpartybizpartners for any other type.
        String key = "bd_finorginfo".equals(type) ? "counterpartyfinorgs" : "bos_org".equals(type) ? "counterpartyorgs" : "counterpartybizpartners";
        List<String> names = new ArrayList<>();
        for (DynamicObject row : gapBill.getDynamicObjectCollection(key)) {
            names.add(row.getDynamicObject("fbasedataid").getString("name"));
        }
        // Chosen names restrict counterpartytext except for fbd_other, where the free text matches
        // as a substring instead: other text abc becomes %abc%.
        if (!names.isEmpty() && !"fbd_other".equals(type)) {
            filter.and("counterpartytext", "in", names);
        }
        String other = gapBill.getString("counterpartyother");
        if ("fbd_other".equals(type) && EmptyUtil.isNoEmpty(other)) {
            filter.and("counterpartytext", "like", "%" + other + "%");
        }
        return filter;
    }

    /**
     * 按科目树顺序把数据行映射到叶子科目（一行只取第一个匹配的科目），每笔本金现金流生成一条明细
     */
    private void collect(String entity, String dataType, QFilter baseFilter, Date baseDate) {
        // Local to one call, so a row is taken by the first matching leaf in tree order; draft
        // rows and predict rows are tracked separately.
        Set<Object> mapped = new HashSet<>();
        QFilter counterpartyFilter = getCounterpartyFilter();
        // 只取有权限组织的数据
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, "mrm_gap_analysis");
        // A null list from OrgHelper means no org restriction.
        QFilter orgFilter = orgIds == null ? null : new QFilter("org", "in", orgIds);
        for (DynamicObject treeRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            String mapping = treeRow.getString("mapping_tag");
            if (!treeRow.getBoolean("isleaf") || EmptyUtil.isEmpty(mapping)) {
                continue;
            }
            QFilter[] filters = {baseFilter, QFilterHelper.getFilter(entity, mapping), counterpartyFilter, orgFilter};
            for (DynamicObject data : BusinessDataServiceHelper.load(entity, "id", filters, "id")) {
                if (!mapped.add(data.getPkValue())) {
                    continue;
                }
                for (DynamicObject flow : data.getDynamicObjectCollection("capcashflowentry")) {
                    // Only capital flows count, and each non-empty one becomes its own detail.
                    addDetail(data, dataType, flow, treeRow, baseDate);
                }
            }
        }
    }

    private void addDetail(DynamicObject data, String dataType, DynamicObject flow, DynamicObject treeRow, Date baseDate) {
        BigDecimal amount = flow.getBigDecimal("capamount");
        if (EmptyUtil.isEmpty(amount)) {
            return;
        }
        Date date = flow.getDate("capdate");
        Date nextDate = getNextRepricingDate(data, baseDate);
        // The repricing date wins when it exists and is strictly earlier than the flow date, or
        // when the flow has no date. For example, a flow due in 180 days on a row resetting in 90
        // days is placed at the reset, while equal dates keep the flow date.
        boolean byRepricing = nextDate != null && (date == null || nextDate.before(date));
        Date gapDate = byRepricing ? nextDate : date;
        int sectionIndex = -1;
        // First section containing the gap date; -1 when no section does.
        for (int i = 0; i < sectionCfgModel.getSectionCount() && sectionIndex < 0; i++) {
            sectionIndex = sectionCfgModel.getSection(i).contains(gapDate) ? i : -1;
        }
        // The rate is fetched before the section check, so an unquoted pair is recorded, and later
        // aborts analysis, even for a flow outside every section.
        BigDecimal exRate = getExRate(data.getDynamicObject("currency"));
        // 早于基准日的现金流不在任何区间内
        if (sectionIndex < 0 || exRate == null) {
            return;
        }
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DETAIL);
        long id = DBServiceHelper.genGlobalLongId();
        detail.set("id", id);
        detail.set("datatype", dataType);
        // The source row goes into predictdata for forecast rows and into draftdata otherwise.
        detail.set(AnalysisObjTypeEnum.FUTURE.getValue().equals(dataType) ? "predictdata" : "draftdata", data.getPkValue());
        detail.set("subject", treeRow.getDynamicObject("subject").getPkValue());
        // subjecttype holds the leaf's direction, inherited from its ancestors when unset;
        // queryResult splits inflow and outflow by it.
        detail.set("subjecttype", getDirect(treeRow));
        // Missing references are stored as null.
        for (String key : new String[]{"org", "billtype", "currency", "referencerate"}) {
            DynamicObject ref = data.getDynamicObject(key);
            detail.set(key, ref == null ? null : ref.getPkValue());
        }
        detail.set("entrycurrency", gapBill.getDynamicObject("reportcurrency").getPkValue());
        detail.set("capcashflowno", flow.getInt("seq"));
        detail.set("date", date);
        detail.set("nextdate", nextDate);
        detail.set("gapdate", gapDate);
        detail.set("amount", amount);
        // Example: 1000 at rate 0.14 gives 140.00, while amount keeps the value in the original
        // currency.
        detail.set("gapamount", amount.multiply(exRate).setScale(2, RoundingMode.HALF_UP));
        // ruledesc records which date placed the flow.
        detail.set("ruledesc", byRepricing ? ResManager.loadKDString("浮动利率，按下一重定价日", "GapAnalysisModel_1", "tmc-mrm-business")
                : ResManager.loadKDString("按现金流日期", "GapAnalysisModel_2", "tmc-mrm-business"));
        detail.set("section", titles[sectionIndex]);
        detail.set("sectionindex", sectionIndex);
        gapAnalysisDetails.put(id, detail);
    }

    /**
     * 浮动利率行的下一重定价日：首次调整日按调整周期顺延到不早于基准日
     */
    private static Date getNextRepricingDate(DynamicObject data, Date baseDate) {
        // Only floating-rate rows reprice; others return null and are placed by their flow date.
        if (!RateTypeEnum.FLOAT.getValue().equals(data.getString("ratetype"))) {
            return null;
        }
        Date date = data.getDate("rateadjustdate");
        int cycle = data.getInt("rateadjustcycle");
        // Adds cycle units of rateadjustcycletype through Section.addTerm until the date is no
        // longer before baseDate. A missing date or a cycle of 0 or less stops the loop at once,
        // and a date still before baseDate then yields null.
        while (date != null && cycle > 0 && date.before(baseDate)) {
            date = Section.addTerm(date, cycle, data.getString("rateadjustcycletype"));
        }
        return date == null || date.before(baseDate) ? null : date;
    }

    /**
     * 折算为报告币种的汇率；无报价的货币对记入 tipPairs 并返回null
     */
    private BigDecimal getExRate(DynamicObject currency) {
        // Uses the bill's forex quote and report currency; exRates and tipPairs are shared across
        // the whole analysis.
        return GapAnalysisHelper.getExRate(gapBill.getDynamicObject("forexquote"), currency, gapBill.getDynamicObject("reportcurrency"), exRates, tipPairs);
    }

    /**
     * 科目的现金流方向，叶子未设置时取上级科目的
     */
    private String getDirect(DynamicObject treeRow) {
        DynamicObjectCollection rows = subjectSystem.getDynamicObjectCollection("subjecttreeentry");
        // Each step searches the tree rows for the parent by pid; pid 0 ends the walk with null,
        // so a chain without any direction returns null.
        for (DynamicObject row = treeRow; row != null; ) {
            if (EmptyUtil.isNoEmpty(row.getString("direct"))) {
                return row.getString("direct");
            }
            long pid = row.getLong("pid");
            row = rows.stream().filter(r -> pid != 0L && r.getLong("id") == pid).findFirst().orElse(null);
        }
        return null;
    }

    private void readSubjectTree() {
        Map<Long, Long> rowId2SubjectId = new HashMap<>();
        DynamicObjectCollection rows = subjectSystem.getDynamicObjectCollection("subjecttreeentry");
        for (DynamicObject row : rows) {
            // Maps row ids to subject ids first, so a row's pid can be turned into its parent's
            // subject id.
            rowId2SubjectId.put(row.getLong("id"), row.getDynamicObject("subject").getLong("id"));
        }
        for (DynamicObject row : rows) {
            DynamicObject subject = row.getDynamicObject("subject");
            subjectOrder.add(subject.getLong("id"));
            subjectId2SubjectName.put(subject.getLong("id"), subject.getString("name"));
            Long parentId = rowId2SubjectId.get(row.getLong("pid"));
            if (parentId != null) {
                subjectId2ParentId.put(subject.getLong("id"), parentId);
            }
        }
        // Name of the gap row under subject id 0.
        subjectId2SubjectName.put(TOTAL_ROW_SUBJECT_ID, ResManager.loadKDString("缺口", "GapAnalysisModel_3", "tmc-mrm-business"));
    }

    /**
     * 按单据当前的过滤条件查询已保存的明细并汇总；没有数据时返回false
     */
    public boolean queryResult(DynamicObject gapBill, String appId) {
        // Titles and subject system come from the bill passed in, so stored section indexes match
        // the columns they were computed for.
        String titleStr = gapBill.getString("amtcolumntitles");
        DynamicObject system = gapBill.getDynamicObject("subjectsystem");
        if (EmptyUtil.isEmpty(titleStr) || system == null) {
            return false;
        }
        titles = titleStr.split("_");
        subjectSystem = BusinessDataServiceHelper.loadSingleFromCache(system.getPkValue(), "mrm_subject_system");
        readSubjectTree();
        // Totals arrays are sized to the stored titles before any detail is added.
        inAmounts = new BigDecimal[titles.length];
        outAmounts = new BigDecimal[titles.length];
        DynamicObjectCollection details = QueryServiceHelper.query(DETAIL, "subject,subjecttype,sectionindex,gapamount", getDetailFilters(billPk, gapBill, appId));
        for (DynamicObject detail : details) {
            int index = detail.getInt("sectionindex");
            BigDecimal amount = detail.getBigDecimal("gapamount");
            // Details in sections beyond the titles, or without a converted amount, are skipped.
            if (index >= titles.length || amount == null) {
                continue;
            }
            // 金额计入科目及其各级上级科目
            for (Long subjectId = detail.getLong("subject"); subjectId != null; subjectId = subjectId2ParentId.get(subjectId)) {
                add(resultData.computeIfAbsent(subjectId, k -> new BigDecimal[titles.length]), index, amount);
            }
            // Stored amounts keep their own sign; subjecttype out sends them to outflow and
            // anything else to inflow.
            add(OUT.equals(detail.getString("subjecttype")) ? outAmounts : inAmounts, index, amount);
        }
        BigDecimal[] gap = new BigDecimal[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // Gap is inflow minus outflow, so inflow 1000 and outflow 400 give 600; a section with
            // neither stays null.
            gap[i] = inAmounts[i] == null && outAmounts[i] == null ? null : nz(inAmounts[i]).subtract(nz(outAmounts[i]));
        }
        resultData.put(TOTAL_ROW_SUBJECT_ID, gap);
        // 下级科目只列有数据的，按科目树顺序
        for (Long subjectId : subjectOrder) {
            Long parentId = subjectId2ParentId.get(subjectId);
            if (parentId != null && resultData.containsKey(subjectId)) {
                subSubjectsMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(subjectId);
            }
        }
        // True when the filtered query returned any detail, even if all of them were skipped.
        return !details.isEmpty();
    }

    /**
     * 缺口明细的查询条件：本单据，及单据上的组织、币种、参考利率、科目、是否含余额类业务
     */
    public static QFilter[] getDetailFilters(Object billPk, DynamicObject gapBill, String appId) {
        // Each filter is added only when the bill sets it, so an empty selection means no
        // restriction.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("srcbillid", "=", billPk));
        // Org ids come from the bill's org view and orgs through OrgHelper; a null result adds no
        // org filter.
        List<Long> orgIds = OrgHelper.getPermOrgIds(gapBill.getDynamicObject("orgview"), gapBill.getDynamicObjectCollection("orgs"),
                OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, "mrm_gap_analysis");
        if (orgIds != null) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        // Each pair names the bill's multi-select collection and the detail field it filters; the
        // bill's subjects collection filters the detail's subject.
        String[][] idFilters = {{"currency", "currency"}, {"referencerate", "referencerate"}, {"subjects", "subject"}};
        for (String[] idFilter : idFilters) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : gapBill.getDynamicObjectCollection(idFilter[0])) {
                ids.add(row.getDynamicObject("fbasedataid").getPkValue());
            }
            if (!ids.isEmpty()) {
                filters.add(new QFilter(idFilter[1], "in", ids));
            }
        }
        // Unless iscalcbalance_ext is set, details of the BEI_BANKBALANCE and IFM_ACCOUNTBALANCE
        // bill types are left out.
        if (!gapBill.getBoolean("iscalcbalance_ext")) {
            filters.add(new QFilter("billtype", "not in", new String[]{RateBillTypeEnum.BEI_BANKBALANCE.getValue(), RateBillTypeEnum.IFM_ACCOUNTBALANCE.getValue()}));
        }
        return filters.toArray(new QFilter[0]);
    }

    private static void add(BigDecimal[] amounts, int index, BigDecimal amount) {
        amounts[index] = nz(amounts[index]).add(amount);
    }

    private static BigDecimal nz(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }

    public Map<Long, DynamicObject> getGapAnalysisDetails() {
        return gapAnalysisDetails;
    }

    public String[] getTitles() {
        return titles;
    }

    public Map<Long, String> getSubjectId2SubjectName() {
        return subjectId2SubjectName;
    }

    public DynamicObject getSubjectSystem() {
        return subjectSystem;
    }

    public Map<Long, BigDecimal[]> getResultData() {
        return resultData;
    }

    public Map<Long, List<Long>> getSubSubjectsMap() {
        return subSubjectsMap;
    }

    /**
     * Lets callers find the gap row in getResultData and getSubjectId2SubjectName.
     */
    public Long getTotalRowSubjectId() {
        return TOTAL_ROW_SUBJECT_ID;
    }

    /** 各区间流入合计 */
    public BigDecimal[] getInAmounts() {
        return inAmounts;
    }

    /** 各区间流出合计 */
    public BigDecimal[] getOutAmounts() {
        return outAmounts;
    }
}
