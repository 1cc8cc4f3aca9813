// Stand-in for the treasury library's term helpers: a term is written **y**m**d (e.g. 1y6m, 90d).
package kd.tmc.fbp.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.util.DateUtils;

public class TermHelper {
    private static final Pattern TERM = Pattern.compile("^(?:(\\d+)y)?(?:(\\d+)m)?(?:(\\d+)d)?$");

    public static Matcher getMatcher(String term) {
        return TERM.matcher(term == null ? "" : term.trim().toLowerCase());
    }

    /** An empty term passes; a term in another form shows the tip and fails. */
    public static boolean isRightFormat(IDataModel model, IFormView view, String term) {
        if (term == null || term.trim().isEmpty()) {
            return true;
        }
        Matcher m = getMatcher(term);
        if (!m.matches() || m.group(1) == null && m.group(2) == null && m.group(3) == null) {
            view.showTipNotification(ResManager.loadKDString("期限需按照**y**m**d格式录入。", "TermHelper_0", "tmc-fbp-common"));
            return false;
        }
        return true;
    }

    /** The base date moved forward by the term's years, then months, then days. */
    public static Date getDateByBaseDate4ymd(String term, Date baseDate) {
        Matcher m = getMatcher(term);
        if (baseDate == null || !m.matches()) {
            return null;
        }
        Date d = baseDate;
        if (m.group(1) != null) {
            d = DateUtils.getNextYear(d, Integer.parseInt(m.group(1)));
        }
        if (m.group(2) != null) {
            d = DateUtils.getNextMonth(d, Integer.parseInt(m.group(2)));
        }
        if (m.group(3) != null) {
            d = DateUtils.getNextDay(d, Integer.parseInt(m.group(3)));
        }
        return d;
    }

    /** The base date moved forward by the term taken the given number of times (2 x 1m6d = 2m12d). */
    public static Date getDateByBaseDate4ymd(String term, Date baseDate, int times) {
        Matcher m = getMatcher(term);
        if (!m.matches()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String[] units = {"y", "m", "d"};
        for (int i = 1; i <= 3; i++) {
            if (m.group(i) != null) {
                sb.append(Integer.parseInt(m.group(i)) * times).append(units[i - 1]);
            }
        }
        return getDateByBaseDate4ymd(sb.toString(), baseDate);
    }

    /** The days in the given number of years under the day-count basis (365 a year when none is given). */
    public static int getBasis_YearDay(int years, BasisEnum basis) {
        return years * (basis == null ? 365 : basis.getYearDays());
    }

    /** The term from start to end in whole years, months and days (empty when end is not after start). */
    public static String callTermLargeEqualZore(Date start, Date end) {
        if (start == null || end == null || !DateUtils.truncateDate(end).after(DateUtils.truncateDate(start))) {
            return "";
        }
        Calendar s = Calendar.getInstance();
        s.setTime(DateUtils.truncateDate(start));
        Date e = DateUtils.truncateDate(end);
        int months = 0;
        while (!DateUtils.getNextMonth(s.getTime(), months + 1).after(e)) {
            months++;
        }
        Date afterMonths = DateUtils.getNextMonth(s.getTime(), months);
        int days = (int) Math.round((e.getTime() - afterMonths.getTime()) / 86400000.0);
        StringBuilder sb = new StringBuilder();
        if (months / 12 > 0) {
            sb.append(months / 12).append('y');
        }
        if (months % 12 > 0) {
            sb.append(months % 12).append('m');
        }
        if (days > 0) {
            sb.append(days).append('d');
        }
        return sb.toString();
    }
}
