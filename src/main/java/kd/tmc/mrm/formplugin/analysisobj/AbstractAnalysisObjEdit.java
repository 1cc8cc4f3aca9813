/*
 * Sets up a filter grid on the analysis-object form, restores and serializes its condition, and
 * looks up the user's permitted organisations. initFilterControl clears the grid and picks one of
 * three data entities from the object type, along with fields to exclude. setFilterControl then
 * asks getFilterFields for that entity's saved scheme fields and captions, and builds matching
 * column metadata from the entity type. initCondition and getFilterConditionStr form a JSON round
 * trip through the grid: the first writes the condition stored in filterconditionstr_tag into it,
 * and the second reads the grid's current condition back out as JSON.
 */
package kd.tmc.mrm.formplugin.analysisobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.FilterGrid;
import kd.bos.lang.Lang;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;

/**
 * Base plugin that only provides helpers for subclasses; it overrides no form events itself.
 */
public class AbstractAnalysisObjEdit extends AbstractBasePlugIn {
    /**
     * 初始化过滤控件
     */
    protected void initFilterControl(String objType) {

        // The grid is reset to an empty condition before its entity changes, so a condition built
        // for the previous type is not carried over. Any objType other than CURRENT or EXRATE,
        // including null, falls to the predict-data entity.
        FilterGrid filterGrid = getView().getControl("filtergrid");
        filterGrid.SetValue(new FilterCondition());
        if (AnalysisObjTypeEnum.CURRENT.getValue().equals(objType)) {
            //剔除不需要筛选的单据字段
            List<String> noFilterFields = Arrays.asList("ratedraft", "billno");
            setFilterControl(filterGrid, "mrm_rate_draft_data", noFilterFields);
        } else if (AnalysisObjTypeEnum.EXRATE.getValue().equals(objType)) {
            //剔除不需要筛选的单据字段
            List<String> noFilterFields = Arrays.asList("billstatus", "exratedraft", "billno");
            setFilterControl(filterGrid, "mrm_exrate_draft_data", noFilterFields);
        } else {
            //剔除不需要筛选的单据字段
            List<String> noFilterFields = Arrays.asList("ratedraft", "bizbillno", "bankaccount.number", "bankaccount.name");
            setFilterControl(filterGrid, "mrm_rate_predict_data", noFilterFields);
        }
        getView().updateView("filtergrid");

    }

    /**
     * Columns follow the order of the scheme fields, not the entity's property order. Example:
     * scheme fields [billno, org] with captions ["", "Org"] and billno excluded give a single
     * column, org, captioned Org.
     */
    private void setFilterControl(FilterGrid filterGrid, String emtity, List<String> noFilterFields) {
        //获取标准单据的已配置的过滤方案，并将过滤字段加载到过滤控件初始化
        filterGrid.setEntityNumber(emtity);
        Map<String, List<String>> filterFieldMap = getFilterFields(emtity);
        // The two lists are index-aligned: entry i of the caption list belongs to entry i of the
        // name list.
        List<String> fieldNameList = filterFieldMap.get("FieldNameList");
        List<String> fieldCaptionList = filterFieldMap.get("FieldCaptionList");
        filterGrid.setFilterFieldKeys(fieldNameList);
        //根据过滤字段的FieldName提取单据实体元数据的过滤字段信息
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        // createFilterColumns gives one metadata map per filterable property. Only those named in
        // the scheme are kept, keyed by fieldName so the loop can look them up. Collectors.toMap
        // throws if two maps share a fieldName.
        Map<String, Map<String, Object>> filterColumnsTemp = entityTypeUtil.createFilterColumns(MetadataServiceHelper.getDataEntityType(emtity), false).stream()
                .filter(m -> fieldNameList.contains(m.get("fieldName")))
                .collect(Collectors.toMap(m -> (String) m.get("fieldName"), m -> m));
        List<Map<String, Object>> filterColumns = new ArrayList<>(fieldNameList.size());
        for (int i = 0; i < fieldNameList.size(); i++) {
            String fieldName = fieldNameList.get(i);
            String fieldCaption = fieldCaptionList.get(i);
            //剔除不需要筛选的单据字段
            if (noFilterFields.contains(fieldName)) {
                continue;
            }
            Map<String, Object> filterColumn = filterColumnsTemp.get(fieldName);
            // An empty caption, stored by getFilterFields when the scheme has none for the current
            // language, keeps the entity's own caption. A non-empty one is written into the column
            // map in place.
            if (EmptyUtil.isEmpty(fieldCaption)) {
                filterColumns.add(filterColumn);
            } else {
                filterColumn.put("fieldCaption", fieldCaption);
                filterColumns.add(filterColumn);
            }
        }

        filterGrid.setFilterColumns(filterColumns);
    }

