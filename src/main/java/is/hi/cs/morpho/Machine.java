package is.hi.cs.morpho;

/**
 * Runs ready tasks. Any thread may make a task ready; run resumes them in order on the calling
 * thread.
 */
public class Machine {
  private final SimpleQueue<Task> ready = new SimpleQueue<Task> ();

  public void makeReady (Task task) {
    ready.put (task);
  }

  /**
   * Resumes each ready task at its continuation's code with its value, and returns when none is
   * ready.
   */
  public void run () throws InterruptedException {
    for (;;) {
      Task task = ready.poll ();
      // poll also returns null for a null element, so queuing a null task would end run early.
      if (task == null)
	return;
      Continuation continuation = task.continuation;
      // A resumed task may make tasks ready again. run returns only once the queue is empty.
      continuation.code.run (task, continuation, task.value);
    }
  }
}
