/*
 * Backs the list of rate drafts (entity mrm_rate_draft) and starts the background fetch job in two
 * ways. "exectask" runs a manual fetch. It is blocked when today's newest draft is finished or
 * running, and on success it dispatches a realtime job. "updatedraft" is allowed only for a draft
 * created today that is not running. On success it opens a modal data-source dialog, and
 * closedCallBack dispatches the job with the chosen source ids and the selected draft id.
 * Hyperlinks open the draft's data rows or its log, and a custom list data provider fills each
 * row's "summary" column from the draft's entries.
 */
package kd.tmc.mrm.formplugin.draft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.enums.DraftLogTypeEnum;
import kd.tmc.mrm.common.enums.DraftStatusEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;

/**
 * @功能描述 利率业务底稿列表插件
 */
public class RateDraftList extends AbstractTmcListPlugin {
    // 手工执行取数
    public static final String EXEC_TASK = "exectask";
    /**
     * Serves both as the operation key and as the action id of the dialog's close callback, which
     * is how closedCallBack recognizes the dialog's result.
     */
    public static final String UPDATE_DRAFT = "updatedraft";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // The job runs only when the operation succeeded; beforeDoOperation may already have
        // cancelled it.
        if (EXEC_TASK.equals(key) && e.getOperationResult().isSuccess()) {
            Map<String, Object> params = new HashMap<>();
            // Marks the job as a manual run; DraftCreateTask receives only this parameter for
            // exectask.
            params.put("exectype", ExecTypeEnum.MANUAL.getValue());
            dispatchRealTimeJob(params);
            String tipMsg = ResManager.loadKDString("已执行“手工执行取数”，后台执行中，请稍后查询。", "ExRateDraftList_0", "tmc-mrm-formplugin", new Object[0]);
            this.getView().showTipNotification(tipMsg);
        }