    /**
     * 获取过滤的字段信息
     * 包括字段名和字段标题
     *
     * @param entity 实体标识
     */
    private Map<String, List<String>> getFilterFields(String entity) {

        // FilterContainer is a JSON string whose top-level Items include one keyed
        // schemefilterview, whose own Items each hold a FieldName and a language-keyed Caption
        // map. The returned map gets its two list keys only when such an item is found; otherwise
        // it stays empty.
        Map<String, List<String>> FilterMap = new HashMap<>();
        Map<String, Object> filterMeta = FormMetadataCache.getFilterMeta(entity);
        String filterContainer = (String) filterMeta.get("FilterContainer");

        //container的元数据进行解析
        Map<String, Object> filterContainerMap = (Map<String, Object>) (SerializationUtils.fromJsonString(filterContainer, Map.class));
        List<Map<String, Object>> items = (List<Map<String, Object>>) filterContainerMap.get("Items");
        List<String> fieldNameList = new ArrayList<>();
        List<String> fieldCaptionList = new ArrayList<>();
        for (Map<String, Object> item : items) {
            String key = (String) item.get("Key");
            if ("schemefilterview".equals(key)) {
                List<Map<String, Object>> schemeItems = (List<Map<String, Object>>) item.get("Items");
                for (Map<String, Object> map : schemeItems) {
                    String fieldName = (String) map.get("FieldName");
                    Map<String, Object> caption = (Map<String, Object>) map.get("Caption");
                    Lang lang = Lang.get();
                    fieldNameList.add(fieldName);
                    //类似这种格式：{zh_CN=持有份额}
                    if (EmptyUtil.isEmpty(caption) || !caption.containsKey(lang.toString())) {
                        fieldCaptionList.add("");
                    } else {
                        fieldCaptionList.add((String) caption.get(lang.toString()));
                    }
                }
                // The lists are created outside the outer loop, so a second schemefilterview item
                // would append to the same lists.
                FilterMap.put("FieldNameList", fieldNameList);
                FilterMap.put("FieldCaptionList", fieldCaptionList);
            }
        }
        return FilterMap;

    }

    /**
     * An empty tag, or JSON that deserializes to null, leaves the grid's current value untouched.
     */
    protected void initCondition() {
        getModel().getDataEntityType();
        String filterConditionStr = (String) this.getModel().getValue("filterconditionstr_tag");
        if (EmptyUtil.isNoEmpty(filterConditionStr)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
            if (filterCondition != null) {
                FilterGrid filterControl = this.getView().getControl("filtergrid");
                filterControl.SetValue(filterCondition);
            }

        }
    }

    /**
     * Reads the condition the user built from the grid's client state. This string is what
     * beforeDoOperation stores in filterconditionstr_tag, and what initCondition and getFilter
     * parse back.
     */
    protected String getFilterConditionStr() {

        FilterGrid filterGrid = this.getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        return SerializationUtils.toJsonString(filterGridState.getFilterCondition());

    }

    /**
     * 获取当前用户有权限的组织，拥有全部组织权限时返回 null
     */
    protected List<Long> getPermOrgIds() {

        // The current user, app id and form entity name are passed with two fixed codes to the
        // permission service.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(), "08",
                getView().getFormShowParameter().getAppId(),
                getModel().getDataEntityType().getName(),
                "47150e89000000ac");

        // Null means no restriction. It is returned both when the user holds all orgs and when the
        // service returns null, so callers must read null as "skip the org filter", not "no orgs".
        if (result != null && !result.hasAllOrgPerm()) {
            return result.getHasPermOrgs();
        }
        return null;
    }

}
