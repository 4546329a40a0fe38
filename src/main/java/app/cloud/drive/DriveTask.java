/*
 * Base for runnable work: run calls the subclass's doWork and logs any Exception as a warning
 * instead of letting it leave run.
 */
package app.cloud.drive;

import com.huawei.cloud.base.util.Logger;

import java.util.concurrent.Future;

/**
 * DriveTask
 *
 */
public abstract class DriveTask implements Runnable {

    static final Logger LOG = Logger.getLogger("DriveTask");

    /**
     *  task future from executor
     */
    private Future<?> future;

    @Override
    public void run() {
        // Only Exception is caught; an Error still propagates out of run.
        try {
            doWork();
        } catch (Exception e) {
            LOG.w("task error: " + e.toString());
        }
    }

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    public abstract void doWork();

}
