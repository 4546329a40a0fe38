/*
 * Runs drive tasks on one shared thread pool, created eagerly and reached through getInstance.
 */
package app.cloud.drive;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();

    /**
     * A cached pool starts a new thread when none is idle and reuses idle ones, so submitted tasks
     * do not wait behind each other.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    public static TaskExecutor getInstance() {
        return instance;
    }

    //transmite task-ul la executor si ii salveaza Future-ul
    public void submitTask(DriveTask task) {
        Future future = executor.submit(task);
        task.setFuture(future);
    }
}
