package oracle.goldengate.util.taskmanager;

import java.util.concurrent.Callable;

/**
 * Runs tasks on background daemon threads. Obtained from
 * {@link TaskManagerFactory#getTaskManager()}.
 */
public interface TaskManager {

  /**
   * Starts the callable at once on its own thread.
   *
   * @param callable the work to do
   * @param threadName the name of the thread that runs it
   * @return the running task
   */
  <T> Task<T> scheduleTask(Callable<T> callable, String threadName);

  /**
   * Runs the callable repeatedly. A run that throws is logged and the schedule goes on.
   *
   * @param callable the work to do
   * @param initialDelayMs milliseconds before the first run
   * @param periodMs milliseconds between the starts of two runs
   * @return the task; cancel it to stop the runs
   */
  <T> Task<T> scheduleFutureTaskAtFixedRate(Callable<T> callable, long initialDelayMs, long periodMs);
}
