package is.hi.cs.morpho;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Simple FIFO queue implementation. poll returns null when the queue is empty, so a null element
 * cannot be told apart from an empty queue. A queue made with guarded false leaves every use to its
 * owner's own lock.
 */
public class SimpleQueue<E>
{
  /**
   * A node of the singly linked list used by SimpleQueue.
   */
  static class QueueEntry<E>
  {
    final E element;
    QueueEntry<E> next;
    public QueueEntry(E element, QueueEntry<E> next) {
      this.element = element;
      this.next = next;
    }
  }

  private QueueEntry<E> first;
  private QueueEntry<E> last = null;
  private final ReentrantLock lock;	// null when the owner's lock guards every use

  public SimpleQueue() {
    this(true);
  }
  public SimpleQueue(boolean guarded) {
    last = first = null;
    lock = guarded ? new ReentrantLock() : null;
  }
  public E poll() {
    // first and last are changed together under the lock, so no thread sees one end updated
    // without the other.
    lock();
    try {
      QueueEntry<E> e;
      if (first == null)
	return null;
      e = first;
      first = first.next;
      // last is cleared with first so that put can detect an empty queue from last alone.
      if (first == null)
	last = null;
      return e.element;
    } finally {
      unlock();
    }
  }
  public void put(E e) {
    lock();
    try {
      QueueEntry<E> entry = new QueueEntry<E>(e, null);
      // last is null exactly when the queue is empty, so both ends start at the new entry.
      if (last == null)
	last = first = entry;
      else
      {
	last.next = entry;
	last = entry;
      }
    } finally {
      unlock();
    }
  }
  public void clear() {
    lock();
    try {
      last = first = null;
    } finally {
      unlock();
    }
  }

  private void lock() {
    if (lock != null)
      lock.lock();
  }

  private void unlock() {
    if (lock != null)
      lock.unlock();
  }
}
