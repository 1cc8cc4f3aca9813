// Stand-in for the host platform's job dispatcher: the host has one process, so the named task
// class runs at once, in the caller's thread, with the job's params.
package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    public static void dispatch(JobInfo jobInfo) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task " + jobInfo.getTaskClassname(), e);
        }
        task.execute(RequestContext.get(), jobInfo.getParams());
    }
}
