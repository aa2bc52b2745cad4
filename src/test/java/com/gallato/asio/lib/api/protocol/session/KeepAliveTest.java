/*
 * Tests the keep-alive wrappers on a loopback socket pair driven by one IOService: a
 * WriterKeepAlive on the server end feeds a RecordReaderKeepAlive on the client end. Each handler
 * appends a string to a list, and once service.run() returns the list is compared with the
 * expected order. Every handler path ends by cancelling the reader and writer or a socket, and the
 * class timeout fails a test whose run does not end.
 */
package com.gallato.asio.lib.api.protocol.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.Loopback;
import com.gallato.asio.lib.api.protocol.Shutdown;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError.KeepAliveError;
import com.gallato.asio.lib.api.record.RecordReader;
import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecordFactory;
import com.gallato.data.lib.api.RecordWriter;
import com.gallato.data.lib.api.protocol.PingRequest;
import com.gallato.data.lib.api.protocol.SignIn;
import com.gallato.data.lib.api.protocol.UTCTime;
import com.gallato.util.lib.api.Duration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * SEPARATE_THREAD runs each test body on its own thread, so a run() that never returns is cut off
 * after 10 seconds instead of hanging the build.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class KeepAliveTest
{
  // knows UTCTime and Shutdown; any other id gives null
  private static final IRecordFactory factory = (info, buffer) -> info.getId() == GallaToProtocol.Major.UTCTime ? new UTCTime(buffer)
      : info.getId() == GallaToProtocol.Major.Shutdown ? Shutdown.create(info, buffer) : null;

  @Test
  void recordsWrittenWithWriterKeepAliveArriveThroughRecordReaderKeepAlive() throws IOException
  {
    IOService service = new IOService();
    List<String> events = new ArrayList<String>();
    Loopback.connect(service, (server, client) -> {
      // The sign-in goes straight to the socket before the keep-alive writer exists, so it is the
      // first frame and readOneRecord can take it alone with signInFactory.
      server.write(RecordWriter.allocate_and_encode(new SignIn("group", "server", 7, new Duration(10, Duration.Unit.SECONDS))), error -> {});
      // Writer errors are recorded with their type, and the expected list has none; the 20 given
      // here is below the reader's 60.
      WriterKeepAlive writer = new WriterKeepAlive(server, (error, type) -> events.add("writer " + type), 20);
      writer.write(RecordWriter.allocate_and_encode(new UTCTime(123)), error -> {});
      // The factory has no case for PingRequest, so the reader passes null to the record handler,
      // which becomes the "null" entry in the expected list.
      writer.write(RecordWriter.allocate_and_encode(new PingRequest(5)), error -> {});
      // idle for longer than the reader's timeout: only the writer's empty records keep the link up
      Asio.waitFromNowOnce(service, new Duration(150, Duration.Unit.MILLISECONDS),
          timeout -> writer.write(RecordWriter.allocate_and_encode(new Shutdown(3, "bye")), error -> events.add("wrote " + error.name())));
      // the sign-in is read alone, then the keep-alive reader takes over the socket
      RecordReader.readOneRecord(client, SignIn.signInFactory, (signIn, error) -> {
        events.add(((SignIn) signIn).get_identifier());
        // A one-element array lets close and the handlers refer to the reader, which is assigned
        // only after its constructor returns.
        RecordReaderKeepAlive[] reader = new RecordReaderKeepAlive[1];
        Runnable close = () -> {
          reader[0].cancel();
          writer.cancel();
        };
        reader[0] = new RecordReaderKeepAlive(client, factory, record -> {
          events.add(String.valueOf(record));
          if (record instanceof Shutdown)
            close.run();
        }, (readError, type) -> {
          // A read timeout or read error also closes both ends, but it adds a "reader" entry that
          // the assertion does not allow.
          events.add("reader " + type);
          close.run();
        }, 60);
      });
    });
    service.run();
    // The Shutdown's write completion, "wrote OK", must be heard before the Shutdown record itself
    // is read.
    assertEquals(List.of("server", "UTCTime 123", "null", "wrote OK", "Shutdown (severity 3) bye"), events);
  }

  @Test
  void aSilentPeerGivesTheReadTimeoutAndAClosedOneTheReadError() throws IOException
  {
    IOService service = new IOService();
    List<String> events = new ArrayList<String>();
    Loopback.connect(service, (server, client) -> {
      RecordReaderKeepAlive[] reader = new RecordReaderKeepAlive[1];
      reader[0] = new RecordReaderKeepAlive(client, factory, record -> events.add("record " + record), (error, type) -> {
        events.add(type + " " + error.name());
        // On the timeout the server socket is closed, so the next read ends with READ_EOF; that
        // error cancels the reader itself, and the expected list allows no third event.
        if (type == KeepAliveError.ReadTimeout)
          server.cancel();
        else
          reader[0].cancel();
      }, 50);
    });
    service.run();
    assertEquals(List.of("ReadTimeout OK", "ReadError READ_EOF"), events);
  }
}
