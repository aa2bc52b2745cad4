package com.gallato.asio.lib.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BiConsumer;

/**
 * Test helper: a connected pair of sockets on a loopback port.
 */
public class Loopback
{
  public static int freePort() throws IOException
  {
    // Port 0 lets the system pick a free port, which is closed again on return.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      return socket.getLocalPort();
    }
  }

  /**
   * Accepts one connection and makes it; once both ends are ready, calls back on the service
   * thread with (accepted, connecting).
   */
  public static void connect(IOService service, BiConsumer<TCPSocket, TCPSocket> connected) throws IOException
  {
    int port = freePort();
    Acceptor acceptor = new Acceptor(service, port);
    TCPSocket client = new TCPSocket(service);
    TCPSocket[] accepted = new TCPSocket[1];
    // One-element arrays, since lambdas capture only effectively final locals.
    int[] ends = { 0 };
    Runnable ready = () -> {
      // The second end to become ready, whichever it is, fires the callback.
      if (++ends[0] == 2)
        connected.accept(accepted[0], client);
    };
    acceptor.accept((socket, error) -> {
      // Only one connection is wanted, so accepting stops after the first.
      acceptor.cancel();
      accepted[0] = socket;
      ready.run();
    });
    // The connect error is not checked; ready counts this end either way.
    client.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), error -> ready.run());
  }
}
