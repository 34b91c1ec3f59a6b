/*
 * Runs callables off the caller's thread in two ways: scheduleTask wraps the callable in a
 * FutureTask and starts a new daemon thread for it, while scheduleFutureTaskAtFixedRate hands a
 * wrapped runnable to the one shared scheduler. Both return the underlying future behind the Task
 * interface through FutureAdapter, so callers cancel, poll and wait on either kind the same way.
 */
package oracle.goldengate.util.taskmanager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TaskManager} on daemon threads, so that pending or periodic tasks never keep the JVM
 * alive: each scheduled task gets a thread of its own, periodic tasks share one scheduler thread.
 */
final class ExecutorTaskManager implements TaskManager {
  private static final Logger logger = LoggerFactory.getLogger(ExecutorTaskManager.class);

  /**
   * One thread runs every periodic task in turn, so a long run delays the runs of all other
   * periodic tasks.
   */
  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "TaskManagerScheduler");
    thread.setDaemon(true);
    return thread;
  });

  @Override
  public <T> Task<T> scheduleTask(Callable<T> callable, String threadName) {
    FutureTask<T> future = new FutureTask<>(callable);
    Thread thread = new Thread(future, threadName);
    thread.setDaemon(true);
    thread.start();
    return new FutureAdapter<>(future);
  }

  @Override
  public <T> Task<T> scheduleFutureTaskAtFixedRate(Callable<T> callable, long initialDelayMs, long periodMs) {
    // The catch is needed because scheduleAtFixedRate stops all later runs once a run throws.
    // Errors are not caught and still end the schedule. The callable's result is dropped.
    Runnable run = () -> {
      try {
        callable.call();
      } catch (Exception e) {
        logger.error("Scheduled task failed; it runs again at its next period", e);
      }
    };
    return new FutureAdapter<>(scheduler.scheduleAtFixedRate(run, initialDelayMs, periodMs, TimeUnit.MILLISECONDS));
  }

  private static final class FutureAdapter<T> implements Task<T> {
    private final Future<?> future;

    FutureAdapter(Future<?> future) {
      this.future = future;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
      return future.isCancelled();
    }

    @Override
    public boolean isDone() {
      return future.isDone();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() throws InterruptedException, ExecutionException {
      // For a periodic task the wrapped future never completes normally, so get() blocks until the
      // task is cancelled and then throws CancellationException instead of returning a value.
      return (T) future.get();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      return (T) future.get(timeout, unit);
    }
  }
}
