// Part of the host stand-in: the runner that plays the host platform. It reads one command a line,
// opens forms with the plug-ins their metadata lists, plays the user's actions and prints what a
// user would see. Tests drive the same class.
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.Compare;
import kd.bos.orm.query.QFilter;

public class ScriptHost {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern CELL = Pattern.compile("(\\w+)\\.(\\w+)\\[(\\d+)]");

    private final PrintStream out;
    private FormView current;
    private String refusal;

    public ScriptHost(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: host.ScriptHost <script>");
            System.exit(2);
        }
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        new ScriptHost(out).run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
    }

    /** The form the script is on now. */
    public FormView view() {
        return current;
    }

    public void run(String script) {
        for (String line : script.split("\\r?\\n")) {
            exec(line);
        }
    }

    /** Runs one command; what the platform would show for an error is printed, and the script goes on. */
    public void exec(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        out.println("> " + text);
        kd.bos.context.RequestContext.get().nextRequest();
        try {
            String command = text.split("\\s+")[0];
            if (current != null && !"show".equals(command) && !"data".equals(command) && !"open".equals(command)
                    && !"list".equals(command) && !"child".equals(command) && !"import".equals(command)) {
                current.beginRequest();
            }
            dispatch(text);
        } catch (KDBizException e) {
            out.println("error: " + e.getMessage());
        } catch (FormView.Refused e) {
            refusal = e.getMessage() + (e.getCancelFormShowParameter() == null ? "" : "\nnotice: " + e.getCancelFormShowParameter());
            out.println("refused: " + e.getMessage());
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause.getCause() != null && cause instanceof IllegalStateException) {
                cause = cause.getCause();
            }
            out.println("exception: " + cause);
        }
        while (current != null && current.isClosed()) {
            current = current.getParent();
        }
    }

    private void dispatch(String text) {
        String[] words = text.split("\\s+");
        String rest = text.length() > words[0].length() ? text.substring(words[0].length()).trim() : "";
        switch (words[0]) {
            case "data":
                data(words[1], rest.substring(words[1].length()).trim());
                break;
            case "open":
                open(words);
                break;
            case "list":
                list(words);
                break;
            case "import":
                importData(words[1], rest.substring(words[1].length()).trim());
                break;
            case "link":
                link(words[1], words[2], Integer.parseInt(words[3]));
                break;
            case "cell":
                ((EntryGrid) need().getControl(words[1])).fireCellClick(words[2], Integer.parseInt(words[3]));
                break;
            case "chart":
                ((kd.bos.form.chart.Chart) need().getControl(words[1])).fireChartClick(words[2], words[3]);
                break;
            case "detail":
                detail(words[1]);
                break;
            case "tab":
                ((kd.bos.form.container.Tab) need().getControl(words[1])).fireSelect(words[2]);
                break;
            case "set":
                set(words[1], rest.substring(words[1].length()).trim());
                break;
            case "addrow":
                entryOp("newentry", words[1], -1);
                break;
            case "insertrow":
                entryOp("insertentry", words[1], Integer.parseInt(words[2]));
                break;
            case "delrow":
                entryOp("deleteentry", words[1], Integer.parseInt(words[2]));
                break;
            case "select":
                select(words);
                break;
            case "click":
                need().getControl(words[1]).fireClick();
                break;
            case "item":
                item(words[1], words[2]);
                break;
            case "op":
                need().invokeOperation(words[1]);
                break;
            case "f7":
                f7(words);
                break;
            case "filter":
                filter(words);
                break;
            case "answer":
                need().answer(MessageBoxResult.valueOf(words[1]));
                break;
            case "child":
                child();
                break;
            case "close":
                close(rest);
                break;
            case "show":
                show();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private FormView need() {
        if (current == null) {
            throw new IllegalStateException("no form is open");
        }
        return current;
    }

    // ---------- data ----------

    private void data(String entity, String json) {
        Map<?, ?> values = (Map<?, ?>) json(json);
        DynamicObject obj = Store.newObject(entity);
        fill(obj, values);
        Store.save(obj);
        for (String stamp : new String[]{"modifytime", "createtime"}) {
            if (values.containsKey(stamp)) {
                obj.set(stamp, values.get(stamp));
            }
        }
        Store.put(obj);
    }

    /** A reference takes an id, a multi-reference a list of ids, an entry a list of row objects. */
    private static void fill(DynamicObject obj, Map<?, ?> values) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = e.getKey().toString();
            DynamicProperty p = type.getProperty(key);
            if (p == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + key);
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object row : (List<?>) e.getValue()) {
                    fill(rows.addNew(), (Map<?, ?>) row);
                }
            } else {
                AbstractFormDataModel.assign(obj, p, e.getValue());
            }
        }
    }

    // ---------- forms ----------

    private void open(String[] words) {
        MainEntityType meta = EntityMetadataCache.getDataEntityType(words[1]);
        FormShowParameter p;
        switch (meta.getKind()) {
            case "base":
                p = new BaseShowParameter();
                break;
            case "bill":
                p = new BillShowParameter();
                break;
            default:
                p = new FormShowParameter();
                break;
        }
        p.setFormId(words[1]);
        p.setAppId(meta.getAppId());
        for (int i = 2; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq < 0) {
                ((BillShowParameter) p).setPkId(parse(words[i]));
                p.setStatus(OperationStatus.EDIT);
            } else if ("status".equals(words[i].substring(0, eq))) {
                p.setStatus(OperationStatus.valueOf(words[i].substring(eq + 1)));
            } else {
                p.setCustomParam(words[i].substring(0, eq), parse(words[i].substring(eq + 1)));
            }
        }
        refusal = null;
        current = FormView.open(p, null);
    }

    private void list(String[] words) {
        ListShowParameter p = kd.bos.form.ShowFormHelper.createShowListForm(words[1], false);
        p.setAppId(EntityMetadataCache.getDataEntityType(words[1]).getAppId());
        for (int i = 2; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            p.setCustomParam(words[i].substring(0, eq), parse(words[i].substring(eq + 1)));
        }
        refusal = null;
        current = kd.bos.mvc.list.ListView.openList(p, null);
    }

    /**
     * An import of one record: a new form of the entity opens, its plug-ins see the imported data
     * (whole numbers as Long), the values fill the record without change events, and it is saved.
     */
    @SuppressWarnings("unchecked")
    private void importData(String formId, String json) {
        Map<String, Object> values = (Map<String, Object>) json(json);
        values.replaceAll((k, v) -> v instanceof Integer ? Long.valueOf((Integer) v) : v);
        open(new String[]{"open", formId, "status=ADDNEW"});
        kd.bos.entity.datamodel.events.BeforeImportDataEventArgs e = new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(current, values);
        for (kd.bos.form.plugin.AbstractFormPlugin p : current.getPlugins()) {
            p.beforeImportData(e);
        }
        if (e.isCancel()) {
            return;
        }
        fill(current.getModel().getDataEntity(), values);
        current.invokeOperation("save");
    }

    private void child() {
        List<FormShowParameter> shown = need().getShownForms();
        if (shown.isEmpty()) {
            throw new IllegalStateException("no form was shown");
        }
        FormShowParameter p = shown.get(shown.size() - 1);
        if (p instanceof kd.bos.report.ReportShowParameter) {
            current = kd.bos.mvc.report.ReportView.openReport((kd.bos.report.ReportShowParameter) p, current);
            return;
        }
        current = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                ? kd.bos.mvc.list.ListView.openList((ListShowParameter) p, current) : FormView.open(p, current);
    }

    /** The field of a target: "field" or "entry.field[row]". */
    private static String fieldOf(String target) {
        Matcher m = CELL.matcher(target);
        return m.matches() ? m.group(2) : target;
    }

    /** The row of an entry-cell target, focused as a user's click on it does; -1 for a header field. */
    private static int focusRow(FormView v, String target) {
        Matcher m = CELL.matcher(target);
        if (!m.matches()) {
            return -1;
        }
        int row = Integer.parseInt(m.group(3));
        v.getModel().setEntryCurrentRowIndex(m.group(1), row);
        return row;
    }

    /** A click on the record a reference field shows; unless a listener cancels it, the record opens read-only. */
    private void detail(String target) {
        FormView v = need();
        String field = fieldOf(target);
        int row = focusRow(v, target);
        Object value = row < 0 ? v.getModel().getValue(field) : v.getModel().getValue(field, row);
        if (!(value instanceof DynamicObject)) {
            return;
        }
        BasedataEdit edit = v.getControl(field);
        if (edit.fireBeforeF7ViewDetail(((DynamicObject) value).getPkValue(), row)) {
            BaseShowParameter p = new BaseShowParameter();
            p.setFormId(((DynamicComplexProperty) v.getModel().getProperty(field)).getRefEntity());
            p.setPkId(((DynamicObject) value).getPkValue());
            p.setStatus(OperationStatus.VIEW);
            v.showForm(p);
        }
    }

    /** A hyperlink click in a list row, an embedded list or an entry grid. */
    private void link(String control, String field, int row) {
        FormView v = need();
        if (v instanceof kd.bos.mvc.list.ListView && "list".equals(control)) {
            ((kd.bos.mvc.list.ListView) v).link(field, row);
            return;
        }
        Control c = v.getControl(control);
        if (c instanceof kd.bos.list.BillList) {
            ((kd.bos.list.BillList) c).fireHyperLinkClick(field, row);
        } else {
            ((EntryGrid) c).fireHyperLinkClick(field, row);
        }
    }

    private void close(String json) {
        FormView v = need();
        if (!json.isEmpty()) {
            v.returnDataToParent(json(json));
        }
        v.close();
    }

    // ---------- user actions ----------

    private void set(String target, String text) {
        FormView v = need();
        String field = fieldOf(target);
        int row = focusRow(v, target);
        if (!v.isVisible(field) || !v.isEditable(field, row)) {
            out.println("refused: " + field + " is locked");
            return;
        }
        DynamicProperty p = (DynamicProperty) v.getModel().getProperty(field);
        if (p == null) {
            throw new IllegalArgumentException(v.getEntityId() + " has no field " + field);
        }
        Object value = valueOf(p, text);
        if (value != null && (p instanceof DynamicComplexProperty || p instanceof DynamicCollectionProperty)) {
            // a user fills a reference only through its look-up
            BeforeF7SelectEvent e = v.openF7(field, row);
            if (e.isCancel()) {
                out.println("refused: the look-up of " + field + " is cancelled");
                return;
            }
            for (Object id : Compare.values(value)) {
                List<QFilter> filters = new ArrayList<>(FormView.f7Filters(e));
                filters.add(new QFilter("id", "=", id));
                if (lookUp(((ListShowParameter) e.getFormShowParameter()).getBillFormId(), filters).isEmpty()) {
                    out.println("refused: " + id + " is not offered by the look-up");
                    return;
                }
            }
            if (!((BasedataEdit) v.getControl(field)).fireBeforeBasedataSetValue(picks(value), row)) {
                return;
            }
        }
        if (!v.postBack(field, value, row)) {
            return;
        }
        if (p instanceof DynamicComplexProperty || p instanceof DynamicCollectionProperty) {
            ((BasedataEdit) v.getControl(field)).fireAfterF7Select(row);
        }
    }

    /** The records picked in a look-up, as the look-up hands them to the field. */
    private static kd.bos.entity.datamodel.ListSelectedRowCollection picks(Object value) {
        kd.bos.entity.datamodel.ListSelectedRowCollection picks = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (Object id : Compare.values(value)) {
            picks.add(new kd.bos.entity.datamodel.ListSelectedRow(id));
        }
        return picks;
    }

    private static Object valueOf(DynamicProperty p, String text) {
        if (text.isEmpty()) {
            return null;
        }
        if (p instanceof DynamicCollectionProperty) {
            List<Object> ids = new ArrayList<>();
            for (String id : text.replace("[", "").replace("]", "").split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(parse(id.trim()));
                }
            }
            return ids;
        }
        if (p instanceof DynamicComplexProperty) {
            return parse(text);
        }
        return p.convert(text);
    }

    private static Object parse(String text) {
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.startsWith("[") || text.startsWith("{")) {
            return json(text);
        }
        return text;
    }

    /** A JSON text as maps (in their order), lists and plain values. */
    private static Object json(String text) {
        try {
            return JSON.readValue(text, Object.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("bad JSON: " + text, e);
        }
    }

    private void entryOp(String op, String entry, int row) {
        FormView v = need();
        if (row >= 0) {
            ((EntryGrid) v.getControl(entry)).fireSelect(new int[]{row});
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("entry", entry);
        v.invokeOperation(op, option);
    }

    private void select(String[] words) {
        int[] rows = new int[words.length - 2];
        for (int i = 2; i < words.length; i++) {
            rows[i - 2] = Integer.parseInt(words[i]);
        }
        if (need() instanceof kd.bos.mvc.list.ListView && "list".equals(words[1])) {
            ((kd.bos.mvc.list.ListView) current).select(rows);
        } else {
            ((EntryGrid) need().getControl(words[1])).fireSelect(rows);
        }
    }

    private void item(String toolbar, String itemKey) {
        FormView v = need();
        Object spec = v.getMeta().getSection("controls").get(toolbar);
        Object items = spec instanceof Map ? ((Map<?, ?>) spec).get("items") : null;
        Object opKey = items instanceof Map ? ((Map<?, ?>) items).get(itemKey) : null;
        Control bar = v.getControl(toolbar);
        if (bar.fireItemClick(itemKey, opKey == null ? null : opKey.toString()) && opKey != null) {
            v.invokeOperation(opKey.toString());
        }
    }

    private void f7(String[] words) {
        FormView v = need();
        Control c = v.getControl(words[1].replaceAll("\\[.*", "").replaceAll(".*\\.", ""));
        if (c instanceof FilterGrid) {
            FilterGrid grid = (FilterGrid) c;
            BeforeFilterF7SelectEvent e = grid.fireBeforeF7Select(words[2], 0);
            if (e.isCancel()) {
                out.println("f7 cancelled");
                return;
            }
            DynamicProperty p = EntityMetadataCache.getDataEntityType(grid.getEntityNumber())
                    .findOwner(words[2].split("\\.")[0]).getProperty(words[2].split("\\.")[0]);
            List<QFilter> filters = new ArrayList<>(e.getQfilters());
            filters.addAll(e.getCustomQFilters());
            printF7(refEntity(p), filters, e.getCustomParams());
            return;
        }
        if (c instanceof kd.bos.filter.FilterContainer) {
            BeforeFilterF7SelectEvent e = ((kd.bos.filter.FilterContainer) c).fireBeforeF7Select(words[2]);
            if (e.isCancel()) {
                out.println("f7 cancelled");
                return;
            }
            // the entity of the field's last reference ("draftdata.billtype.name" → the bill type's)
            String[] segs = words[2].split("\\.");
            DynamicProperty ref = v.getMeta().findOwner(segs[0]).getProperty(segs[0]);
            for (int i = 1; i < segs.length - 1; i++) {
                ref = EntityMetadataCache.getDataEntityType(refEntity(ref)).getProperty(segs[i]);
            }
            List<QFilter> filters = new ArrayList<>(e.getQfilters());
            filters.addAll(e.getCustomQFilters());
            printF7(refEntity(ref), filters, e.getCustomParams());
            return;
        }
        int row = focusRow(v, words[1]);
        BeforeF7SelectEvent e = v.openF7(((BasedataEdit) c).getKey(), row);
        if (e.isCancel()) {
            out.println("f7 cancelled");
            return;
        }
        printF7(((ListShowParameter) e.getFormShowParameter()).getBillFormId(), FormView.f7Filters(e), e.getFormShowParameter().getCustomParams());
    }

    private static String refEntity(DynamicProperty p) {
        return p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getRefEntity()
                : ((kd.bos.entity.property.MulBasedataProp) p).getBaseEntityId();
    }

    private void printF7(String entity, List<QFilter> filters, Map<String, Object> params) {
        for (QFilter f : filters) {
            out.println("f7 filter: " + f);
        }
        if (!params.isEmpty()) {
            out.println("f7 params: " + params);
        }
        List<String> shown = new ArrayList<>();
        for (DynamicObject o : lookUp(entity, filters)) {
            shown.add(label(o));
        }
        out.println("f7 " + entity + ": " + shown);
    }

    /** The records a look-up offers: its filters, and only enabled data where the entity has the flag. */
    private static List<DynamicObject> lookUp(String entity, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("enable") != null) {
            all.add(new QFilter("enable", "=", "1"));
        }
        return Store.load(entity, all.toArray(new QFilter[0]), null, -1);
    }

    private void filter(String[] words) {
        FilterGrid grid = need().getControl(words[1]);
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(words[2]);
        row.setCompareType(words[3]);
        String ref = words[2].contains(".") ? words[2].substring(0, words[2].indexOf('.')) : null;
        MainEntityType type = EntityMetadataCache.getDataEntityType(grid.getEntityNumber());
        DynamicObjectType owner = ref == null ? null : type.findOwner(ref);
        DynamicProperty refProp = owner == null ? null : owner.getProperty(ref);
        for (int i = 4; i < words.length; i++) {
            for (String v : words[i].split(",")) {
                Object value = parse(v);
                if (refProp instanceof DynamicComplexProperty || refProp instanceof DynamicCollectionProperty) {
                    row.getBaseDataIds().add(new FilterValue(v));
                    DynamicObject o = Store.find(refEntity(refProp), value);
                    row.getValue().add(new FilterValue(o == null ? v : o.getString(words[2].substring(ref.length() + 1))));
                } else {
                    row.getValue().add(new FilterValue(value));
                }
            }
        }
        grid.getFilterGridState().getFilterCondition().getFilterRow().add(row);
    }

    // ---------- show ----------

    private void show() {
        if (refusal != null) {
            out.println("refused: " + refusal);
            refusal = null;
        }
        if (current == null) {
            out.println("(no form open)");
            return;
        }
        FormView v = current;
        MainEntityType meta = v.getMeta();
        if (v instanceof kd.bos.mvc.list.ListView) {
            showList((kd.bos.mvc.list.ListView) v);
            showState(v);
            return;
        }
        if (v instanceof kd.bos.mvc.report.ReportView) {
            showReport((kd.bos.mvc.report.ReportView) v);
            showState(v);
            return;
        }
        out.println("== " + meta.getDisplayName() + " (" + v.getFormId() + ") [" + v.getStatus() + ", " + v.getFormShowParameter().getOpenStyle().getShowType() + "] id="
                + v.getModel().getDataEntity().getPkValue() + (v.getModel().getDataChanged() ? " (changed)" : ""));
        DynamicObject data = v.getModel().getDataEntity();
        StringBuilder header = new StringBuilder();
        for (IDataEntityProperty p : meta.getProperties()) {
            if (p instanceof EntryProp || "id".equals(p.getName())) {
                continue;
            }
            header.append(header.length() == 0 ? "" : "  ").append(p.getName()).append('=').append(text(data.get(p)));
        }
        if (header.length() > 0) {
            out.println(header);
        }
        for (IDataEntityProperty p : meta.getProperties()) {
            if (p instanceof EntryProp) {
                printEntry(v, (EntryProp) p, data.getDynamicObjectCollection(p.getName()), "");
            }
        }
        showState(v);
    }

    private void showList(kd.bos.mvc.list.ListView v) {
        List<String> captions = new ArrayList<>();
        for (kd.bos.list.IListColumn c : v.getColumns()) {
            captions.add(c.getListFieldKey() + "(" + c.getCaption() + ")");
        }
        out.println("== list of " + v.getMeta().getDisplayName() + " (" + v.getBillFormId() + ") " + v.getRows().size() + " rows"
                + (v.getSelectedIndexes().isEmpty() ? "" : " selected=" + v.getSelectedIndexes()));
        out.println("columns: " + String.join(", ", captions));
        for (kd.bos.form.events.ListColumnCompareTypesSetEvent choice : v.getColumnChoices()) {
            List<String> items = new ArrayList<>();
            for (kd.bos.entity.ValueMapItem i : choice.getComboItems()) {
                items.add(i.getValue() + "=" + i.getName());
            }
            out.println("column " + choice.getListFieldKey() + " choices: " + items);
        }
        for (int i = 0; i < v.getRows().size(); i++) {
            out.println("  [" + i + "] " + rowText(v.getRows().get(i)));
        }
    }

    private void showReport(kd.bos.mvc.report.ReportView v) {
        List<String> captions = new ArrayList<>();
        for (Map.Entry<String, Object> c : v.getColumns().entrySet()) {
            captions.add(c.getKey() + "(" + c.getValue() + ")");
        }
        out.println("== report " + v.getCaption() + " (" + v.getFormId() + ") " + v.getRows().size() + " rows");
        out.println("columns: " + String.join(", ", captions));
        for (int i = 0; i < v.getRows().size(); i++) {
            StringBuilder sb = new StringBuilder("  [" + i + "]");
            for (String key : v.getColumns().keySet()) {
                sb.append(' ').append(key).append('=').append(text(v.getRows().get(i).get(key)));
            }
            out.println(sb);
        }
    }

    /** A flat row: each column with its value. */
    public static String rowText(DynamicObject row) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            sb.append(sb.length() == 0 ? "" : " ").append(p.getName()).append('=').append(text(row.get(p)));
        }
        return sb.toString();
    }

    private void showState(FormView v) {
        List<String> hidden = new ArrayList<>();
        List<String> locked = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : v.getVisibleStates().entrySet()) {
            if (!e.getValue()) {
                hidden.add(e.getKey());
            }
        }
        for (Map.Entry<String, Boolean> e : v.getEnabledStates().entrySet()) {
            if (!e.getValue()) {
                locked.add(e.getKey());
            }
        }
        for (Map.Entry<String, java.util.Set<Integer>> e : v.getLockedCells().entrySet()) {
            if (!e.getValue().isEmpty()) {
                locked.add(e.getKey() + e.getValue());
            }
        }
        if (!hidden.isEmpty()) {
            out.println("hidden: " + String.join(", ", hidden));
        }
        if (!locked.isEmpty()) {
            out.println("locked: " + String.join(", ", locked));
        }
        for (Map.Entry<String, Control> e : new java.util.TreeMap<>(v.getControls()).entrySet()) {
            String d = e.getValue().describe();
            if (!d.isEmpty()) {
                out.println("control " + e.getKey() + ": " + d);
            }
        }
        if (!v.getPageCache().getAll().isEmpty()) {
            out.println("cache: " + v.getPageCache().getAll());
        }
        for (String msg : v.takeMessages()) {
            out.println(msg);
        }
        for (Iterator<FormShowParameter> it = v.takeNewShownForms().iterator(); it.hasNext(); ) {
            FormShowParameter p = it.next();
            Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
            String target = p instanceof ListShowParameter ? " list of " + ((ListShowParameter) p).getBillFormId() : "";
            out.println("shown: " + p.getFormId() + target + (pk == null ? "" : " id=" + pk) + " [" + p.getStatus() + ", "
                    + p.getOpenStyle().getShowType() + "]" + (p.getCustomParams().isEmpty() ? "" : " " + p.getCustomParams()));
        }
    }

    private void printEntry(FormView v, EntryProp entry, DynamicObjectCollection rows, String indent) {
        out.println(indent + entry.getName() + ": " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder sb = new StringBuilder(indent + "  [" + i + "]");
            List<EntryProp> subs = new ArrayList<>();
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                if (p instanceof EntryProp) {
                    subs.add((EntryProp) p);
                } else if (!"seq".equals(p.getName()) && !("id".equals(p.getName()) && !row.getDynamicObjectType().isTree()) && v.isVisible(p.getName())) {
                    sb.append(' ').append(p.getName()).append('=').append(text(row.get(p)));
                }
            }
            out.println(sb);
            for (EntryProp sub : subs) {
                printEntry(v, sub, row.getDynamicObjectCollection(sub.getName()), indent + "    ");
            }
        }
    }

    /** How a value prints: a reference by its number or name, a date as yyyy-MM-dd, a number plainly. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            return label((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                items.add(text(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
            }
            return items.toString();
        }
        if (v instanceof java.util.Collection) {
            List<String> items = new ArrayList<>();
            for (Object item : (java.util.Collection<?>) v) {
                items.add(text(item));
            }
            return items.toString();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).toString();
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        return Compare.text(v);
    }

    private static String label(DynamicObject o) {
        for (String key : new String[]{"number", "billno", "name"}) {
            if (o.containsProperty(key)) {
                String s = o.getString(key);
                if (s != null && !s.isEmpty()) {
                    return s;
                }
            }
        }
        return String.valueOf(o.getPkValue());
    }
}
