/*
 * Loads one scenario record and answers two questions per cash flow: getRateChange returns a
 * signed change in percentage points, and getBaseRate returns a curve's zero rate or null. Both
 * first choose the entry holding the settings (entryKey), then the applicable row (rule), so a
 * caller may use them in either order. Built yield curves stay in yieldLines across changeScenario
 * calls, so one instance can serve several scenarios in turn without rebuilding a curve.
 */
package kd.tmc.mrm.business.service.scenariosimulation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;
import kd.tmc.mrm.common.helper.YieldCurveCreatorHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

/**
 * <p> 利率情景模拟服务 </p>
 * The rate change a scenario gives a cash flow by its reference rate and repricing date, and for
 * a yield-curve scenario the curve's zero rate on the repricing date. The row or card of the scenario that
 * names the reference rate applies; otherwise the general one (the equal-change row without rates,
 * the standard card, the header curve). Section cards are measured from the draft date and shift
 * the rate of the section the date falls in. Rates are in percent; the curves are built once.
 */
public class ScenarioSimulationService {
    /**
     * Any e_upordown value other than this one, null included, is read as down, so shift negates
     * it.
     */
    private static final String UP = "up";
    /**
     * Both constants are "1" but are compared with different header fields: ratechangemode1 for
     * rate-change scenarios, ratechangemode for yield-curve scenarios.
     */
    private static final String CHANGE_EQUAL = "1";
    private static final String YIELD_PARALLEL = "1";

    private final Date draftDate;
    /**
     * Keyed by the curve's primary key and filled lazily in getBaseRate; never cleared.
     */
    private final Map<Object, DynamicObject> yieldLines = new HashMap<>();
    /**
     * Not final because changeScenario replaces it; entryKey and rule reread it on every call.
     */
    private DynamicObject scenario;

    public ScenarioSimulationService(Date draftDate, long scenarioSimulationId) {
        this.draftDate = draftDate;
        changeScenario(scenarioSimulationId);
    }

    /**
     * 切换情景，已生成的收益率曲线沿用
     */
    public void changeScenario(long scenarioSimulationId) {
        scenario = BusinessDataServiceHelper.loadSingle(scenarioSimulationId, "mrm_scenario_simulation");
    }

    /** 情景设置所在的分录：基准利率等额增减1、曲线变动5；收益率曲线平行移动2、随机变动3 */
    private String entryKey() {
        // Any scenario type other than INTEREST_CHANGE is handled as a yield-curve scenario, and
        // any ratechangemode1 other than "1" selects entryentity5.
        if (ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(scenario.getString("scenariotype"))) {
            return CHANGE_EQUAL.equals(scenario.getString("ratechangemode1")) ? "entryentity1" : "entryentity5";
        }
        return YIELD_PARALLEL.equals(scenario.getString("ratechangemode")) ? "entryentity2" : "entryentity3";
    }

    /**
     * 适用于参考利率的行或卡片：指明该参考利率的；没有时取通用的（未选参考利率的等额增减行、标准卡片），
     * 平行移动为null即按表头曲线及基点
     */
    private DynamicObject rule(String entryKey, Long referenceRateId) {
        // The entry's last character builds the row field names, e.g. "entryentity3" gives
        // e_refrate3 and e_isstandard3.
        String n = entryKey.substring(entryKey.length() - 1);
        DynamicObject general = null;
        for (DynamicObject row : scenario.getDynamicObjectCollection(entryKey)) {
            List<Object> rateIds = new ArrayList<>();
            for (DynamicObject rate : row.getDynamicObjectCollection("e_refrate" + n)) {
                rateIds.add(rate.getDynamicObject("fbasedataid").getPkValue());
            }
            // A row naming the rate wins even when an earlier general row was already found; the
            // general row is returned only if no row names the rate.
            if (referenceRateId != null && rateIds.contains(referenceRateId)) {
                return row;
            }
            // Entry 1: general means no reference rate selected; entry 2: never general, so rule
            // returns null and callers fall back to the header curve and basis points; other
            // entries: the e_isstandard flag.
            boolean isGeneral = "1".equals(n) ? rateIds.isEmpty() : !"2".equals(n) && row.getBoolean("e_isstandard" + n);
            // Only the first general row is kept.
            if (general == null && isGeneral) {
                general = row;
            }
        }
        return general;
    }

