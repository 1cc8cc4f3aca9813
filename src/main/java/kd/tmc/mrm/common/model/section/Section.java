package kd.tmc.mrm.common.model.section;

import java.util.Date;

import kd.tmc.fbp.common.util.DateUtils;

/**
 * <p> 缺口区间段：以基准日起算的左右边界日期及开闭 </p>
 * A section runs from base date + left to base date + right (in the configuration's unit); the
 * last section has no right bound (+∞).
 */
public class Section {
    private final int left;
    private final Integer right;
    private final String unit;
    private final boolean leftClosed;
    private final boolean rightClosed;
    private final Date leftDate;
    private final Date rightDate;

    public Section(int left, Integer right, String unit, boolean leftClosed, boolean rightClosed, Date baseDate) {
        this.left = left;
        this.right = right;
        // A null unit becomes "" so the title never shows "null"; addTerm then adds days.
        this.unit = unit == null ? "" : unit;
        this.leftClosed = leftClosed;
        this.rightClosed = rightClosed;
        this.leftDate = addTerm(baseDate, left, this.unit);
        // A null right marks the open-ended last section; rightDate stays null and contains treats
        // it as +∞.
        this.rightDate = right == null ? null : addTerm(baseDate, right, this.unit);
    }

    /**
     * 日期加期限，单位 D(日)、M(月)、Y(年)，大小写均可
     */
    public static Date addTerm(Date date, int count, String unit) {
        if (date == null) {
            return null;
        }
        // Any unit other than M or Y, including an empty one, adds days.
        switch (unit == null ? "" : unit.toUpperCase()) {
            case "M":
                return DateUtils.getNextMonth(date, count);
            case "Y":
                return DateUtils.getNextYear(date, count);
            default:
                return DateUtils.getNextDay(date, count);
        }
    }

    /**
     * Whether the date falls in this section; an undated flow goes to the open-ended last
     * section, as the drill-down filters of the FX gap do.
     */
    public boolean contains(Date date) {
        if (date == null) {
            return rightDate == null;
        }
        int l = date.compareTo(leftDate);
        // A date equal to leftDate counts only when the section is left-closed.
        if (l < 0 || l == 0 && !leftClosed) {
            return false;
        }
        if (rightDate == null) {
            return true;
        }
        int r = date.compareTo(rightDate);
        return r < 0 || r == 0 && rightClosed;
    }

    /**
     * 区间标题：左边界,右边界,开闭，如 "0D,3M,[)"、"3M,,[)"（右边界为空表示+∞）
     */
    public String getTitle() {
        // For example, left 3, right null, unit "M", left-closed and right-open gives "3M,,[)".
        return left + unit + "," + (right == null ? "" : right + unit) + "," + (leftClosed ? "[" : "(") + (rightClosed ? "]" : ")");
    }

    public Date getLeftDate() {
        return leftDate;
    }

    public Date getRightDate() {
        return rightDate;
    }

    public boolean isLeftClosed() {
        return leftClosed;
    }

    public boolean isRightClosed() {
        return rightClosed;
    }
}
