import is.hi.cs.morpho.*;

/**
 * A task reads a channel that the main thread writes and closes; then a task waits on two channels
 * through a ChannelSubscriber.
 */
public class ChannelExample {
  public static void main (String [] args) throws InterruptedException {
    Machine machine = new Machine();
    Channel channel = new Channel();
    Task reader = new Task(machine);
    // Prints what it got and, until EOF, waits for the next value at the same pc.
    Operation [] read = {
      (task, k, v) -> {
	System.out.println("task read " + (Channel.isEOF(v) ? "EOF" : v));
	if (!Channel.isEOF(v))
	  channel.addReader(task, k);
      }
    };
    // The continuation starts at pc 0 of read. Each machine.run below resumes the reader once,
    // first with a written value and finally with EOF, which stops it parking again.
    channel.addReader(reader, new Continuation(new InterpretedFunction(read),
					       0, null, 0, null, null));
    channel.write("one");
    machine.run();
    channel.write("two");
    machine.run();
    channel.close();
    machine.run();

    Channel a = new Channel();
    Channel b = new Channel();
    ChannelSubscriber subscriber = new ChannelSubscriber();
    subscriber.attach(new Object [] {a, b}, null);
    Task selector = new Task(machine);
    // Takes a ready channel's value and parks again, until every channel is closed.
    Operation [] select = {
      (task, k, v) -> {
	Channel ready = subscriber.tryToRead(task);
	if (ready == ChannelSubscriber.EOF) {
	  System.out.println("select: EOF");
	  return;
	}
	if (ready != null)
	  System.out.println("select: " + (ready == a ? "a" : "b") + " gave "
			     + ready.tryToRead());
	// Parking again after each read keeps the selector waiting for the next ready channel.
	subscriber.setReader(task, k);
      }
    };
    subscriber.setReader(selector, new Continuation(new InterpretedFunction(select),
						    0, null, 0, null, null));
    b.write(1);
    machine.run();
    a.write(2);
    machine.run();
    // EOF is reported only after both channels close. One closed channel still leaves the selector
    // parked.
    a.close();
    b.close();
    machine.run();
  }
}