    /**
     * 参考利率（可为空）在日期的利率变动，百分点，上升为正
     */
    public BigDecimal getRateChange(Long referenceRateId, Date date) {
        String entryKey = entryKey();
        DynamicObject rule = rule(entryKey, referenceRateId);
        switch (entryKey) {
            case "entryentity1":
                return rule == null ? BigDecimal.ZERO : shift(rule.getString("e_upordown1"), rule.getBigDecimal("e_bp1"));
            case "entryentity2":
                // Parallel shift without a matching row uses the header's direction and basis
                // points.
                return rule == null ? shift(scenario.getString("yieldcurveupordown"), scenario.getBigDecimal("yieldcurvebp"))
                        : shift(rule.getString("e_upordown2"), rule.getBigDecimal("e_bp2"));
            case "entryentity5":
                // Entry 5 keeps its sections in entryentity6 with suffix "6"; the default branch
                // (entry 3) keeps them in entryentity4 with an empty suffix.
                return rule == null ? BigDecimal.ZERO : sectionShift(rule.getDynamicObjectCollection("entryentity6"), "6", date);
            default:
                return rule == null ? BigDecimal.ZERO : sectionShift(rule.getDynamicObjectCollection("entryentity4"), "", date);
        }
    }

    /**
     * 收益率曲线情景下参考利率适用的曲线在日期的零息利率(%)；基准利率变动情景或无曲线时为null
     */
    public BigDecimal getBaseRate(Long referenceRateId, Date date) {
        String entryKey = entryKey();
        // Rate-change scenarios carry no curve, which is why the sensitivity analysis then treats
        // the base rate as 0.
        if ("entryentity1".equals(entryKey) || "entryentity5".equals(entryKey)) {
            return null;
        }
        DynamicObject rule = rule(entryKey, referenceRateId);
        DynamicObject curve = "entryentity2".equals(entryKey) ? rule == null ? scenario.getDynamicObject("yieldcurve") : rule.getDynamicObject("e_yieldcurve2")
                : rule == null ? null : rule.getDynamicObject("e_yieldcurve3");
        if (curve == null) {
            return null;
        }
        // Loads and generates the curve's structure entry only the first time its key is seen.
        DynamicObject yieldLine = yieldLines.computeIfAbsent(curve.getPkValue(), pk -> {
            DynamicObject line = BusinessDataServiceHelper.loadSingle(pk, "md_yieldline");
            YieldCurveCreatorHelper.generateStructEntry(line);
            return line;
        });
        // Evaluates the curve at the single date with the draft date as base and takes the only
        // result.
        return YieldCurveCreatorHelper.chart_getY(Collections.singletonList(date), yieldLine, draftDate, new ArrayList<>(), new HashMap<>()).get(0);
    }

    /**
     * 日期所在区间段的升降基点；区间段自底稿日起算，字段名后缀 suffix（分录6为"6"）
     */
    private BigDecimal sectionShift(DynamicObjectCollection sections, String suffix, Date date) {
        if (sections.isEmpty() || date == null) {
            return BigDecimal.ZERO;
        }
        // Suffix "6" reads left6, unit6 and iscontains6; sections are measured from the draft
        // date.
        SectionCfgModel model = new SectionCfgModel(sections, "left" + suffix, "unit" + suffix, "iscontains" + suffix, draftDate);
        // The empty suffix maps to "4" for e_upordown4 and e_bp4.
        String bpKey = suffix.isEmpty() ? "4" : suffix;
        // The first section containing the date decides; a date in none of them gives 0.
        for (int i = 0; i < model.getSectionCount(); i++) {
            if (model.getSection(i).contains(date)) {
                return shift(sections.get(i).getString("e_upordown" + bpKey), sections.get(i).getBigDecimal("e_bp" + bpKey));
            }
        }
        return BigDecimal.ZERO;
    }

    /** 基点折为百分点，下降为负 */
    private static BigDecimal shift(String upOrDown, BigDecimal bp) {
        // Basis points to percentage points: 25 becomes 0.25; a missing value counts as 0.
        BigDecimal points = bp == null ? BigDecimal.ZERO : bp.movePointLeft(2);
        // Example: "up" with 25 gives 0.25; any other direction gives -0.25.
        return UP.equals(upOrDown) ? points : points.negate();
    }
}
