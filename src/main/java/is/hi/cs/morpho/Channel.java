/*
 * Implements a one-slot rendezvous channel shared by threads and by tasks that run on machines. A
 * single value slot is guarded by a reentrant lock. Blocking callers wait on two conditions, while
 * tasks register continuation waiters that matchReadersAndWriters pairs with the slot and resumes
 * through their machine. Closing stores EOF in the slot for good. The outermost unlock reports
 * state changes to an optional read subscriber and write subscriber after the lock is released.
 */
package is.hi.cs.morpho;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class Channel {
  /**
   * These queues hold waiters that found no partner. An entry is queued only at the tail of
   * matchReadersAndWriters and polled only inside it.
   */
  protected final SimpleQueue<ReadWaiter> readers;
  /**
   * Created on the first addChecker call. Every queued checker is resumed with null once the slot
   * holds a value that no reader takes.
   */
  protected SimpleQueue<ReadWaiter> checkers = null;
  protected final SimpleQueue<WriteWaiter> writers;

  protected final ReentrantLock lock = new ReentrantLock();
  protected final Condition readable = lock.newCondition();
  protected final Condition writable = lock.newCondition();

  /**
   * Holds the slot content while hasValue is true. Once EOF is stored here it stays, because no
   * path clears the slot while it holds EOF.
   */
  protected Object value;
  protected boolean hasValue = false;
  protected boolean hasChanged = false;

  protected ChannelSubscriber readSubscriber = null;
  protected ChannelSubscriber writeSubscriber = null;

  private static final class ClassEOF {	}
  public static final Object EOF = new Object(); // Channel is closed

  public static final Object FAIL = new Object();  // Operation failed

  protected static class Waiter {
    public final FiberState f;
    public final Task t;
    public final Machine m;
    public Waiter (Machine machine, Task task, FiberState fiberState) {
      this.m = machine;
      this.t = task;
      this.f = fiberState;
    }
  }

  protected static class ReadWaiter {
    public final Continuation c;
    public final Task t;
    public final Machine m;
    public ReadWaiter (Machine machine, Task task, Continuation continuation) {
      this.m = machine;
      this.t = task;
      this.c = continuation;
    }
  }

  protected static class WriteWaiter {
    public final Task t;
    public final Machine m;
    public final Continuation c;
    public final Object v;
    public WriteWaiter (Machine machine, Task task,
			Continuation continuation, Object value) {
      this.m = machine;
      this.t = task;
      this.c = continuation;
      this.v = value;
    }
  }

  public Channel() {
    this.readers = new SimpleQueue<ReadWaiter> ();
    this.writers = new SimpleQueue<WriteWaiter> ();
    this.value = null;
  }

  /**
   * Setting hasChanged makes the closing unlock report the current state at once, so a new
   * subscriber hears about a value that is already waiting.
   */
  public void setReadSubscriber(ChannelSubscriber readSubscriber)
    throws InterruptedException {
    lock();
    try {
      this.readSubscriber = readSubscriber;
      this.hasChanged = true;
    } finally {
      unlock();
    }
  }

  public void setWriteSubscriber(ChannelSubscriber writeSubscriber)
    throws InterruptedException {
    lock();
    try {
      this.writeSubscriber = writeSubscriber;
      this.hasChanged = true;
    } finally {
      unlock();
    }
  }

  /**
   * Goes through write, so it blocks until the slot is empty and then leaves EOF in it. After
   * that, canWrite and canRead both return false.
   */
  public final void close() throws InterruptedException {
    write(EOF);
  }

  public final boolean isClosed() throws InterruptedException {
    lock();
    try {
      return hasValue && value == EOF;
    } finally {
      unlock();
    }
  }

  public final boolean canWrite() throws InterruptedException {
    lock();
    try {
      return !hasValue;
    } finally {
      unlock();
    }
  }

  public final boolean canRead() throws InterruptedException {
    lock();
    try {
      return hasValue && value != EOF;
    } finally {
      unlock();
    }
  }

  public final void addReader(Task task, Continuation continuation)
    throws InterruptedException {
    ReadWaiter waiter = new ReadWaiter(task.getMachine(), task, continuation);
    lock();
    try {
      matchReadersAndWriters(waiter, null);
    } finally {
      unlock();
    }
  }

  public void addChecker(Task task, Continuation continuation)
    throws InterruptedException {
    lock();
    try {
      if (checkers == null) {
	checkers = new SimpleQueue<ReadWaiter>(false);
      }
      checkers.put(new ReadWaiter(task.getMachine(), task, continuation));
      matchReadersAndWriters(null, null);
    } finally {
      unlock();
    }
  }

  public final void addWriter(Task task, Continuation continuation, Object o)
    throws InterruptedException {
    WriteWaiter waiter =
      new WriteWaiter(task.getMachine(), task, continuation, o);
    lock();
    try {
      matchReadersAndWriters(null, waiter);
    } finally {
      unlock();
    }
  }

  /**
   * Runs with the lock held and loops until no move is possible: a full slot goes to the next
   * reader, and an empty slot takes the next writer's value. Example: the slot is empty, reader R
   * is queued, and addWriter passes W with 5. W's 5 is stored and W is resumed, then R is resumed
   * with 5 and the slot empties. No writer remains, so writable is signalled and the loop stops.
   */
  private void matchReadersAndWriters(ReadWaiter readWaiter,
				      WriteWaiter writeWaiter)
    throws InterruptedException {
    for (;;) {
      if (hasValue) {
	// Writes after close are dropped, and the writer resumes as if its value were stored.
	if (value == EOF) {
	  if (writeWaiter == null) {
	    writeWaiter = writers.poll();
	  }
	  if (writeWaiter != null) {
	    writeWaiter.t.makeReady(writeWaiter.c, writeWaiter.v);
	    writeWaiter.m.makeReady(writeWaiter.t);
	    writeWaiter = null;
	    continue;
	  }
	}
	if (readWaiter == null) {
	  readWaiter = readers.poll();
	}
	// No reader can take the value, so the checkers are woken and one thread blocked in read() is
	// signalled instead.
	if (readWaiter == null) {
	  if (checkers != null) {
	    for (;;) {
	      ReadWaiter checker = checkers.poll();
	      if (checker == null) {
		break;
	      }
	       checker.t.makeReady(checker.c, null);
	       checker.m.makeReady(checker.t);
	    }
	  }
	  readable.signal();
	  break;
	}
	readWaiter.t.makeReady(readWaiter.c, value);
	readWaiter.m.makeReady(readWaiter.t);
	readWaiter = null;
	// EOF stays in the slot, so every queued and later reader gets it too.
	if (value == EOF)
	  continue;
	hasValue = false;
	hasChanged = true;
	value = null;
      } else {
	if (writeWaiter == null) {
	  writeWaiter = writers.poll();
	}
	if (writeWaiter == null) {
	  writable.signal();
	  break;
	}
	value = writeWaiter.v;
	hasValue = true;
	hasChanged = true;
	writeWaiter.t.makeReady(writeWaiter.c, value);
	writeWaiter.m.makeReady(writeWaiter.t);
	writeWaiter = null;
      }
    }
    // A passed-in waiter that was not matched is queued here, so each waiter is either resumed or
    // queued exactly once.
    if (readWaiter != null)
      readers.put(readWaiter);
    if (writeWaiter != null)
      writers.put(writeWaiter);
  }

  private void lock() {
    lock.lock();
  }

  /**
   * Only the outermost unlock of a nested hold reports changes; inner ones release one hold count
   * and return. A closed channel notifies and forgets both subscribers with closed set to true.
   * Otherwise a change notifies the read subscriber when the slot is full and the write subscriber
   * when it is empty.
   */
  private void unlock () throws InterruptedException {
    boolean closed;
    ChannelSubscriber toNotifyRead = null;
    ChannelSubscriber toNotifyWrite = null;
    try {
      if (lock.getHoldCount() != 1)
	return;
      closed = (value == EOF);
      if (closed) {
	toNotifyRead = readSubscriber;
	toNotifyWrite = writeSubscriber;
	readSubscriber = null;
	writeSubscriber = null;
      } else if (hasChanged) {
	hasChanged = false;
	if (hasValue)
	  toNotifyRead = readSubscriber;
	else
	  toNotifyWrite = writeSubscriber;
      }
    } finally {
      lock.unlock();
    }
    // Subscribers are called only after the lock is fully released, so this channel's lock is not
    // held while they take their own.
    if (toNotifyRead != null) {
      toNotifyRead.notifyReadable(this, closed);
    }
    if (toNotifyWrite != null) {
      toNotifyWrite.notifyWritable(this, closed);
    }
  }

  /**
   * Never blocks. False means the slot is full. True means the value was stored, or that the
   * channel is closed and the value was dropped.
   */
  public boolean tryToWrite(Object o) throws InterruptedException {
    lock();
    try {
      if (value == EOF) {
	return true;
      }
      if (hasValue) {
	return false;
      }
      value = o;
      hasValue = true;
      hasChanged = true;
      readable.signal();
      matchReadersAndWriters(null, null);
      return true;
    } finally {
      unlock();
    }
  }

  /**
   * Never blocks. Returns EOF on a closed channel without consuming it and FAIL on an empty slot.
   * Otherwise it takes the value and lets a queued writer refill the slot.
   */
  public Object tryToRead() throws InterruptedException {
    lock();
    try {
      if (value == EOF) {
	return EOF;
      }
      if (!hasValue) {
	return FAIL;
      }
      Object returnValue = value;
      value = null;
      hasValue = false;
      hasChanged = true;
      writable.signal();
      matchReadersAndWriters(null, null);
      return returnValue;
    } finally {
      unlock();
    }
  }

  /**
   * Returns Boolean true when closed, null when a value is waiting and FAIL when the slot is
   * empty, leaving the slot unchanged.
   */
  public Object tryToCheckClosed() throws InterruptedException {
    lock();
    try {
      if (value == EOF) {
	return true;
      }
      if (hasValue) {
	return null;
      }
      return FAIL;
    } finally {
      unlock();
    }
  }

  /**
   * Blocking write for threads. tryToWrite nests the lock, and await releases every hold count
   * while waiting, so other callers can proceed.
   */
  public void write(Object o)
    throws InterruptedException {
    lock();
    try {
      while (!tryToWrite(o)) {
	writable.await();
      }
      matchReadersAndWriters(null, null);
    } finally {
      unlock();
    }
  }

  public Object read()
    throws InterruptedException {
    lock();
    try {
      for (;;) {
	Object o = tryToRead();
	if (o != FAIL) {
	  matchReadersAndWriters(null, null);
	  return o;
	}
	readable.await();
      }
    } finally {
      unlock();
    }
  }

  public static boolean isEOF (Object o) {
    return o == EOF;
  }
}
