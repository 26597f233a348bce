package is.hi.cs.morpho;

/**
 * The code a task resumes.
 */
public interface Function {
  /**
   * Runs this code from continuation.pc with value handed in.
   */
  void run (Task task, Continuation continuation, Object value)
    throws InterruptedException;
}
