package is.hi.cs.morpho;

/**
 * A link of a stack or environment chain: val is this link's value, next the link below it.
 */
public final class StackLink {
  public final Object val;
  /**
   * next is null at the bottom of the chain. Links never change once made.
   */
  public final StackLink next;

  public StackLink (Object val, StackLink next) {
    this.val = val;
    this.next = next;
  }
}
