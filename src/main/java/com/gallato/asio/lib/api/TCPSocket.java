package com.gallato.asio.lib.api;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A TCP connection of an IOService. Each operation completes by calling its handler on the service
 * thread, never inside the call that started it. Writes are queued and sent in order.
 */
public class TCPSocket extends IOService.Channel
{
  public TCPSocket(IOService service)
  {
    this(service, 0);
  }

  /**
   * @param priority
   *          - sockets with a higher priority are served first when several are ready at once
   */
  public TCPSocket(IOService service, int priority)
  {
    this.service = service;
    this.priority = priority;
  }

  public IOService getIOService()
  {
    return service;
  }

  public void setDefaultPriority(int priority)
  {
    this.priority = priority;
  }

  public void connect(SocketAddress address, IHandleConnect handler)
  {
    // The service lock guards all socket state shared with ready() on the service thread, and the
    // operation count.
    synchronized (service)
    {
      try
      {
        channel = SocketChannel.open();
        channel.configureBlocking(false);
        // A new channel needs a new registration, which update() makes.
        key = null;
        connectHandler = handler;
        // Counted before connecting, so both connected() and the failure path can take the count
        // back.
        service.operations++;
        // A connect can finish at once. It is still reported through the service queue.
        if (channel.connect(address))
          connected();
        else
          update();
      }
      catch (IOException e)
      {
        // Takes back the count made above. The handler then gets CONNECT_ERROR through the queue.
        connectHandler = null;
        service.operations--;
        service.addCustomCallback(() -> handler.handle_connect(IOMessageCode.CONNECT_ERROR));
      }
    }
  }

  /**
   * Reads what has arrived, at least one byte, into the free space of the buffer (from its
   * position to its limit). A new read replaces one still pending.
   */
  public void read_some(ByteBuffer buffer, IHandleRead handler)
  {
    synchronized (service)
    {
      // A pending read counts once. A replacing read swaps the buffer and handler without another
      // count.
      if (readHandler == null)
        service.operations++;
      readBuffer = buffer;
      readHandler = handler;
      update();
    }
  }

  /**
   * Writes all that remains in the buffer.
   */
  public void write(ByteBuffer buffer, IHandleWrite handler)
  {
    synchronized (service)
    {
      // Each write counts separately. N queued writes complete N times, in the order they were
      // queued.
      service.operations++;
      writeBuffers.add(buffer);
      writeHandlers.add(handler);
      update();
    }
  }

  /**
   * Closes the connection; pending operations, and those started later, complete with
   * OPERATION_CANCELLED.
   */
  public void cancel()
  {
    synchronized (service)
    {
      // Only the first cancel closes the channel and ends the pending operations.
      if (cancelled)
        return;
      cancelled = true;
      if (channel != null)
      {
        try
        {
          channel.close();
        }
        catch (IOException e)
        {
          // closed anyway
        }
      }
      fail(IOMessageCode.OPERATION_CANCELLED, IOMessageCode.OPERATION_CANCELLED);
    }
  }

  public boolean cancelled()
  {
    return cancelled;
  }

  //----------------------------------- PACKAGE -------------------------------------------
  // an accepted connection
  TCPSocket(IOService service, int priority, SocketChannel channel)
  {
    this(service, priority);
    // An accepted channel is already connected. The first update() registers it.
    this.channel = channel;
  }

  @Override
  int priority()
  {
    return priority;
  }

