/*
 * A scheduled task that fills an interest-rate draft from the first enabled draft configuration.
 * It saves the draft as running, converts each eligible data source through its rule, saves the
 * rows linked to the draft, records a count per source, then saves the draft as finished and
 * writes one log. When no configuration exists or the draft is not found, it only writes a log and
 * saves nothing else.
 */
package kd.tmc.mrm.business.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.common.enums.DraftLogTypeEnum;
import kd.tmc.mrm.common.enums.DraftStatusEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;
import kd.tmc.mrm.common.helper.RateDraftHelper;

/**
 * 利率底稿取数任务。
 * 参数 exectype：手工执行（MANUAL）按启用的利率底稿配置中每个可用数据源及其转换规则取数，生成当天的利率底稿；
 * 更新底稿（UPDATE）只对底稿 draftId 重取 sourceIds 所列数据源的系统取数明细，手工新增和导入的明细保留。
 * 每次执行记一条底稿取数日志。
 */
public class DraftCreateTask extends AbstractTask {
    private static final String DRAFT = "mrm_rate_draft";
    private static final String DRAFT_DATA = "mrm_rate_draft_data";

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // One timestamp serves as the bill number date, the creation time and the log's start
        // time.
        Date startTime = TcDateUtils.getCurrentTime();
        String execType = (String) params.get("exectype");
        // Any exectype other than UPDATE creates a new draft.
        boolean update = ExecTypeEnum.UPDATE.getValue().equals(execType);
        // Only cfgs[0] is read below.
        DynamicObject[] cfgs = BusinessDataServiceHelper.load("mrm_rate_draft_cfg", "number,entryentity", new QFilter("enable", "=", "1").toArray());
        DynamicObject draft = update ? BusinessDataServiceHelper.loadSingle(params.get("draftId"), DRAFT) : BusinessDataServiceHelper.newDynamicObject(DRAFT);
        // With a missing draft the log gets a null draft number.
        if (cfgs.length == 0 || draft == null) {
            String msg = cfgs.length == 0 ? ResManager.loadKDString("不存在已启用的利率底稿配置。", "DraftCreateTask_0", "tmc-mrm-business")
                    : ResManager.loadKDString("该底稿编号不存在或已被删除。", "DraftCreateTask_1", "tmc-mrm-business");
            writeLog(draft == null ? null : draft.getString("billno"), execType, startTime, msg);
            return;
        }
        if (!update) {
            // The bill number is "RD" followed by startTime's eight-digit year, month and day.
            draft.set("billno", "RD" + new SimpleDateFormat("yyyyMMdd").format(startTime));
            draft.set("draftcreatetime", startTime);
        }
        draft.set("draftstatus", DraftStatusEnum.RUNNING.getValue());
        // Saved before conversion so the draft has a key that the data rows can reference.
        SaveServiceHelper.save(new DynamicObject[]{draft});

        // On creation the list stays empty and unused, since it is checked only when updating.
        List<Long> sourceIds = update ? (List<Long>) params.get("sourceIds") : Collections.<Long>emptyList();
        List<String> results = new ArrayList<>();
        for (DynamicObject cfgRow : cfgs[0].getDynamicObjectCollection("entryentity")) {
            DynamicObject dataSource = cfgRow.getDynamicObject("sourcebill");
            if (dataSource == null || !"1".equals(dataSource.getString("enable"))
                    || update && !sourceIds.contains(dataSource.getLong("id"))) {
                continue;
            }
            // The date passed is the draft's creation time, which on update is the original one,
            // not today; null is reported as a missing or disabled rule.
            List<DynamicObject> rows = RateDraftHelper.convert(dataSource, cfgRow.getString("ruleid"), draft.getDate("draftcreatetime"));
            if (rows == null) {
                results.add(ResManager.loadKDString("%s：转换规则不存在或已禁用", "DraftCreateTask_2", "tmc-mrm-business", dataSource.getString("name")));
                continue;
            }
            // Old system rows of this source's bill type are deleted only after conversion
            // succeeded, so a failed conversion keeps them; manual and imported rows are left.
            if (update) {
                QFilter oldRows = new QFilter("ratedraft", "=", draft.getPkValue());
                oldRows.and("billtype", "=", dataSource.getDynamicObject("sourcebill").getPkValue());
                oldRows.and("bizdatasource", "=", RateDraftHelper.BIZDATASOURCE_SYSTEM);
                DeleteServiceHelper.delete(DRAFT_DATA, oldRows.toArray());
            }
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("ratedraft", draft);
                // Row number is the draft number, the source number and the 1-based index joined
                // by "-".
                rows.get(i).set("billno", draft.getString("billno") + "-" + dataSource.getString("number") + "-" + (i + 1));
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            setCount(draft.getDynamicObjectCollection("entryentity"), dataSource, rows.size());
            results.add(dataSource.getString("name") + "【" + rows.size() + "】");
        }
        // The finished status is saved even when every source was skipped; the log text is then
        // empty.
        draft.set("draftstatus", DraftStatusEnum.FINISH.getValue());
        SaveServiceHelper.save(new DynamicObject[]{draft});
        writeLog(draft.getString("billno"), execType, startTime, String.join(", ", results));
    }

    /** 底稿分录按数据源记取数条数，更新时替换该数据源原有的条数 */
    private void setCount(DynamicObjectCollection entry, DynamicObject dataSource, int count) {
        // The first row for the same data source is overwritten, so an update replaces the old
        // count rather than adding a row.
        for (DynamicObject row : entry) {
            DynamicObject ds = row.getDynamicObject("datasource");
            if (ds != null && ds.getLong("id") == dataSource.getLong("id")) {
                row.set("count", count);
                return;
            }
        }
        DynamicObject row = entry.addNew();
        row.set("datasource", dataSource);
        row.set("count", count);
    }

    /**
     * The end time is taken when the log is written, so it covers the whole run.
     */
    private void writeLog(String draftNo, String execType, Date startTime, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mrm_rate_draft_log");
        log.set("draftno", draftNo);
        log.set("risktype", DraftLogTypeEnum.INRATE.getValue());
        log.set("exectype", execType);
        log.set("starttime", startTime);
        log.set("endtime", TcDateUtils.getCurrentTime());
        log.set("description", description);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
