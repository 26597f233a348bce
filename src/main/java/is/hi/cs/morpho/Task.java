package is.hi.cs.morpho;

/**
 * A task runs on its Machine. makeReady records where and with what value it resumes.
 */
public class Task {
  private final Machine machine;
  Continuation continuation = null;
  Object value = null;

  public Task (Machine machine) {
    this.machine = machine;
  }

  public Machine getMachine () {
    return machine;
  }

  /**
   * This only records the resume point. Machine.makeReady must still queue the task before run
   * resumes it.
   */
  public void makeReady (Continuation continuation, Object value) {
    this.continuation = continuation;
    this.value = value;
  }
}
