// Stand-in for the treasury library's day-count bases: actual days or 30-day months over a 360 or 365-day year.
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    ACT_360("act_360", 360, false),
    ACT_365("act_365", 365, false),
    E30_360("30_360", 360, true);

    private final String value;
    private final int yearDays;
    private final boolean thirtyDayMonth;

    BasisEnum(String value, int yearDays, boolean thirtyDayMonth) {
        this.value = value;
        this.yearDays = yearDays;
        this.thirtyDayMonth = thirtyDayMonth;
    }

    public int getYearDays() {
        return yearDays;
    }

    /** Whether days are counted with 30-day months (30E/360). */
    public boolean isThirtyDayMonth() {
        return thirtyDayMonth;
    }

    public static BasisEnum getEnum(String value) {
        for (BasisEnum b : values()) {
            if (b.value.equals(value)) {
                return b;
            }
        }
        return null;
    }
}