        if (UPDATE_DRAFT.equals(key) && e.getOperationResult().isSuccess()) {
            // The result is not handled here: it comes back to closedCallBack under the action id
            // UPDATE_DRAFT once the modal dialog closes.
            FormShowParameter param = new FormShowParameter();
            param.setFormId("mrm_draft_ds_dialog");
            param.setCloseCallBack(new CloseCallBack(this, UPDATE_DRAFT));
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setStatus(OperationStatus.EDIT);
            // Tells the dialog which configuration entity to list data sources from.
            param.setCustomParam("entity", "mrm_rate_draft_cfg");
            this.getView().showForm(param);

        }
    }




    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        //更新数据前，判断所选底稿是否为当天的底稿，并且不允许对正在执行中的底稿更新数据。
        if (UPDATE_DRAFT.equals(op.getOperateKey())) {
            Long selectedId = this.getSelectedId();
            if (EmptyUtil.isEmpty(selectedId)){
                args.setCancel(true);
            }
            QFilter filter = new QFilter("id", "=", selectedId);
            // Only the creation time and status are needed to decide whether the update may go
            // ahead.
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_rate_draft", "draftcreatetime,draftstatus", filter.toArray());
            if (draft != null) {
                Date date = draft.getDate("draftcreatetime");
                // The draft's creation time must fall on the current date, so drafts from earlier
                // days can't be updated.
                if (!DateUtils.isSameDay(DateUtils.getCurrentDate(), date)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能更新底稿取数日期为当天的底稿。", "ExRateDraftList_3", "tmc-mrm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String draftstatus = draft.getString("draftstatus");
                // A draft that is still running is refused, so two fetches don't run on it at
                // once.
                if (DraftStatusEnum.RUNNING.getValue().equals(draftstatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("取数失败，存在正在执行的底稿取数任务，请结束后再试。", "ExRateDraftList_4", "tmc-mrm-formplugin", new Object[0]));
                    args.setCancel(true);
                }

            }
        }

        //(手工执行取数)按钮点击控制。
        if (EXEC_TASK.equals(op.getOperateKey())) {

            // Today spans [today, next day): creation time is at least the current date and before
            // the next day.
            QFilter filter = new QFilter("draftcreatetime", ">=", DateUtils.getCurrentDate());
            filter.and("draftcreatetime", "<", DateUtils.getNextDay(DateUtils.getCurrentDate(), 1));
            // Sorted by creation time descending with a limit of 1, this reads only today's newest
            // draft.
            DynamicObjectCollection drafts = QueryServiceHelper.query("mrm_rate_draft", "billno,draftstatus", filter.toArray(), "draftcreatetime desc", 1);
            // With no draft today the manual fetch is always allowed.
            if (EmptyUtil.isEmpty(drafts)) {
                return;
            }
            String draftStatus = drafts.get(0).getString("draftstatus");

            // A finished draft today blocks a second run, and a running one blocks a parallel run.
            // Any other status lets the operation go ahead.
            if (DraftStatusEnum.FINISH.getValue().equals(draftStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前系统日期已存在利率底稿，不允许重复执行。", "RateDraftList_0", "tmc-mrm-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (DraftStatusEnum.RUNNING.getValue().equals(draftStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("取数失败，存在正在执行的底稿取数任务，请结束后再试。", "ExRateDraftList_4", "tmc-mrm-formplugin", new Object[0]));
                args.setCancel(true);
            }

        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Opens the data list for the selected draft, filtered on "ratedraft". It also passes the
        // draft id as a custom param, which RateDraftDataList reads when adding rows.
        if ("billno".equals(fieldName)) {
            args.setCancel(true);
            Long selectedId = this.getSelectedId();
            QFilter qFilter = new QFilter("ratedraft", "=", selectedId);
            ListShowParameter param = ShowFormHelper.createShowListForm("mrm_rate_draft_data", true, 0, false);
            ListFilterParameter filterParameter = new ListFilterParameter();
            filterParameter.setFilter(qFilter);
            param.setCustomParam("ratedraft", selectedId);
            param.setListFilterParameter(filterParameter);
            param.setShowTitle(false);
            this.getView().showForm(param);
        }

        // Opens the fetch log by looking up the draft's bill number and filtering on draftno plus
        // the interest-rate log type.
        if ("draftstatus".equals(fieldName)) {
            args.setCancel(true);
            Long selectedId = this.getSelectedId();
            QFilter filter = new QFilter("id", "=", selectedId);
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_rate_draft", "billno", filter.toArray());
            QFilter qFilter = new QFilter("draftno", "=", draft.getString("billno"));
            qFilter.and("risktype", "=", DraftLogTypeEnum.INRATE.getValue());
            ListShowParameter param = ShowFormHelper.createShowListForm("mrm_rate_draft_log", true, 0, false);
            ListFilterParameter filterParameter = new ListFilterParameter();
            filterParameter.setFilter(qFilter);
            param.setListFilterParameter(filterParameter);
            param.setShowTitle(false);
            this.getView().showForm(param);
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // An empty return value means the dialog gave no result, so no job is dispatched.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        switch (actionId) {
            case UPDATE_DRAFT:

                Long draftId = this.getSelectedId();
                // The dialog returns a data object whose "sourcebill" multi-select holds the
                // chosen sources; choosing none dispatches nothing.
                DynamicObjectCollection sourcebills = ((DynamicObject) returnData).getDynamicObjectCollection("sourcebill");
                if (sourcebills.isEmpty()) {
                    return;
                }

                Map<String, Object> params = new HashMap<>();
                params.put("exectype", ExecTypeEnum.UPDATE.getValue());
                // Each chosen entry's "fbasedataid" is the referenced source, and its id is what
                // the task receives in "sourceIds".
                List<Long> sourceIds = sourcebills.stream().map(a -> a.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                params.put("sourceIds", sourceIds);
                // The selected draft id tells the task which draft to update; exectype UPDATE
                // tells it to update rather than create.
                params.put("draftId", draftId);
                dispatchRealTimeJob(params);

                String tipMsg = ResManager.loadKDString("已执行“更新底稿数据”，后台执行中，请稍后查询。", "ExRateDraftList_1", "tmc-mrm-formplugin", new Object[0]);
                this.getView().showTipNotification(tipMsg);
                break;

        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider so every loaded page gets its summary column filled.
        args.setListDataProvider(new MyListDataProvider());
    }


    /**
     * After the default page load, it fetches the entry rows of the drafts on that page and groups
     * them by draft id. For each draft it sorts the entries by data source number, with nulls
     * last, and writes "name【count】" pairs joined by ", ". For example, entries (B, Loan, 3) and
     * (A, Deposit, 5) give "Deposit【5】, Loan【3】".
     */
    static class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection dataList = super.getData(start, limit);
            if (dataList.isEmpty()) {
                return dataList;
            }
            List<Long> ids = dataList.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

            QFilter qFilter = new QFilter("id", "in", ids);
            // Each entry comes back as its own row carrying the draft id, with the aliases number,
            // datasource and count.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("mrm_rate_draft", "id,entryentity.datasource.number number,entryentity.datasource.name datasource,entryentity.count count", qFilter.toArray());
            Map<Long, List<DynamicObject>> map = dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
            for (DynamicObject data : dataList) {
                List<DynamicObject> list = map.get(data.getLong("id"));
                list.sort(Comparator.comparing(a -> a.getString("number"), Comparator.nullsLast(Comparator.naturalOrder())));
                List<String> summary = new ArrayList<>(4);
                for (DynamicObject row : list) {
                    String sourcebillname = row.getString("datasource");
                    // Entries without a data source name are left out of the summary.
                    if (EmptyUtil.isNoEmpty(sourcebillname)) {
                        long sum = row.getLong("count");
                        summary.add(sourcebillname + "【" + sum + "】");
                    }
                }
                // When no entry qualifies, the summary field keeps whatever value it already had.
                if (!summary.isEmpty()) {
                    data.set("summary", String.join(", ", summary));
                }
            }
            return dataList;
        }
    }

    /**
     * Dispatches a realtime job in app "mrm" that runs DraftCreateTask with the given parameters.
     * The job has a fresh random id and runConcurrently set to false.
     */
    private void dispatchRealTimeJob(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("mrm");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("利率业务底稿数据取数任务", "RateDraftList_1", "tmc-mrm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.tmc.mrm.business.task.DraftCreateTask");
        jobInfo.setRunConcurrently(false);
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }
}
