/*
 * Checks StringReader against StringWriter over a loopback pair: strings written with each
 * terminator come back in order, and reads queued before the peer closes all fail with READ_EOF.
 */
package com.gallato.asio.lib.api.record;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.Loopback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class StringReaderTest
{
  @ParameterizedTest
  @EnumSource(StringWriter.Terminator.class)
  void linesWrittenWithEachTerminatorAreReadBack(StringWriter.Terminator terminator) throws IOException
  {
    // an empty line, and one longer than the reader's 512-byte buffer
    List<String> lines = List.of("first", "", "x".repeat(600), "last");
    List<String> read = new ArrayList<String>();
    IOService service = new IOService();
    Loopback.connect(service, (server, client) -> {
      StringWriter writer = new StringWriter(server);
      writer.setTerminator(terminator);
      // All strings are queued on the writer before the first read is issued.
      for (String line : lines)
        writer.write_string(line, error -> {});
      StringReader reader = new StringReader(client);
      // The handler re-issues read_string with itself until one string per line has been read,
      // then cancels the client socket to end the test.
      reader.read_string(new IHandleReadString()
      {
        @Override
        public void handle_read_string(String string, IOMessageCode error)
        {
          read.add(string);
          if (read.size() < lines.size())
            reader.read_string(this);
          else
            client.cancel();
        }
      });
    });
    service.run();
    assertEquals(lines, read);
  }

  @Test
  void aReadQueuedByAFailedTaskFailsInItsTurn() throws IOException
  {
    List<IOMessageCode> errors = new ArrayList<IOMessageCode>();
    IOService service = new IOService();
    Loopback.connect(service, (server, client) -> {
      StringReader reader = new StringReader(client);
      reader.read_string((string, error) -> {
        errors.add(error);
        // This retry is queued from inside the first handler, after the second read, so its
        // READ_EOF is the third entry.
        reader.read_string((again, retryError) -> errors.add(retryError));
      });
      reader.read_string((string, error) -> errors.add(error));
      // Closing the server end while two reads are pending on the client makes each pending read,
      // and the retry, see end of stream.
      server.cancel();
    });
    service.run();
    assertEquals(List.of(IOMessageCode.READ_EOF, IOMessageCode.READ_EOF, IOMessageCode.READ_EOF), errors);
  }
}
