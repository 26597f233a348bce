/*
 * Tests Channel as a one-slot meeting point used by threads through blocking read and write, by
 * tasks through addReader, addWriter and addChecker, and through the non-blocking try and can
 * methods. Parked tasks resume only when their Machine runs. The helpers here are shared with
 * ChannelSubscriberTest.
 */
package is.hi.cs.morpho;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class ChannelTest {
  /**
   * Lets a thread body throw checked exceptions; start rethrows them wrapped in RuntimeException.
   */
  interface Body {
    void run () throws Exception;
  }

  /**
   * Code whose only operation records the value that the task resumes with.
   */
  static Continuation recorder (List<Object> got) {
    // The only operation logs v and does not park the task again.
    Operation [] record = { (task, k, v) -> got.add (v) };
    return new Continuation (new InterpretedFunction (record), 0, null, 0, null, null);
  }

  static Thread start (Body body) {
    Thread thread = new Thread (() -> {
	try {
	  body.run ();
	} catch (Exception e) {
	  throw new RuntimeException (e);
	}
    });
    thread.start ();
    return thread;
  }

  static void awaitWaiting (Thread thread) {
    // WAITING is taken to mean the thread is blocked in a channel call; the loop has no limit, so
    // every test using it has a timeout.
    while (thread.getState () != Thread.State.WAITING)
      Thread.yield ();
  }

  @Test(timeout = 5000)
  public void threadsPassValuesUntilClosed () throws Exception {
    Channel channel = new Channel ();
    List<Object> got = Collections.synchronizedList (new ArrayList<Object> ());
    Thread reader = start (() -> got.add (channel.read ()));
    awaitWaiting (reader);
    channel.write ("a");
    reader.join ();
    assertEquals (Arrays.asList ("a"), got);
    // b fills the only slot, so the writer of c blocks until b is read.
    channel.write ("b");
    Thread writer = start (() -> channel.write ("c"));
    awaitWaiting (writer);
    assertEquals ("b", channel.read ());
    writer.join ();
    assertEquals ("c", channel.read ());
    channel.close ();
    // A write after close returns without blocking and its value is lost; reads keep giving EOF.
    channel.write ("dropped");
    assertTrue (channel.isClosed ());
    assertTrue (Channel.isEOF (channel.read ()));
    assertTrue (Channel.isEOF (channel.read ()));
  }

  @Test
  public void nonBlockingCallsReportTheSlot () throws Exception {
    Channel channel = new Channel ();
    assertSame (Channel.FAIL, channel.tryToRead ());
    assertSame (Channel.FAIL, channel.tryToCheckClosed ());
    assertTrue (channel.canWrite ());
    assertFalse (channel.canRead ());
    assertTrue (channel.tryToWrite ("a"));
    assertFalse (channel.tryToWrite ("b"));
    // tryToCheckClosed gives FAIL when empty and open, null when a value is held, and Boolean.TRUE
    // after close.
    assertNull (channel.tryToCheckClosed ());
    assertTrue (channel.canRead ());
    assertFalse (channel.canWrite ());
    assertEquals ("a", channel.tryToRead ());
    channel.close ();
    assertEquals (Boolean.TRUE, channel.tryToCheckClosed ());
    assertFalse (channel.canRead ());
    assertTrue (channel.tryToWrite ("dropped"));
    assertSame (Channel.EOF, channel.tryToRead ());
    assertSame (Channel.EOF, channel.tryToRead ());
  }

  @Test
  public void tasksAndThreadsMeetInOrder () throws Exception {
    Machine machine = new Machine ();
    Channel channel = new Channel ();
    List<Object> first = new ArrayList<Object> ();
    List<Object> second = new ArrayList<Object> ();
    List<Object> writers = new ArrayList<Object> ();
    channel.addReader (new Task (machine), recorder (first));
    channel.addReader (new Task (machine), recorder (second));
    // Values go to parked readers in the order they were added, but no task runs before
    // machine.run.
    channel.write ("x");
    channel.write ("y");
    assertTrue (first.isEmpty ());
    machine.run ();
    assertEquals (Arrays.asList ("x"), first);
    assertEquals (Arrays.asList ("y"), second);
    // Parked writers hand p then q to the thread's reads, and each writer task resumes with the
    // value it wrote.
    channel.addWriter (new Task (machine), recorder (writers), "p");
    channel.addWriter (new Task (machine), recorder (writers), "q");
    assertEquals ("p", channel.read ());
    assertEquals ("q", channel.read ());
    machine.run ();
    assertEquals (Arrays.asList ("p", "q"), writers);
  }

  @Test
  public void checkerResumesOnceWithNullAndLeavesTheValue () throws Exception {
    Machine machine = new Machine ();
    Channel channel = new Channel ();
    List<Object> got = new ArrayList<Object> ();
    channel.addChecker (new Task (machine), recorder (got));
    machine.run ();
    assertTrue (got.isEmpty ());
    // The write resumes the checker with null and leaves v in the slot; the later write finds no
    // checker, since recorder does not add it again.
    channel.write ("v");
    machine.run ();
    assertEquals (Arrays.asList ((Object) null), got);
    assertEquals ("v", channel.tryToRead ());
    channel.write ("w");
    machine.run ();
    assertEquals (1, got.size ());
  }

  @Test
  public void taskReadersKeepGettingEOFAfterClose () throws Exception {
    Machine machine = new Machine ();
    Channel channel = new Channel ();
    List<Object> got = new ArrayList<Object> ();
    channel.addReader (new Task (machine), recorder (got));
    channel.close ();
    // Readers get EOF whether parked before or after close, and a writer added after close resumes
    // with its own dropped value, in queue order.
    channel.addReader (new Task (machine), recorder (got));
    channel.addWriter (new Task (machine), recorder (got), "dropped");
    machine.run ();
    assertEquals (Arrays.asList (Channel.EOF, Channel.EOF, "dropped"), got);
    assertTrue (channel.isClosed ());
  }

  @Test(timeout = 5000)
  public void taskReaderWakesBlockedThreadWriter () throws Exception {
    Machine machine = new Machine ();
    Channel channel = new Channel ();
    List<Object> got = new ArrayList<Object> ();
    channel.write ("v1");
    Thread writer = start (() -> channel.write ("v2"));
    awaitWaiting (writer);
    // The task takes v1, freeing the slot so the blocked writer stores v2 and join returns.
    channel.addReader (new Task (machine), recorder (got));
    machine.run ();
    writer.join ();
    assertEquals (Arrays.asList ("v1"), got);
    assertEquals ("v2", channel.tryToRead ());
  }
}
