/*
 * Drives TCPSocket and Acceptor over loopback through one IOService; each test calls run until no
 * work is left, then compares the logged handler results. The tests cover a ping and pong exchange
 * that ends in end-of-file after one side cancels, and reads served by socket priority. They also
 * cover bind, connect, accept and write failures or cancels, and a second connect on a socket
 * whose first connect failed.
 */
package com.gallato.asio.lib.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gallato.util.lib.api.Duration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TCPSocketTest
{
  private static String text(ByteBuffer buffer)
  {
    // Decodes the bytes from 0 up to position, which read_some advances, using the platform
    // default charset.
    return new String(buffer.array(), 0, buffer.position());
  }

  @Test
  void acceptedAndConnectingSocketsExchangeBytesOnLoopback() throws IOException
  {
    IOService service = new IOService();
    ByteBuffer serverBuffer = ByteBuffer.allocate(16);
    ByteBuffer clientBuffer = ByteBuffer.allocate(16);
    List<String> events = new ArrayList<String>();
    Loopback.connect(service, (server, client) -> {
      client.write(ByteBuffer.wrap("ping".getBytes()), error -> events.add("client wrote " + error.name()));
      server.read_some(serverBuffer, error -> {
        events.add("server read " + text(serverBuffer));
        server.write(ByteBuffer.wrap("pong!".getBytes()), e -> {});
        client.read_some(clientBuffer, e -> {
          events.add("client read " + text(clientBuffer));
          // After the client is cancelled, the server's next read reports READ_EOF instead of
          // data.
          client.cancel();
          server.read_some(serverBuffer, eof -> events.add("server read " + eof.name()));
        });
      });
    });
    service.run();
    assertEquals(List.of("client wrote OK", "server read ping", "client read pong!", "server read READ_EOF"), events);
    assertEquals(9, service.getReadCount());
    assertEquals(9, service.getWriteCount());
  }

  @Test
  void socketsWithAHigherPriorityAreServedFirst() throws IOException
  {
    IOService service = new IOService();
    List<String> events = new ArrayList<String>();
    List<TCPSocket> servers = new ArrayList<TCPSocket>();
    // Priorities are given out of order, so the read order can only follow priority, not the order
    // of connection.
    for (int priority : new int[] { -5, 1000, 0 })
    {
      Loopback.connect(service, (server, client) -> {
        server.setDefaultPriority(priority);
        servers.add(server);
        client.write(ByteBuffer.wrap(new byte[1]), error -> {});
        // the reads start together once the bytes of all three connections have arrived
        if (servers.size() == 3)
          Asio.waitFromNowOnce(service, new Duration(50, Duration.Unit.MILLISECONDS), error -> {
            for (TCPSocket socket : servers)
              socket.read_some(ByteBuffer.allocate(1), e -> events.add("read " + socket.priority()));
          });
      });
    }
    service.run();
    // The order is 1000, 0, -5, highest priority first, although the sockets were connected with
    // -5, 1000, 0.
    assertEquals(List.of("read 1000", "read 0", "read -5"), events);
  }

  @Test
  void failuresAndCancelsAreReportedToTheHandlers() throws IOException
  {
    IOService service = new IOService();
    List<String> events = new ArrayList<String>();
    int port = Loopback.freePort();
    // Holding the port with a plain ServerSocket makes the Acceptor's bind fail. Closing it
    // afterwards leaves nothing listening, so the connect below fails.
    try (ServerSocket taken = new ServerSocket(port, 1, InetAddress.getLoopbackAddress()))
    {
      new Acceptor(service, port).accept((socket, error) -> events.add("bind " + error.name()));
      service.run();
    }
    new TCPSocket(service).connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
        error -> events.add("connect " + error.name()));
    service.run();
    Acceptor acceptor = new Acceptor(service, port);
    acceptor.accept((socket, error) -> events.add("accept " + error.name()));
    // Cancelled before run, so the handler gets OPERATION_CANCELLED rather than a connection.
    acceptor.cancel();
    service.run();
    TCPSocket socket = new TCPSocket(service);
    // A socket cancelled before any connect answers the write with OPERATION_CANCELLED.
    socket.cancel();
    socket.write(ByteBuffer.allocate(1), error -> events.add("write " + error.name()));
    service.run();
    assertEquals(List.of("bind BIND_ERROR", "connect CONNECT_ERROR", "accept OPERATION_CANCELLED", "write OPERATION_CANCELLED"), events);
  }

  @Test
  void aSocketConnectsAgainAfterAFailedConnect() throws IOException
  {
    IOService service = new IOService();
    List<String> events = new ArrayList<String>();
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Loopback.freePort());
    TCPSocket socket = new TCPSocket(service);
    socket.connect(address, error -> events.add("connect " + error.name()));
    // Nothing listens yet, so this first connect ends in CONNECT_ERROR.
    service.run();
    new Acceptor(service, address.getPort()).accept((accepted, error) -> events.add("accept " + error.name()));
    socket.connect(address, error -> events.add("connect " + error.name()));
    service.run();
    // Sorted because the accept and second connect handlers may run in either order; the sort also
    // places the earlier CONNECT_ERROR between them.
    assertEquals(List.of("accept OK", "connect CONNECT_ERROR", "connect OK"), events.stream().sorted().toList());
  }
}
