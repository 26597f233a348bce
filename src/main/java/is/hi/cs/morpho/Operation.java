package is.hi.cs.morpho;

/**
 * One operation of interpreted code.
 */
public interface Operation {
  /**
   * value is what the task resumed with, and continuation is where it resumed.
   */
  void execute (Task task, Continuation continuation, Object value)
    throws InterruptedException;
}
