/*
 * An immutable snapshot of where a suspended fiber resumes: its code and pc, its stack and stack
 * size, an optional display, and the ret and ex continuations. Channel and ChannelSubscriber pass
 * it to tasks through makeReady.
 */
package is.hi.cs.morpho;

public final class Continuation implements FiberState {
  public final Function code;
  public final int pc;
  public final StackLink stack;
  public final int stacksize;
  public final StackLink [] display;
  public final Continuation ret;
  public final Continuation ex;
  
  public Continuation (Function code,
		       int pc,
		       StackLink stack,
		       int stacksize,
		       Continuation ret, Continuation ex) {
    this.code = code;
    this.pc = pc;
    this.stack = stack;
    this.stacksize = stacksize;
    this.display = null;
    this.ret = ret;
    this.ex = ex;
  }

  public Continuation (Function code,
		       int pc,
		       StackLink stack,
		       int stacksize,
		       StackLink [] display,
		       Continuation ret,
		       Continuation ex) {
    this.code = code;
    this.pc = pc;
    this.stack = stack;
    this.stacksize = stacksize;
    this.display = display;
    this.ret = ret;
    this.ex = ex;
  }
}