  @Override
  void ready()
  {
    synchronized (service)
    {
      // Readiness that arrives after cancel is ignored; cancel has already ended every operation.
      if (cancelled)
        return;
      try
      {
        // Connect, read and write are each checked against the same ready set of this round.
        if (connectHandler != null && key.isConnectable())
        {
          channel.finishConnect();
          connected();
        }
      }
      catch (IOException e)
      {
        // A failed connect also ends the pending read and all queued writes, with CONNECT_ERROR.
        fail(IOMessageCode.CONNECT_ERROR, IOMessageCode.CONNECT_ERROR);
        return;
      }
      try
      {
        if (readHandler != null && key.isReadable())
        {
          // -1 means end of stream. A buffer with no free space reads 0, which still completes OK.
          int count = channel.read(readBuffer);
          if (count < 0)
          {
            // End of stream ends the read, and a pending connect, with READ_EOF; queued writes
            // stay pending.
            fail(IOMessageCode.READ_EOF, null);
          }
          else
          {
            service.readCount += count;
            complete(readHandler, IOMessageCode.OK);
            // Cleared after complete(), which takes the handler as its argument.
            readHandler = null;
          }
        }
      }
      catch (IOException e)
      {
        fail(IOMessageCode.READ_ERROR, null);
      }
      try
      {
        // Writes queued buffers while the socket accepts data. A partial write leaves its buffer
        // at the head until the next ready round.
        while (!writeBuffers.isEmpty() && key.isWritable())
        {
          ByteBuffer buffer = writeBuffers.peek();
          // For example, a 10 000-byte buffer of which 6 000 bytes go out adds 6 000 to writeCount
          // and keeps 4 000 bytes queued.
          service.writeCount += channel.write(buffer);
          if (buffer.hasRemaining())
            break;
          writeBuffers.remove();
          complete(writeHandlers.remove(), IOMessageCode.OK);
        }
      }
      catch (IOException e)
      {
        // A write error ends only the writes; a pending connect or read stays.
        fail(null, IOMessageCode.WRITE_ERROR);
      }
      // Recomputes the interest, dropping OP_CONNECT, OP_READ or OP_WRITE once nothing needs it.
      update();
    }
  }

  //----------------------------------- PRIVATE -------------------------------------------
  private final IOService service;
  private int priority;
  private SocketChannel channel = null;
  private SelectionKey key = null;
  private boolean cancelled = false;
  // the pending operations; guarded by the service
  private IHandleConnect connectHandler = null;
  private ByteBuffer readBuffer = null;
  private IHandleRead readHandler = null;
  private final Queue<ByteBuffer> writeBuffers = new LinkedList<ByteBuffer>();
  private final Queue<IHandleWrite> writeHandlers = new LinkedList<IHandleWrite>();

  private void connected()
  {
    IHandleConnect handler = connectHandler;
    connectHandler = null;
    service.operations--;
    service.addCustomCallback(() -> handler.handle_connect(IOMessageCode.OK));
  }

  /**
   * Only takes back the count; the caller clears the pending handler.
   */
  private void complete(IHandleRead handler, IOMessageCode error)
  {
    service.operations--;
    service.addCustomCallback(() -> handler.handle_read(error));
  }

  private void complete(IHandleWrite handler, IOMessageCode error)
  {
    service.operations--;
    service.addCustomCallback(() -> handler.handle_write(error));
  }

  // Ends the pending connect and read with the first code and the pending writes with the second;
  // a null code leaves those operations pending.
  private void fail(IOMessageCode readError, IOMessageCode writeError)
  {
    if (connectHandler != null && readError != null)
    {
      IHandleConnect handler = connectHandler;
      connectHandler = null;
      service.operations--;
      service.addCustomCallback(() -> handler.handle_connect(readError));
    }
    if (readHandler != null && readError != null)
    {
      complete(readHandler, readError);
      readHandler = null;
    }
    // The buffer and handler queues always have the same length and are removed in pairs.
    while (!writeHandlers.isEmpty() && writeError != null)
    {
      writeBuffers.remove();
      complete(writeHandlers.remove(), writeError);
    }
  }

  // Registers the interest of the pending operations with the selector.
  private void update()
  {
    // An operation started after cancel is ended here with OPERATION_CANCELLED, through the queue.
    if (cancelled)
    {
      fail(IOMessageCode.OPERATION_CANCELLED, IOMessageCode.OPERATION_CANCELLED);
      return;
    }
    // ops may be 0. The key then stays registered with no interest.
    int ops = (connectHandler != null ? SelectionKey.OP_CONNECT : 0)
        | (readHandler != null ? SelectionKey.OP_READ : 0)
        | (!writeBuffers.isEmpty() ? SelectionKey.OP_WRITE : 0);
    try
    {
      // The first registration. The channel has to be non-blocking by now.
      if (key == null)
        key = channel.register(service.selector, ops, this);
      else
        key.interestOps(ops);
    }
    catch (IOException e)
    {
      // Registering a closed channel throws, and every pending operation ends with IO_ERROR.
      fail(IOMessageCode.IO_ERROR, IOMessageCode.IO_ERROR);
      return;
    }
    // Interest changes matter only to the next select, so a blocking select is woken.
    service.selector.wakeup();
  }
}
