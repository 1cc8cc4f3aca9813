package kd.tmc.mrm.business.service.scenariosimulation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.mrm.common.enums.ExScenarioMethodEnum;
import kd.tmc.mrm.common.enums.ExSectionTypeEnum;
import kd.tmc.mrm.common.enums.ExSimulateFormEnum;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

/**
 * <p> 汇率情景模拟服务 </p>
 * The simulated rates of an FX scenario (mrm_ex_scenario_sim): simulatenum scenarios, one per rate
 * column 1..5. A row sets each column as a percent change of the current rate (form percent) or as
 * the rate itself (form value). Method define: one row per currency, other currencies are not
 * simulated; rank: one row, without currency, for every currency. Section type none: the row holds
 * at any date; single: before base date + sectionvalue only; multi: the row of the scenario section
 * (counted from the base date) the date falls in. Where no row holds, the current rate stays.
 */
public class ExScenarioSimulationService {
    private final DynamicObject scenario;
    private final Date baseDate;

    public ExScenarioSimulationService(long scenarioSimulationId, Date baseDate) {
        this.scenario = BusinessDataServiceHelper.loadSingle(scenarioSimulationId, "mrm_ex_scenario_sim");
        this.baseDate = baseDate;
    }

    /**
     * 各模拟情景的名称，按模拟汇率列顺序
     */
    public String[] getSimulateNameArr() {
        // Clamped to the five rate columns and at least one name, so simulatenum 7 gives 5 names
        // and 0 gives 1.
        String[] names = new String[Math.max(1, Math.min(5, scenario.getInt("simulatenum")))];
        for (int i = 0; i < names.length; i++) {
            names[i] = ResManager.loadKDString("情景%s", "ExScenarioSimulationService_0", "tmc-mrm-business", i + 1);
        }
        return names;
    }

    /**
     * 自定义币种方式下模拟的币种；排名方式为空集合（可修改）
     */
    public Set<Long> getCurrencySet() {
        Set<Long> currencies = new HashSet<>();
        // The rank method simulates every currency with one row, so it has no currency list to
        // return.
        if (!ExScenarioMethodEnum.isDefine(scenario.getString("scenariomethod"))) {
            return currencies;
        }
        // Multi-section currencies are the union over all sections; a currency in several sections
        // appears once.
        if (ExSectionTypeEnum.isMutilSection(scenario.getString("sectiontype"))) {
            for (DynamicObject section : scenario.getDynamicObjectCollection("sectionentry")) {
                addCurrencies(section.getDynamicObjectCollection("simulatesubentry"), "subsimulatecurrency", currencies);
            }
        } else {
            addCurrencies(scenario.getDynamicObjectCollection("simulateentry"), "simulatecurrency", currencies);
        }
        return currencies;
    }

    private static void addCurrencies(DynamicObjectCollection rows, String key, Set<Long> currencies) {
        for (DynamicObject row : rows) {
            if (row.getDynamicObject(key) != null) {
                currencies.add(row.getDynamicObject(key).getLong("id"));
            }
        }
    }

    /**
     * 币种在日期的第index个（从1起）模拟汇率；情景未设置时为当前汇率
     */
    public BigDecimal getSimulateExRate(Long currencyId, BigDecimal exRate, Date date, int index) {
        String sectionType = scenario.getString("sectiontype");
        DynamicObjectCollection rows = null;
        String prefix = "";
        if (ExSectionTypeEnum.isMutilSection(sectionType)) {
            DynamicObjectCollection sections = scenario.getDynamicObjectCollection("sectionentry");
            SectionCfgModel model = new SectionCfgModel(sections, "left", "unit", "iscontains", baseDate);
            // The first section that contains the date wins. Model section i matches entry row i.
            // If no section contains the date, rows stays null and the current rate is returned.
            for (int i = 0; i < model.getSectionCount() && rows == null; i++) {
                rows = model.getSection(i).contains(date) ? sections.get(i).getDynamicObjectCollection("simulatesubentry") : null;
            }
            // Multi-section sub-entry fields carry the "sub" prefix, e.g. subsimulateexrate2.
            prefix = "sub";
        } else if (!ExSectionTypeEnum.isSingleSection(sectionType) || date != null
                && date.before(TermHelper.getDateByBaseDate4ymd(scenario.getString("sectionvalue"), baseDate))) {
            // Reached for section type none at any date. For single, it is reached only for a
            // non-null date strictly before base date + sectionvalue; a null date, or one on or
            // after that end, keeps the current rate.
            rows = scenario.getDynamicObjectCollection("simulateentry");
        }
        DynamicObject row = rows == null ? null : findRow(rows, prefix + "simulatecurrency", currencyId);
        // index selects column simulateexrate1..5; an empty cell keeps the current rate.
        BigDecimal setting = row == null ? null : row.getBigDecimal(prefix + "simulateexrate" + index);
        if (setting == null) {
            return exRate;
        }
        // Percent form: rate 7.10 with setting 5 gives 7.10 × 1.05 = 7.4550, and -3 gives × 0.97.
        // Value form replaces the rate.
        return ExSimulateFormEnum.isValue(scenario.getString("simulateform")) ? setting
                : exRate.multiply(BigDecimal.ONE.add(setting.movePointLeft(2)));
    }

    /** 自定义币种取该币种的行，排名方式取第一行 */
    private DynamicObject findRow(DynamicObjectCollection rows, String key, Long currencyId) {
        boolean define = ExScenarioMethodEnum.isDefine(scenario.getString("scenariomethod"));
        for (DynamicObject row : rows) {
            DynamicObject currency = row.getDynamicObject(key);
            // Rank takes the first row whatever its currency. Define needs the row's currency id
            // to equal currencyId.
            if (!define || currency != null && currencyId.equals(currency.getLong("id"))) {
                return row;
            }
        }
        return null;
    }
}
