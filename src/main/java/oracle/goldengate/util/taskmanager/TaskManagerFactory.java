package oracle.goldengate.util.taskmanager;

/**
 * Holds the one {@link TaskManager} of the process.
 */
public final class TaskManagerFactory {
  /**
   * It is created once, when the class is initialized, and shared by all callers.
   */
  private static final TaskManager taskManager = new ExecutorTaskManager();

  private TaskManagerFactory() {
  }

  public static TaskManager getTaskManager() {
    return taskManager;
  }
}
