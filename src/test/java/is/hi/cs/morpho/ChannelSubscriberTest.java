/*
 * Tests a ChannelSubscriber that watches several channels for one reader: a thread blocked in
 * read, or a task parked by setReader and resumed through its Machine. A ready channel comes back
 * itself, and EOF only once every attached channel that was not detached has closed. Only one
 * continuation may be parked at a time. The helpers recorder, start and awaitWaiting come from
 * ChannelTest.
 */
package is.hi.cs.morpho;

import static is.hi.cs.morpho.ChannelTest.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class ChannelSubscriberTest {
  @Test(timeout = 5000)
  public void threadReadsReadyChannelsWritableFirst () throws Exception {
    Channel full = new Channel ();
    Channel empty = new Channel ();
    Channel idle = new Channel ();
    full.write ("v");
    ChannelSubscriber subscriber = new ChannelSubscriber ();
    // full and empty are ready at once; the first assertion expects the writable empty before the
    // readable full.
    subscriber.attach (new Object [] {full, idle}, new Object [] {empty});
    List<Object> got = Collections.synchronizedList (new ArrayList<Object> ());
    // The third read waits until idle is written; the list is synchronized because this thread
    // fills it while the main thread checks it.
    Thread reader = start (() -> {
	for (int i = 0; i != 3; i++)
	  got.add (subscriber.read ());
    });
    awaitWaiting (reader);
    assertEquals (Arrays.asList (empty, full), got);
    idle.write ("x");
    reader.join ();
    assertEquals (Arrays.asList (empty, full, idle), got);
    Channel last = new Channel ();
    ChannelSubscriber single = new ChannelSubscriber ();
    single.attachReadable (last);
    Thread eofReader = start (() -> got.add (single.read ()));
    awaitWaiting (eofReader);
    last.close ();
    eofReader.join ();
    assertSame (ChannelSubscriber.EOF, got.get (3));
  }

  @Test
  public void taskWaitsOnChannelsUntilAllClose () throws Exception {
    Machine machine = new Machine ();
    Task task = new Task (machine);
    List<Object> got = new ArrayList<Object> ();
    Channel a = new Channel ();
    Channel b = new Channel ();
    Channel w = new Channel ();
    ChannelSubscriber subscriber = new ChannelSubscriber ();
    subscriber.attach (new Object [] {a, b}, new Object [] {w});
    subscriber.detachWritable (w);
    // w is detached before it closes, so nothing is ready yet and tryToRead returns null.
    w.close ();
    assertNull (subscriber.tryToRead (task));
    // recorder does not park the task again, so each later wake-up needs a new setReader.
    subscriber.setReader (task, recorder (got));
    machine.run ();
    assertTrue (got.isEmpty ());
    b.write ("v");
    machine.run ();
    assertEquals (1, got.size ());
    assertSame (b, subscriber.tryToRead (task));
    assertEquals ("v", b.tryToRead ());
    subscriber.setReader (task, recorder (got));
    // Closing only a leaves b open, so the task stays parked until b closes too, and tryToRead
    // then reports EOF.
    a.close ();
    machine.run ();
    assertEquals (1, got.size ());
    b.close ();
    machine.run ();
    assertEquals (2, got.size ());
    assertSame (ChannelSubscriber.EOF, subscriber.tryToRead (task));
    subscriber.clear ();
    Channel c = new Channel ();
    c.write ("x");
    subscriber.attachReadable (c);
    assertSame (c, subscriber.tryToRead (new Task (machine)));
    subscriber.clear ();
    assertEquals ("x", c.tryToRead ());
    c.write ("y");
    subscriber.setReader (task, recorder (got));
    machine.run ();
    assertEquals (3, got.size ());
  }

  @Test
  public void oneReaderAndOneParkedContinuationOnly () throws Exception {
    Machine machine = new Machine ();
    Task task = new Task (machine);
    List<Object> got = new ArrayList<Object> ();
    ChannelSubscriber subscriber = new ChannelSubscriber ();
    subscriber.attachReadable (new Channel ());
    // A null continuation throws Error; so do a second setReader, a tryToRead by another task and
    // a blocking read while one continuation is parked.
    assertThrows (Error.class, () -> subscriber.setReader (task, null));
    subscriber.setReader (task, recorder (got));
    assertThrows (Error.class, () -> subscriber.setReader (task, recorder (got)));
    assertThrows (Error.class, () -> subscriber.tryToRead (new Task (machine)));
    assertThrows (Error.class, () -> subscriber.read ());
  }

  @Test
  public void detachBeforeAnyChannelIsReady () throws Exception {
    Machine machine = new Machine ();
    Task task = new Task (machine);
    List<Object> got = new ArrayList<Object> ();
    Channel kept = new Channel ();
    Channel dropped = new Channel ();
    Channel full = new Channel ();
    full.write ("x");
    ChannelSubscriber subscriber = new ChannelSubscriber ();
    subscriber.attach (new Object [] {kept, dropped}, new Object [] {full});
    // Once dropped and full are detached, writing to dropped wakes nothing and kept alone decides
    // readiness and EOF.
    subscriber.detachReadable (dropped);
    subscriber.detachWritable (full);
    subscriber.setReader (task, recorder (got));
    dropped.write ("ignored");
    machine.run ();
    assertTrue (got.isEmpty ());
    kept.write ("v");
    machine.run ();
    assertSame (kept, subscriber.tryToRead (task));
    assertEquals ("v", kept.tryToRead ());
    kept.close ();
    assertSame (ChannelSubscriber.EOF, subscriber.tryToRead (task));
  }
}
