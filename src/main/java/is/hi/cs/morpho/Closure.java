/*
 * Captures a function together with its starting pc, argument count and the environment chain it
 * closes over. When the environment is non-empty and nenv plus narg reaches 5, a display array of
 * environment links is also built. The Operation[] constructors wrap the operations in an
 * InterpretedFunction.
 */
package is.hi.cs.morpho;

public class Closure {
  public final Function code;
  public final int pc;
  public final StackLink env;
  public final StackLink [] display;
  public final int nenv;
  public final int narg;

  public Closure (int pc, StackLink env, int nenv, int narg,
		  Function theCode) {
    this.pc = pc;
    this.env = env;
    this.nenv = nenv;
    this.narg = narg;
    this.code = theCode;
    // Example: nenv 3 with the env chain A, B, C gives the display [C, B, A], so display[nenv-1]
    // is env. With nenv 3 and narg 1 the sum is 4, so no display is built.
    if (nenv == 0 || nenv + narg < 5) {
      this.display = null;
    } else {
      StackLink [] d = new StackLink [nenv];
      StackLink e = env;
      this.display = d;
      while (--nenv >= 0) {
	d[nenv] = e;
	if (nenv > 0)
	  e = e.next;
      }
    }
  }

  public Closure (int pc, int narg,
		  Function theCode) {
    this.pc = pc;
    this.env = null;
    this.nenv = 0;
    this.narg = narg;
    this.display = null;
    this.code = theCode;
  }

  public Closure (int pc, StackLink env, int nenv, int narg,
		  Operation [] operations) {
    this.pc = pc;
    this.env = env;
    this.nenv = nenv;
    this.narg = narg;
    this.code = new InterpretedFunction (operations);
    // Builds the display by the same rule as the Function constructor.
    if (nenv == 0 || nenv + narg < 5) {
      this.display = null;
    } else {
      StackLink [] d = new StackLink [nenv];
      StackLink e = env;
      this.display = d;
      while (--nenv >= 0) {
	d[nenv] = e;
	if (nenv > 0)
	  e = e.next;
      }
    }
  }

  public Closure (int pc, int narg,
		  Operation [] operations) {
    this.pc = pc;
    this.env =  null;
    this.nenv = 0;
    this.narg = narg;
    this.display = null;
    this.code = new InterpretedFunction (operations);
  }
  
  private static String valToString (Object o) {
    if (o == null)
      return "null";
    return o.toString();
  }

  private static String stackToString (StackLink s) {
    if (s == null)
      return "[]";
    if (s.next == null)
      return "[" + valToString (s.val) + "]";
    String ss = "[" + valToString(s.val);
    int count = 1;
    s = s.next;
    while (s != null) {
      if (count > 5)
	return ss+"...]";
      ss += "," + valToString(s.val);
      s = s.next;
      count++;
    }
    return ss+"]";
  }

  @Override
  public String toString () {
    return "[Closure, pc=" + pc + ", nenv=" + nenv + ", narg=" + narg + "]";
  }
}
