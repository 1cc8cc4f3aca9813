// Stand-in for the host platform's query parameters of a report (its filter).
package kd.bos.entity.report;

import java.io.Serializable;

public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;
}
