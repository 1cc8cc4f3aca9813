// Stand-in for the host platform's list view: the list plug-ins' events, the filters they set,
// the rows of the list's columns, the selection, list operations and row links.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ListShowParameter listParameter;
    private List<IListColumn> columns = new ArrayList<>();
    private final List<ListColumnCompareTypesSetEvent> columnChoices = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Integer> selected = new ArrayList<>();

    private ListView(ListShowParameter parameter, MainEntityType meta, FormView parent, List<AbstractFormPlugin> plugins) {
        super(parameter, meta, parent, plugins);
        this.listParameter = parameter;
    }

    /** Opens a list with the list plug-ins of its entity's metadata. */
    public static ListView openList(ListShowParameter parameter, FormView parent) {
        MainEntityType meta = EntityMetadataCache.getDataEntityType(parameter.getBillFormId());
        List<AbstractFormPlugin> plugins = preOpen(parameter, meta.getPlugins("listPlugins"));
        ListView view = new ListView(parameter, meta, parent, plugins);
        view.start();
        return view;
    }

    @Override
    protected void start() {
        initPlugins();
        List<FilterColumn> common = new ArrayList<>();
        for (Object f : meta.getPlugins("listFilters")) {
            String field = f.toString();
            common.add(new FilterColumn(field, field.startsWith("org.") ? (Object) RequestContext.get().getOrgId() : null));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(common);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(init);
        }
        filters = new ArrayList<>();
        for (FilterColumn c : common) {
            Object v = c.getDefaultValue();
            if (v != null && !"".equals(v) && !Long.valueOf(0L).equals(v)) {
                String field = c.getFieldName().replaceAll("\\.(id|name|number)$", "");
                filters.add(new QFilter(field, "=", v));
            }
        }
        bindData();
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    @Override
    protected void bindData() {
        // the list binds its columns and rows before the plug-ins' afterBindData
        load();
        super.bindData();
    }

    /** Builds the columns, lets the plug-ins set the filters and the data provider, and loads the rows. */
    private void load() {
        List<IListColumn> cols = new ArrayList<>();
        List<String> keys = meta.getPlugins("listColumns");
        if (keys.isEmpty()) {
            for (IDataEntityProperty p : meta.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())) {
                    keys.add(p.getName());
                }
            }
        }
        // a list form may show the rows of another entity ("entity" in its metadata)
        MainEntityType data = meta.getMeta().containsKey("entity") ? EntityMetadataCache.getDataEntityType((String) meta.getMeta().get("entity")) : meta;
        for (String key : keys) {
            DynamicObjectType owner = data.findOwner(key.split("\\.")[0]);
            IDataEntityProperty p = owner == null ? null : owner.findProperty(key.split("\\.")[0]);
            cols.add(new ListColumn(key, p == null ? new LocaleString(key) : p.getDisplayName()));
        }
        BeforeCreateListColumnsArgs colArgs = new BeforeCreateListColumnsArgs(cols);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListColumns(colArgs);
        }
        columns = colArgs.getListColumns();
        columnChoices.clear();
        for (IListColumn c : columns) {
            ListColumnCompareTypesSetEvent choice = new ListColumnCompareTypesSetEvent(c.getListFieldKey());
            for (AbstractListPlugin p : listPlugins()) {
                p.listColumnCompareTypesSet(choice);
            }
            if (!choice.getComboItems().isEmpty()) {
                columnChoices.add(choice);
            }
        }
        List<QFilter> given = new ArrayList<>(listParameter.getListFilterParameter().all());
        if (!listParameter.getLinkQueryPkIds().isEmpty()) {
            given.add(new QFilter("id", "in", listParameter.getLinkQueryPkIds()));
        }
        given.addAll(filters);
        SetFilterEvent setFilter = new SetFilterEvent(this, given);
        for (AbstractListPlugin p : listPlugins()) {
            p.setFilter(setFilter);
        }
        List<QFilter> all = new ArrayList<>(setFilter.getQFilters());
        if (setFilter.getMainOrgQFilter() != null) {
            all.add(setFilter.getMainOrgQFilter());
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs();
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        StringBuilder select = new StringBuilder("id");
        String entry = null;
        for (IListColumn c : columns) {
            select.append(',').append(c.getListFieldKey());
            DynamicObjectType owner = data.findOwner(c.getListFieldKey().split("\\.")[0]);
            entry = entry == null && owner != null && owner != data ? owner.getName() : entry;
        }
        // a list of entry rows: each row carries its entry row's id
        if (entry != null) {
            select.append(',').append(entry).append(".id as entryid");
        }
        String orderBy = setFilter.getOrderBy() != null ? setFilter.getOrderBy() : listParameter.getListFilterParameter().getOrderBy();
        provider.setContext(data.getName(), select.toString(), all, orderBy);
        // All matching rows load here at once, as one page from row 0, whereas the platform's list
        // asks its data provider for one page of rows at a time.
        rows = provider.getData(0, Integer.MAX_VALUE);
        selected.clear();
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public List<ListColumnCompareTypesSetEvent> getColumnChoices() {
        return columnChoices;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** A user's selection of rows. */
    public void select(int[] rowIndexes) {
        selected.clear();
        for (int r : rowIndexes) {
            selected.add(r);
        }
    }

    public List<Integer> getSelectedIndexes() {
        return selected;
    }

    /** A user's click on a link in a row (which selects the row); unless a plug-in cancels it, the row's bill opens. */
    public void link(String fieldName, int row) {
        select(new int[]{row});
        ListSelectedRow current = new ListSelectedRow(rows.get(row).get("id"));
        if (rows.get(row).containsProperty("entryid")) {
            current.setEntryPrimaryKeyValue(rows.get(row).get("entryid"));
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, row, current));
        for (AbstractListPlugin p : listPlugins()) {
            p.billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(meta.getName());
            bill.setPkId(current.getPrimaryKeyValue());
            bill.setStatus(OperationStatus.EDIT);
            bill.setBillStatus(BillOperationStatus.EDIT);
            showForm(bill);
        }
    }

    /** A look-up list hands the rows the user picked to the form that opened it. */
    @Override
    public void close() {
        if (listParameter.isLookUp() && getReturnData() == null && !selected.isEmpty()) {
            returnDataToParent(getSelectedRows());
        }
        super.close();
    }

    @Override
    public String getBillFormId() {
        return meta.getName();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection col = new ListSelectedRowCollection();
        for (Integer r : selected) {
            ListSelectedRow row = new ListSelectedRow(rows.get(r).get("id"));
            row.setRowKey(r);
            col.add(row);
        }
        return col;
    }

    @Override
    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        return getSelectedRows();
    }

    /** The host's list operations: new opens an empty bill; delete, enable and disable act on the selection. */
    @Override
    protected OperationResult perform(String operateKey, OperateOption option) {
        Map<String, Object> opMeta = operationMeta(operateKey);
        String type = opMeta.containsKey("type") ? opMeta.get("type").toString() : operateKey;
        OperationResult result = new OperationResult();
        switch (type) {
            case "new":
            case "addnew":
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(meta.getName());
                bill.setStatus(OperationStatus.ADDNEW);
                showForm(bill);
                return result;
            case "delete":
                for (ListSelectedRow r : getSelectedRows()) {
                    Store.delete(meta.getName(), r.getPrimaryKeyValue());
                    result.getSuccessPkIds().add(r.getPrimaryKeyValue());
                }
                break;
            case "enable":
            case "disable":
                for (ListSelectedRow r : getSelectedRows()) {
                    DynamicObject obj = Store.find(meta.getName(), r.getPrimaryKeyValue());
                    obj.set("enable", "enable".equals(type) ? "1" : "0");
                    Store.save(obj);
                    result.getSuccessPkIds().add(r.getPrimaryKeyValue());
                }
                break;
            case "refresh":
                break;
            case "close":
                close();
                return result;
            default:
                return result;
        }
        load();
        return result;
    }
}
