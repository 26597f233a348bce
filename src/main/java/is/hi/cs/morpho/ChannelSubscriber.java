/*
 * Lets one reader, either a single task or a single thread, wait on many channels at once and
 * learn which one is ready. Channels call notifyReadable and notifyWritable from their unlock.
 * Each ready channel is queued once and handed out by tryToRead, by read, or by resuming a
 * continuation parked by setReader, with writable channels served first. Closed and detached
 * channels drop out of the subscription count, and once none remain the reader gets the EOF
 * channel.
 */
package is.hi.cs.morpho;

import java.util.HashSet;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ChannelSubscriber {
  private final SimpleQueue<Channel> readableChannels =
    new SimpleQueue<Channel> (false);
  private final SimpleQueue<Channel> writableChannels =
    new SimpleQueue<Channel> (false);

  protected final ReentrantLock lock = new ReentrantLock();
  protected final Condition readable = lock.newCondition();

  private Task readerTask = null;
  private Machine readerMachine = null;
  private static class ChannelLink {
    public Channel c;
    public ChannelLink n;
    public ChannelLink (Channel channel, ChannelLink next) {
      this.c = channel;
      this.n = next;
    }
  }

  private Continuation readerContinuation = null;
  private Thread readerThread = null;

  private HashSet<Channel> readChannelSet = null;

  private HashSet<Channel> writeChannelSet = null;

  /**
   * These sets mirror the two queues, so a channel notified twice before it is handed out is
   * queued only once. An entry is removed when its channel is handed out or detached.
   */
  private HashSet<Channel> knownReadable = null;
  private HashSet<Channel> knownWritable = null;

  /**
   * Equals the size of readChannelSet plus writeChannelSet. When it reaches zero, a waiting reader
   * finishes with EOF.
   */
  private int subscriptionCount = 0;
  private int readCount = 0;

  /**
   * Returned instead of a real channel once nothing is subscribed, and compared by identity.
   */
  public static final Channel EOF = new Channel();

  public ChannelSubscriber () {
  }

  /**
   * Also drops the reader binding, so another task or thread may read afterwards. Channels that
   * still point here are ignored on their next notification because the sets are null.
   */
  public void clear () throws InterruptedException {
    lock ();
    try {
      readerTask = null;
      readerMachine = null;
      readerContinuation = null;
      readerThread = null;
      readChannelSet = null;
      writeChannelSet = null;
      knownReadable = null;
      knownWritable = null;
      subscriptionCount = 0;
      readableChannels.clear ();
      writableChannels.clear ();
    } finally {
      unlock ();
    }
  }

  /**
   * Only a channel that is not already attached raises the count. setReadSubscriber runs with this
   * lock held, so the channel's unlock calls notifyReadable reentrantly on this thread if a value
   * is already waiting, or removes the channel again if it is closed.
   */
  public void attachReadable (Channel channel) throws InterruptedException {
    lock ();
    try {
      if (readChannelSet == null) readChannelSet = new HashSet<Channel> ();
      if (readChannelSet.add (channel)) {
	channel.setReadSubscriber (this);
	subscriptionCount++;
      }
    } finally {
      unlock ();
    }
  }

  public void attachWritable (Channel channel) throws InterruptedException {
    lock ();
    try {
      if (writeChannelSet == null) writeChannelSet = new HashSet<Channel> ();
      if (writeChannelSet.add (channel)) {
	channel.setWriteSubscriber (this);
	subscriptionCount++;
      }
    } finally {
      unlock ();
    }
  }

  /**
   * Every element must be a Channel. The lock is already held here, so a parked reader can be
   * resumed only by this outer unlock.
   */
  public void attach (Object [] readChannels,
		      Object [] writeChannels) throws InterruptedException {
    lock ();
    try {
      if (readChannels != null) {
	for (int i = 0; i != readChannels.length; i++) {
	  attachReadable ((Channel)readChannels[i]);
	}
      }
      if (writeChannels != null) {
	for (int i = 0; i != writeChannels.length; i++) {
	  attachWritable ((Channel)writeChannels[i]);
	}
      }
    } finally {
      unlock ();
    }
  }

  /**
   * Needs the channel attached that way before, so that readChannelSet exists. A queued entry of a
   * detached channel is later dropped by tryToRead.
   */
  public void detachReadable (Channel channel) throws InterruptedException {
    lock ();
    try {
      if (readChannelSet.remove (channel))
	subscriptionCount--;
      if (knownReadable != null)
	knownReadable.remove (channel);
    } finally {
      unlock ();
    }
  }

  /**
   * Like detachReadable, this needs an earlier attachWritable call. A queued entry for the channel
   * is later skipped because the set no longer holds it.
   */
  public void detachWritable (Channel channel) throws InterruptedException {
    lock ();
    try {
      if (writeChannelSet.remove (channel))
	subscriptionCount--;
      if (knownWritable != null)
	knownWritable.remove (channel);
    } finally {
      unlock ();
    }
  }

  public void notifyReadable (Channel channel, boolean closed)
    throws InterruptedException {
    // A channel reports closed once and then forgets this subscriber. The count drops only for a
    // channel still subscribed, as detach and clear have already dropped the others.
    if (closed) {
      lock ();
      try {
	if (readChannelSet != null && readChannelSet.remove (channel))
	  subscriptionCount--;
	if (knownReadable != null)
	  knownReadable.remove (channel);
	readable.signal ();
      } finally {
	unlock ();
      }
    } else {
      lock ();
      try {
	// A notification from a channel that is not attached for reading, as after clear or detach, is
	// ignored.
	if (readChannelSet == null || !readChannelSet.contains (channel))
	  return;
	if (knownReadable == null)
	  knownReadable = new HashSet<Channel> ();
	if (knownReadable.add (channel)) {
	  readableChannels.put (channel);
	}
	readable.signal ();
      } finally {
	unlock ();
      }
    }
  }

  public void notifyWritable (Channel channel, boolean closed)
    throws InterruptedException {
    if (closed) {
      lock ();
      try {
	if (writeChannelSet != null && writeChannelSet.remove (channel))
	  subscriptionCount--;
	if (knownWritable != null)
	  knownWritable.remove (channel);
	// Both kinds of notification signal the same condition that read() waits on.
	readable.signal ();
      } finally {
	unlock ();
      }
    } else {
      lock ();
      try {
	if (writeChannelSet == null || !writeChannelSet.contains (channel))
	  return;
	if (knownWritable == null)
	  knownWritable = new HashSet<Channel> ();
	if (knownWritable.add (channel)) {
	  writableChannels.put (channel);
	}
	readable.signal ();
      } finally {
	unlock ();
      }
    }
  }

  private void lock () throws InterruptedException {
    lock.lock();
  }

  /**
   * Only the outermost unlock may resume a continuation parked by setReader, and only when some
   * channel is known ready or no subscriptions remain. The continuation is taken under the lock
   * and resumed after release, so it runs at most once.
   */
  private void unlock () throws InterruptedException {
    Continuation toNotify = null;
    try {
      if (readerContinuation == null) return;
      if (lock.getHoldCount() != 1)
	return;
      if (((knownReadable == null || knownReadable.isEmpty ()) &&
	   (knownWritable == null || knownWritable.isEmpty ())) &&
	  subscriptionCount != 0)
	return;
      toNotify = readerContinuation;
      readerContinuation = null;
    } finally {
      lock.unlock();
    }
    if (toNotify != null) {
      readerTask.makeReady (toNotify, null);
      readerMachine.makeReady (readerTask);
    }
  }

  /**
   * Binds the caller as the single reader task and rejects a second parked continuation or a null
   * one. The continuation runs at once if a channel is ready or nothing is subscribed; otherwise
   * it is parked for unlock.
   */
  public void setReader (Task task, Continuation continuation)
    throws InterruptedException {
    lock ();
    try {
      if (readerTask != task) {
	if (readerThread != null || readerTask != null)
	  throw new Error("Attempt to use multiple readers on ChannelSubscriber");
	readerTask = task;
	readerMachine = task.getMachine();
      }
      if (readerContinuation != null)
	throw new Error();
      if (continuation == null)
	throw new Error();
      if (((knownReadable == null || knownReadable.isEmpty ()) &&
	   (knownWritable == null || knownWritable.isEmpty ())) &&
	  subscriptionCount != 0) {
	readerContinuation = continuation;
	continuation = null;
      }
    } finally {
      unlock ();
    }
    if (continuation != null) {
      readerTask.makeReady (continuation, null);
      readerMachine.makeReady (readerTask);
    }
  }

  /**
   * Never blocks. Returns the next queued writable channel, else the next readable one, skipping
   * entries for detached channels. When both sets are null or empty it returns EOF, and otherwise
   * null.
   */
  public Channel tryToRead (Task task)
    throws InterruptedException {
    lock ();
    try {
      if (readerTask != task) {
	if (readerThread != null || readerTask != null)
	  throw new Error("Attempt to use multiple readers on ChannelSubscriber");
	readerTask = task;
	readerMachine = task.getMachine();
      }
      for (;;) {
	Channel wChannel = writableChannels.poll ();
	if (wChannel == null)
	  break;
	knownWritable.remove (wChannel);
	if (writeChannelSet.contains (wChannel))
	  return wChannel;
      }
      for (;;) {
	Channel rChannel = readableChannels.poll ();
	if (rChannel == null)
	  break;
	knownReadable.remove (rChannel);
	if (readChannelSet.contains (rChannel))
	  return rChannel;
      }
      if ((readChannelSet == null || readChannelSet.isEmpty ()) &&
	  (writeChannelSet == null || writeChannelSet.isEmpty ()))
	return EOF;
      else
	return null;
    } finally {
      unlock ();
    }
  }

  /**
   * Blocking variant for a single thread, which cannot be mixed with a reader task. It waits until
   * a channel is queued or no subscription remains.
   */
  public Channel read ()
    throws InterruptedException {
    lock ();
    try {
      if (readerThread != Thread.currentThread ()) {
	if (readerTask != null)
	  throw new Error("Attempt to use multiple readers on ChannelSubscriber");
	if (readerThread != null)
	  throw new Error("Attempt to use multiple readers on ChannelSubscriber");
	readerThread = Thread.currentThread ();
      }
      for (;;) {
	Channel wChannel = writableChannels.poll ();
	if (wChannel != null) {
	  knownWritable.remove (wChannel);
	  if (writeChannelSet.contains (wChannel))
	    return wChannel;
	  continue;
	}
	Channel rChannel = readableChannels.poll ();
	if (rChannel != null) {
	  knownReadable.remove (rChannel);
	  if (readChannelSet.contains (rChannel))
	    return rChannel;
	  continue;
	}
	// Like tryToRead, returns EOF once no subscriptions remain.
	if (subscriptionCount == 0)
	  return EOF;
	readable.await ();
      }
    } finally {
      unlock ();
    }
  }
}
