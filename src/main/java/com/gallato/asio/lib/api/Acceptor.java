package com.gallato.asio.lib.api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Accepts TCP connections on a port of all interfaces, or of the address in the system property
 * gallato.bind.address if it is set. The port is bound by the first accept; a failed bind is reported
 * as BIND_ERROR and tried again by the next accept.
 */
public class Acceptor extends IOService.Channel
{
  public Acceptor(IOService service, int port)
  {
    this(service, port, 0);
  }

  /**
   * @param priority
   *          - of the acceptor and of the sockets it accepts
   */
  public Acceptor(IOService service, int port, int priority)
  {
    this.service = service;
    this.port = port;
    this.priority = priority;
  }

  public IOService getIOService()
  {
    return service;
  }

  public int getPort()
  {
    return port;
  }

  /**
   * Accepts one connection.
   */
  public void accept(IHandleAccept handler)
  {
    // The service lock guards this acceptor's state, which ready() also changes on the service
    // thread, and the service's operation count.
    synchronized (service)
    {
      if (cancelled)
      {
        // The handler is always called through the service queue, never inside accept().
        service.addCustomCallback(() -> handler.handle_accept(null, IOMessageCode.OPERATION_CANCELLED));
        return;
      }
      try
      {
        // The port is bound on the first accept only. Later accepts reuse the open channel.
        if (channel == null)
        {
          channel = ServerSocketChannel.open();
          channel.configureBlocking(false);
          String host = System.getProperty("gallato.bind.address");
          channel.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
          // The channel is registered with no interest. OP_ACCEPT is set below, once a handler is
          // stored.
          key = channel.register(service.selector, 0, this);
        }
      }
      catch (IOException e)
      {
        // Dropping the channel makes the next accept try to bind again.
        close();
        service.addCustomCallback(() -> handler.handle_accept(null, IOMessageCode.BIND_ERROR));
        return;
      }
      // A pending accept counts as one operation. A new accept replaces its handler without adding
      // another count.
      if (this.handler == null)
        service.operations++;
      this.handler = handler;
      key.interestOps(SelectionKey.OP_ACCEPT);
      // Wakes a select that is already blocking, so it sees the new OP_ACCEPT interest.
      service.selector.wakeup();
    }
  }

  /**
   * Closes the port; a pending accept completes with OPERATION_CANCELLED.
   */
  public void cancel()
  {
    synchronized (service)
    {
      cancelled = true;
      close();
      complete(null, IOMessageCode.OPERATION_CANCELLED);
    }
  }

  public boolean isCancelled()
  {
    return cancelled;
  }

  //----------------------------------- PACKAGE -------------------------------------------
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
      // A readiness left over after a completion or a cancel is ignored.
      if (handler == null || cancelled)
        return;
      try
      {
        SocketChannel socket = channel.accept();
        // A non-blocking accept gives null when no connection is waiting; the interest stays set.
        if (socket == null)
          return;
        socket.configureBlocking(false);
        // Accepting stops until the next accept(); new connections wait in the backlog until then.
        key.interestOps(0);
        complete(new TCPSocket(service, priority, socket), IOMessageCode.OK);
      }
      catch (IOException e)
      {
        key.interestOps(0);
        complete(null, IOMessageCode.ACCEPT_ERROR);
      }
    }
  }

  //----------------------------------- PRIVATE -------------------------------------------
  private final IOService service;
  private final int port;
  private final int priority;
  private ServerSocketChannel channel = null;
  private SelectionKey key = null;
  private boolean cancelled = false;
  // the pending accept; guarded by the service
  private IHandleAccept handler = null;

  private void complete(TCPSocket socket, IOMessageCode error)
  {
    // Only a pending accept is completed, so a cancel with nothing pending queues no callback.
    if (handler != null)
    {
      IHandleAccept done = handler;
      handler = null;
      service.operations--;
      service.addCustomCallback(() -> done.handle_accept(socket, error));
    }
  }

  private void close()
  {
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
      channel = null;
    }
  }
}
