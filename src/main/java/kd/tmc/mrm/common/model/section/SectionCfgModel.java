package kd.tmc.mrm.common.model.section;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * <p> 缺口区间段配置模型 </p>
 * The rows of mrm_section_cfg.sectionentry turned into dated sections from a base date: row i
 * runs from its left to the next row's left (the last to +∞) in row 0's unit; it is right-closed
 * when its iscontains is set, and left-closed unless the row before includes that bound.
 */
public class SectionCfgModel {
    private final List<Section> sections = new ArrayList<>();

    public SectionCfgModel(DynamicObject sectionCfg, Date baseDate) {
        this(sectionCfg.getDynamicObjectCollection("sectionentry"), "left", "unit", "iscontains", baseDate);
    }

    /**
     * 按字段名读取的区间段分录（如情景模拟的区间段 left6/unit6/iscontains6）
     */
    public SectionCfgModel(DynamicObjectCollection rows, String leftKey, String unitKey, String containsKey, Date baseDate) {
        // Only row 0's unit is read, and later rows' units are ignored. No rows give no sections.
        String unit = rows.isEmpty() ? null : rows.get(0).getString(unitKey);
        for (int i = 0; i < rows.size(); i++) {
            boolean last = i == rows.size() - 1;
            Integer right = last ? null : rows.get(i + 1).getInt(leftKey);
            // For example, rows with left 0, 3, 6 and iscontains false, true, false give [0,3),
            // [3,6] and (6,+∞). Each shared bound falls in exactly one section.
            boolean leftClosed = i == 0 || !rows.get(i - 1).getBoolean(containsKey);
            // The last row's own iscontains is never read, because that section has no right
            // bound.
            boolean rightClosed = !last && rows.get(i).getBoolean(containsKey);
            sections.add(new Section(rows.get(i).getInt(leftKey), right, unit, leftClosed, rightClosed, baseDate));
        }
    }

    public Section getSection(int index) {
        return sections.get(index);
    }

    public int getSectionCount() {
        return sections.size();
    }

    /**
     * 各区间标题，按区间顺序
     */
    public String[] getTitles() {
        return sections.stream().map(Section::getTitle).toArray(String[]::new);
    }

    /**
     * 区间标题转显示名称，如 "0D,3M,[)" → "【0，3M）"、"3M,,(]" → "（3M，+∞】"；其他格式原样返回
     */
    public static String generateTitlesName(String title) {
        String[] parts = title == null ? new String[0] : title.split(",", -1);
        // The -1 limit keeps the empty right part of "3M,,[)", so open-ended titles still split
        // into three parts.
        if (parts.length != 3 || parts[2].length() != 2) {
            return title;
        }
        // A zero left bound shows as "0" whatever its unit, so "0D" becomes "0". "03M" does not
        // match, because a digit follows the 0.
        String left = parts[0].matches("0\\D*") ? "0" : parts[0];
        String right = parts[1].isEmpty() ? "+∞" : parts[1];
        return (parts[2].charAt(0) == '[' ? "【" : "（") + left + "，" + right + (parts[2].charAt(1) == ']' ? "】" : "）");
    }
}
