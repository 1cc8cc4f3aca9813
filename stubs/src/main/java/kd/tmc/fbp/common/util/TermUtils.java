// Stand-in for the treasury library's term utilities: a term **y**m**d added to a date.
package kd.tmc.fbp.common.util;

import java.util.Date;

import kd.tmc.fbp.common.helper.TermHelper;

public class TermUtils {
    public static Date getDateByTerm(String term, Date baseDate) {
        return TermHelper.getDateByBaseDate4ymd(term, baseDate);
    }
}
