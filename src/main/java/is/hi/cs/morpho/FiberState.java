package is.hi.cs.morpho;

/**
 * The saved state of a suspended fiber. In this package that state is a Continuation.
 */
public interface FiberState {
}
