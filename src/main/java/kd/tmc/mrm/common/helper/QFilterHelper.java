/*
 * Turns a saved filter condition, stored as FilterCondition JSON, into a QFilter on the given
 * entity.
 */
package kd.tmc.mrm.common.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p> 过滤条件帮助类 </p>
 */
public class QFilterHelper {

    /**
     * 保存的过滤条件（FilterCondition 的 JSON）在实体上的 QFilter；条件为空时返回null
     */
    public static QFilter getFilter(String entityNumber, String filterConditionStr) {
        // A null or empty condition string means no filter, so the caller gets null rather than a
        // filter.
        if (EmptyUtil.isEmpty(filterConditionStr)) {
            return null;
        }
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber),
                SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class), true);
        builder.buildFilter(true);
        return builder.getQFilter();
    }
}
