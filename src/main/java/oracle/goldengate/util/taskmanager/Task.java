package oracle.goldengate.util.taskmanager;

import java.util.concurrent.Future;

/**
 * A task handed to the {@link TaskManager}: wait for it with {@link #get()}, check it with
 * {@link #isDone()}, stop it with {@link #cancel(boolean)}.
 *
 * @param <T> the result type
 */
public interface Task<T> extends Future<T> {
}
