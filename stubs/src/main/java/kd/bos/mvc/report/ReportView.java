// Stand-in for the host platform's report form view: opens the report form with its plug-ins, hands
// the show parameter's custom params to the report's query parameter, runs the report's data
// plug-in (the metadata's "reportPlugin") and keeps its rows for the columns the metadata lists.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportShowParameter;

public class ReportView extends FormView {
    private final List<Row> rows = new ArrayList<>();

    private ReportView(ReportShowParameter parameter, MainEntityType meta, FormView parent, List<AbstractFormPlugin> plugins) {
        super(parameter, meta, parent, plugins);
    }

    /** Opens a report form: the form's events, then the query of its data plug-in. */
    public static ReportView openReport(ReportShowParameter parameter, FormView parent) {
        MainEntityType meta = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        ReportView view = new ReportView(parameter, meta, parent, preOpen(parameter, meta.getPlugins("plugins")));
        view.start();
        return view;
    }

    @Override
    protected void start() {
        super.start();
        ReportShowParameter p = (ReportShowParameter) parameter;
        ReportQueryParam queryParam = p.getQueryParam() == null ? new ReportQueryParam() : p.getQueryParam();
        queryParam.getCustomParam().putAll(p.getCustomParams());
        AbstractReportListDataPlugin dataPlugin = newPlugin((String) meta.getMeta().get("reportPlugin"));
        try (DataSet ds = dataPlugin.query(queryParam, null)) {
            for (Row row : ds) {
                rows.add(row);
            }
        }
    }

    /** The caption the show parameter gives, else the form's name. */
    public String getCaption() {
        return parameter.getCaption() != null ? parameter.getCaption() : meta.getDisplayName().toString();
    }

    /** The report's columns as the metadata lists them: field and caption. */
    public Map<String, Object> getColumns() {
        return meta.getSection("columns");
    }

    public List<Row> getRows() {
        return rows;
    }
}
