// Stand-in for the host platform's form view: opens a form with the plug-ins its metadata lists,
// raises their events in the platform's order, runs the host's own operations and records what a
// user would see (messages, confirm boxes, forms shown, visibility and enabled state).
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import host.Store;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
            "kd.bos.form.chart.", "kd.bos.list.", "kd.bos.form.cardentry.", "kd.bos.form.control.grid.", "kd.bos.report."};

    /** Thrown when a plug-in cancels the opening in preOpenForm. */
    public static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final String cancelFormShowParameter;

        public Refused(String message, String cancelFormShowParameter) {
            super(message);
            this.cancelFormShowParameter = cancelFormShowParameter;
        }

        public String getCancelFormShowParameter() {
            return cancelFormShowParameter;
        }
    }

    protected final FormShowParameter parameter;
    protected final MainEntityType meta;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final FormView parent;
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Set<Integer>> lockedCells = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private ConfirmCallBackListener pendingConfirm;
    private int shownPrinted;
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, MainEntityType meta, FormView parent, List<AbstractFormPlugin> plugins) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        this.model = new AbstractFormDataModel(meta);
        parameter.setPageId(pageId);
        for (AbstractFormPlugin p : plugins) {
            p.setView(this);
            this.plugins.add(p);
            model.addDataModelChangeListener(p);
        }
    }

    /** Opens a form: preOpenForm (may refuse), initialize, registerListener, new or loaded data, bind. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        MainEntityType meta = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        BillShowParameter bill = parameter instanceof BillShowParameter ? (BillShowParameter) parameter : null;
        DynamicObject stored = bill == null || bill.getBillStatus() != null ? null : Store.find(meta.getName(), bill.getPkId());
        if (stored != null && stored.containsProperty("status") && "C".equals(stored.getString("status"))) {
            bill.setBillStatus(BillOperationStatus.AUDIT);
        }
        if (bill != null && bill.getBillStatus() == null) {
            bill.setBillStatus(bill.getPkId() == null ? BillOperationStatus.ADDNEW
                    : parameter.getStatus() == OperationStatus.VIEW ? BillOperationStatus.VIEW : BillOperationStatus.EDIT);
        }
        List<AbstractFormPlugin> plugins = preOpen(parameter, meta.getPlugins("plugins"));
        if (bill != null && bill.getBillStatus() == BillOperationStatus.AUDIT) {
            bill.setStatus(OperationStatus.VIEW);
        }
        FormView view = "form".equals(meta.getKind()) ? new FormView(parameter, meta, parent, plugins)
                : new kd.bos.mvc.bill.BillView(parameter, meta, parent, plugins);
        view.start();
        return view;
    }

    protected static List<AbstractFormPlugin> preOpen(FormShowParameter parameter, List<String> classNames) {
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String name : classNames) {
            plugins.add(newPlugin(name));
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            throw new Refused(pre.getCancelMessage(), pre.getCancelFormShowParameter());
        }
        return plugins;
    }

    /** A plug-in of the class the metadata names. */
    @SuppressWarnings("unchecked")
    protected static <T> T newPlugin(String name) {
        try {
            return (T) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + name, e);
        }
    }

    /** The plug-ins initialize and register their listeners, the first step of opening. */
    protected void initPlugins() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
    }

    protected void start() {
        initPlugins();
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && !"form".equals(meta.getKind())) {
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            loadData(pk);
        } else {
            newData();
        }
        bindData();
    }

    private void loadData(Object pk) {
        model.load(pk);
        for (AbstractFormPlugin p : plugins) {
            p.afterLoadData(new EventObject(this));
        }
    }

    private void newData() {
        model.createNewData();
        model.beginInit();
        for (Map.Entry<String, Object> entry : meta.getSection("entries").entrySet()) {
            Object rows = ((Map<?, ?>) entry.getValue()).get("rows");
            if (rows instanceof Number) {
                model.batchCreateNewEntryRow(entry.getKey(), ((Number) rows).intValue());
            }
        }
        model.endInit();
        model.setDataChanged(false);
        for (AbstractFormPlugin p : plugins) {
            p.afterCreateNewData(new EventObject(this));
        }
    }

    protected void bindData() {
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(new EventObject(this));
        }
        for (Map.Entry<String, Object> c : meta.getSection("controls").entrySet()) {
            // A list of the entity shows no embedded lists of its edit form.
            if (!(this instanceof kd.bos.mvc.list.ListView) && c.getValue() instanceof Map && "BillList".equals(((Map<?, ?>) c.getValue()).get("type"))) {
                ((kd.bos.list.BillList) getControl(c.getKey())).refresh();
            }
            if ("DataGrid".equals(c.getValue())) {
                ((kd.bos.form.control.grid.DataGrid) getControl(c.getKey())).bindData();
            }
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(new EventObject(this));
        }
    }

    /**
     * A new request from the user: the listeners of the last one are dropped and new plug-in objects
     * of the same classes initialize and register theirs, as the platform does for every request.
     */
    public void beginRequest() {
        for (Control c : controls.values()) {
            c.clearListeners();
        }
        for (int i = 0; i < plugins.size(); i++) {
            AbstractFormPlugin fresh = newPlugin(plugins.get(i).getClass().getName());
            fresh.setView(this);
            model.replaceDataModelChangeListener(plugins.get(i), fresh);
            plugins.set(i, fresh);
        }
        initPlugins();
    }

    /** A user's edit of a field: before-post-back (may cancel), then the value reaches the model. */
    public boolean postBack(String key, Object value, int row) {
        // the editor posts numbers back as the text typed
        Object posted = value instanceof Number && model.getProperty(key) instanceof kd.bos.dataentity.metadata.ISimpleProperty
                ? (value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString()) : value;
        kd.bos.form.events.BeforeFieldPostBackEvent e = new kd.bos.form.events.BeforeFieldPostBackEvent(getControl(key), key, posted, row, -1);
        for (AbstractFormPlugin p : plugins) {
            p.beforeFieldPostBack(e);
        }
        if (e.isCancel()) {
            return false;
        }
        if (row < 0) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, row);
        }
        return true;
    }

    // ---------- accessors the runner uses ----------

    public MainEntityType getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public List<String> takeMessages() {
        List<String> taken = new ArrayList<>(messages);
        messages.clear();
        return taken;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The forms shown since the last call. */
    public List<FormShowParameter> takeNewShownForms() {
        List<FormShowParameter> fresh = new ArrayList<>(shownForms.subList(shownPrinted, shownForms.size()));
        shownPrinted = shownForms.size();
        return fresh;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    public Map<String, Boolean> getEnabledStates() {
        return enabled;
    }

    public Map<String, Set<Integer>> getLockedCells() {
        return lockedCells;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key.toLowerCase()));
    }

    /** Whether a user may edit the field (in the row, for an entry field). */
    public boolean isEditable(String key, int row) {
        if (parameter.getStatus() == OperationStatus.VIEW || Boolean.FALSE.equals(enabled.get(key.toLowerCase()))) {
            return false;
        }
        Set<Integer> rows = lockedCells.get(key.toLowerCase());
        return rows == null || !rows.contains(row);
    }

    protected AbstractFormPlugin pluginOf(String className) {
        for (AbstractFormPlugin p : plugins) {
            if (p.getClass().getName().equals(className)) {
                return p;
            }
        }
        return null;
    }

    // ---------- IFormView ----------

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String k = key.toLowerCase();
        Control c = controls.get(k);
        if (c == null) {
            c = createControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(k, c);
        }
        return (T) c;
    }

    private Control createControl(String key) {
        Object spec = meta.getSection("controls").get(key);
        String className = spec instanceof Map ? String.valueOf(((Map<?, ?>) spec).get("type")) : (String) spec;
        if (className == null) {
            className = defaultControlClass(key);
        }
        Control c = instantiate(className);
        if (c instanceof FieldEdit) {
            ((FieldEdit) c).setProperty(model.getProperty(key));
        }
        if (spec instanceof Map) {
            configure(c, (Map<?, ?>) spec);
        }
        return c;
    }

    /** Lets a control read extra settings of its metadata entry. */
    protected void configure(Control c, Map<?, ?> spec) {
        if (c instanceof ConfigurableControl) {
            ((ConfigurableControl) c).configure(spec);
        }
    }

    private String defaultControlClass(String key) {
        DynamicObjectType owner = meta.findOwner(key);
        if (owner == null) {
            return "Control";
        }
        DynamicProperty p = owner.getProperty(key);
        if (p instanceof EntryProp) {
            return ((EntryProp) p).getDynamicCollectionItemPropertyType().isTree() ? "TreeEntryGrid" : "EntryGrid";
        }
        switch (p.getKind()) {
            case "basedata":
                return "bos_org".equals(((DynamicComplexProperty) p).getRefEntity()) ? "OrgEdit" : "BasedataEdit";
            case "mulbasedata":
                return "MulBasedataEdit";
            case "combo":
            case "mulcombo":
                return "ComboEdit";
            case "date":
                return "DateEdit";
            case "decimal":
                return "AmountEdit";
            case "text":
            case "multilang":
                return "TextEdit";
            default:
                return "FieldEdit";
        }
    }

    private static Control instantiate(String className) {
        List<String> names = new ArrayList<>();
        if (className.contains(".")) {
            names.add(className);
        } else {
            for (String pkg : CONTROL_PACKAGES) {
                names.add(pkg + className);
            }
        }
        for (String name : names) {
            try {
                return (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no control class " + className);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    public FormView getParent() {
        return parent;
    }

    @Override
    public String getEntityId() {
        return meta.getName();
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public OperationStatus getStatus() {
        return parameter.getStatus();
    }

    @Override
    public void showTipNotification(String msg) {
        messages.add("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, Integer delay) {
        // The delay is ignored in this stub and the tip is only recorded; on the platform the
        // delay sets how long the tip stays on screen.
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        messages.add("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        messages.add("success: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("confirm: " + msg);
        pendingConfirm = listener;
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    /** The user answers the open confirm box. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        if (l == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        pendingConfirm = null;
        AbstractFormPlugin target = l.getClassName() == null ? null : pluginOf(l.getClassName());
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        for (AbstractFormPlugin p : plugins) {
            if (target == null || p == target) {
                p.confirmCallBack(e);
            }
        }
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        if (tip.getTip() != null && !tip.isSuccess()) {
            messages.add("field tip " + tip.getFieldKey() + ": " + tip.getTip());
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            Set<Integer> rows = lockedCells.computeIfAbsent(k.toLowerCase(), x -> new HashSet<>());
            if (Boolean.TRUE.equals(value)) {
                rows.remove(row);
            } else {
                rows.add(row);
            }
        }
    }

    @Override
    public void updateView(String key) {
        // a data grid asks its listeners for its rows again
        Control c = controls.get(key.toLowerCase());
        // Controls other than a data grid are left as they are in this stub; the platform sends
        // any control's current state to the client again.
        if (c instanceof kd.bos.form.control.grid.DataGrid) {
            ((kd.bos.form.control.grid.DataGrid) c).bindData();
        }
    }

    /**
     * Does nothing in this stub; the platform refreshes what the client shows for that row of the
     * field or entry.
     */
    @Override
    public void updateView(String key, int row) {
    }

    /**
     * Also empty in this stub; the platform refreshes that row under the given parent row on the
     * client.
     */
    @Override
    public void updateView(String key, int row, int parentRow) {
    }

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(pageId);
        shownForms.add(p);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        closed = true;
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    private void childClosed(FormView child) {
        if (child.parameter.getCloseCallBack() == null) {
            return;
        }
        beginRequest();
        AbstractFormPlugin target = pluginOf(child.parameter.getCloseCallBack().getClassName());
        if (target != null) {
            target.closedCallBack(new ClosedCallBackEvent(this, child.parameter.getCloseCallBack().getActionId(), child.returnData));
        }
    }

    // ---------- operations ----------

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = "deleteentry".equals(operationMeta(operateKey).getOrDefault("type", operateKey))
                ? new kd.bos.form.operate.formop.DeleteEntry(operateKey, this, option) : new FormOperate(operateKey, this, option);
        ListSelectedRowCollection selected = getSelectedRowsForOperation();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            if (before.getCancelMessage() != null && !before.getCancelMessage().isEmpty()) {
                showErrorNotification(before.getCancelMessage());
            }
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = perform(operateKey, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result, selected);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> operationMeta(String operateKey) {
        Object spec = meta.getSection("operations").get(operateKey);
        return spec instanceof Map ? (Map<String, Object>) spec : new HashMap<String, Object>();
    }

    /** What the host itself does for an operation; keys it does not know do nothing. */
    protected OperationResult perform(String operateKey, OperateOption option) {
        Map<String, Object> opMeta = operationMeta(operateKey);
        String type = opMeta.containsKey("type") ? opMeta.get("type").toString() : operateKey;
        String entry = option.containsVariable("entry") ? option.getVariableValue("entry") : (String) opMeta.get("entry");
        OperationResult result = new OperationResult();
        switch (type) {
            case "save":
                save(result, operateKey, option);
                break;
            case "enable":
            case "disable":
                if (isNew()) {
                    result.addError(ResManager.loadKDString("请先保存数据。", "FormView_1", "bos-form"));
                    showErrorNotification(result.getErrors().get(0));
                    break;
                }
                model.setValue("enable", "enable".equals(type) ? "1" : "0");
                save(result, operateKey, option);
                break;
            case "delete":
                if (!isNew()) {
                    Store.delete(meta.getName(), model.getDataEntity().getPkValue());
                    result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
                }
                break;
            case "refresh":
                if (!isNew()) {
                    loadData(model.getDataEntity().getPkValue());
                    bindData();
                }
                break;
            case "new":
            case "addnew":
                parameter.setStatus(OperationStatus.ADDNEW);
                if (parameter instanceof BillShowParameter) {
                    ((BillShowParameter) parameter).setPkId(null);
                    ((BillShowParameter) parameter).setBillStatus(BillOperationStatus.ADDNEW);
                }
                newData();
                bindData();
                break;
            case "copy":
                copyData();
                break;
            case "close":
                close();
                break;
            case "returndata":
                returnDataToParent(model.getDataEntity());
                close();
                break;
            case "newentry":
            case "addentry":
                addEntryRow(entryOf(entry), false);
                break;
            case "insertentry":
                addEntryRow(entryOf(entry), true);
                break;
            case "deleteentry":
                deleteEntryRows(entryOf(entry));
                break;
            default:
                break;
        }
        return result;
    }

    protected boolean isNew() {
        return model.getDataEntity().getLong("id") == 0L || !Store.contains(meta.getName(), model.getDataEntity().getPkValue());
    }

    private String entryOf(String entry) {
        if (entry != null) {
            return entry;
        }
        for (IDataEntityProperty p : meta.getProperties()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        throw new IllegalStateException(meta.getName() + " has no entry");
    }

    private int focusRow(String entry) {
        EntryGrid grid = getControl(entry);
        int[] rows = grid.getSelectRows();
        return rows.length > 0 ? rows[0] : model.getEntryCurrentRowIndex(entry);
    }

    private void addEntryRow(String entry, boolean insert) {
        int row;
        if (insert) {
            int focus = focusRow(entry);
            row = model.insertEntryRow(entry, focus < 0 ? model.getEntryRowCount(entry) : focus);
        } else {
            row = model.createNewEntryRow(entry);
        }
        ((EntryGrid) getControl(entry)).selectRows(row);
    }

    private void deleteEntryRows(String entry) {
        EntryGrid grid = getControl(entry);
        int[] rows = grid.getSelectRows();
        if (rows.length == 0) {
            int focus = model.getEntryCurrentRowIndex(entry);
            rows = focus < 0 ? new int[0] : new int[]{focus};
        }
        if (rows.length == 0) {
            return;
        }
        model.deleteEntryRows(entry, rows);
        grid.selectRows(new int[0]);
    }

    private void copyData() {
        DynamicObject copy = Store.copy(model.getDataEntity());
        clearIds(copy);
        parameter.setStatus(OperationStatus.ADDNEW);
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(null);
            ((BillShowParameter) parameter).setBillStatus(BillOperationStatus.ADDNEW);
        }
        model.createNewData();
        DynamicObject target = model.getDataEntity();
        for (IDataEntityProperty p : meta.getProperties()) {
            target.set(p, copy.get(p));
        }
        model.setDataChanged(false);
        for (AbstractFormPlugin p : plugins) {
            p.afterCopyData(new EventObject(this));
        }
        bindData();
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p)) {
                    clearIds(row);
                    row.set("id", Store.newId());
                }
            }
        }
    }

    private void save(OperationResult result, String operateKey, OperateOption option) {
        if ("form".equals(meta.getKind())) {
            return;
        }
        for (String error : validateMustInput()) {
            result.addError(error);
        }
        if (!result.isSuccess()) {
            showErrorNotification(String.join("\n", result.getErrors()));
            return;
        }
        runOperationService(operateKey, option);
        Object pk = Store.save(model.getDataEntity());
        result.getSuccessPkIds().add(pk);
        model.setDataChanged(false);
        model.getDataEntity().getDataEntityState().clearBizChanged();
        if (parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(pk);
            if (((BillShowParameter) parameter).getBillStatus() == BillOperationStatus.ADDNEW) {
                ((BillShowParameter) parameter).setBillStatus(BillOperationStatus.EDIT);
            }
        }
        showSuccessNotification(ResManager.loadKDString("保存成功。", "FormView_0", "bos-form"));
    }

    /** Runs the server operation plug-in that the metadata names for the operation ("operations": {"save": "<class>"}). */
    private void runOperationService(String operateKey, OperateOption option) {
        Object spec = meta.getSection("operations").get(operateKey);
        if (!(spec instanceof String)) {
            return;
        }
        kd.bos.entity.plugin.AbstractOperationServicePlugIn service = newPlugin((String) spec);
        service.setOption(option);
        // Only beginOperationTransaction is raised in this stub. The platform's operation service
        // also calls the plug-in's other hooks around it, such as onAddValidators,
        // beforeExecuteOperationTransaction, endOperationTransaction and
        // afterExecuteOperationTransaction.
        service.beginOperationTransaction(new kd.bos.entity.plugin.args.BeginOperationTransactionArgs(operateKey, new DynamicObject[]{model.getDataEntity()}));
    }

    /** The required fields (by metadata, or as a plug-in set them) that are visible and empty. */
    private List<String> validateMustInput() {
        List<String> errors = new ArrayList<>();
        check(meta, model.getDataEntity(), -1, errors);
        return errors;
    }

    private void check(DynamicObjectType type, DynamicObject obj, int row, List<String> errors) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(p);
                for (int i = 0; i < rows.size(); i++) {
                    check(((EntryProp) p).getDynamicCollectionItemPropertyType(), rows.get(i), i, errors);
                }
                continue;
            }
            DynamicProperty prop = (DynamicProperty) p;
            Control c = controls.get(prop.getName().toLowerCase());
            Boolean set = c instanceof FieldEdit ? ((FieldEdit) c).getMustInput() : null;
            boolean must = set != null ? set : prop.isMustInput();
            if (must && isVisible(prop.getName()) && isEmpty(obj.get(prop))) {
                String name = prop.getDisplayName().getLocaleValue();
                errors.add(row < 0 ? ResManager.loadKDString("请填写“%s”。", "FormView_2", "bos-form", name)
                        : ResManager.loadKDString("第%1$s行：请填写“%2$s”。", "FormView_3", "bos-form", row + 1, name));
            }
        }
    }

    private static boolean isEmpty(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof String) {
            return ((String) v).trim().isEmpty();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).toString().trim().isEmpty();
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).isEmpty();
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() == 0;
        }
        return false;
    }

    // ---------- look-ups ----------

    /** A user opens the look-up of a reference field: the F7 listeners narrow it, or cancel. */
    public BeforeF7SelectEvent openF7(String field, int row) {
        DynamicProperty p = (DynamicProperty) model.getProperty(field);
        DynamicObjectType owner = meta.findOwner(field);
        DynamicObject record = owner == meta ? model.getDataEntity() : model.getEntryRowEntity(owner.getName(), row);
        // an item-class field looks up the entity its record's type field names
        String ref = p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getRefEntity(record)
                : ((kd.bos.entity.property.MulBasedataProp) p).getBaseEntityId();
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(ref);
        lp.setLookUp(true);
        lp.setMultiSelect(!(p instanceof DynamicComplexProperty));
        BasedataEdit edit = getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, row, lp);
        edit.fireBeforeF7Select(e);
        return e;
    }

    /** The filters an opened look-up applies: the list parameter's, the event's and the editor's. */
    public static List<QFilter> f7Filters(BeforeF7SelectEvent e) {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().all());
        filters.addAll(e.getCustomQFilters());
        BasedataEdit edit = (BasedataEdit) e.getSource();
        if (edit.getQFilter() != null) {
            filters.add(edit.getQFilter());
        }
        if (edit.getQFilters() != null) {
            filters.addAll(edit.getQFilters());
        }
        return filters;
    }
}
