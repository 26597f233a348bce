/*
 * Tests how a Closure keeps its environment as a display array and how a Machine resumes a task at
 * its continuation's pc.
 */
package is.hi.cs.morpho;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ClosureTest {
  @Test
  public void closureKeepsDisplayOnlyForLargeEnvironments () throws Exception {
    StackLink env = new StackLink (3, new StackLink (2, new StackLink (1, null)));
    Operation [] none = {};
    Closure closure = new Closure (7, env, 3, 2, none);
    // The display lists the nearest nenv links with the farthest first; with nenv 2 it is null for
    // narg 2 but kept for narg 3.
    assertArrayEquals (new StackLink [] {env.next.next, env.next, env}, closure.display);
    assertTrue (closure.code instanceof InterpretedFunction);
    assertEquals ("[Closure, pc=7, nenv=3, narg=2]", closure.toString ());
    Closure small = new Closure (0, env, 2, 2, closure.code);
    assertNull (small.display);
    Closure large = new Closure (0, env, 2, 3, closure.code);
    assertArrayEquals (new StackLink [] {env.next, env}, large.display);
  }

  @Test
  public void taskResumesAtContinuationPcWithValue () throws Exception {
    Machine machine = new Machine ();
    Task task = new Task (machine);
    List<Object> got = new ArrayList<Object> ();
    Operation [] operations = {
      (t, k, v) -> got.add ("pc 0"),
      (t, k, v) -> got.add (v + " over " + k.stack.val)
    };
    Closure closure = new Closure (1, 0, operations);
    task.makeReady (new Continuation (closure.code, closure.pc, new StackLink ("s", null),
				      1, null, null), "v");
    // Task.makeReady only records continuation and value; machine.makeReady queues the task, and
    // run executes operation 1, so pc 0 never runs.
    machine.makeReady (task);
    machine.run ();
    assertEquals (Arrays.asList ("v over s"), got);
  }
}
