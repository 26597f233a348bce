package is.hi.cs.morpho;

/**
 * Code held as operations. Running it executes the operation at continuation.pc.
 */
public class InterpretedFunction implements Function {
  private final Operation [] operations;

  public InterpretedFunction (Operation [] operations) {
    this.operations = operations;
  }

  public void run (Task task, Continuation continuation, Object value)
    throws InterruptedException {
    // pc indexes operations directly, so a pc outside 0 to length-1 throws
    // ArrayIndexOutOfBoundsException.
    operations[continuation.pc].execute (task, continuation, value);
  }
}
