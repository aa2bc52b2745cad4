package com.gallato.asio.lib.api.record;

import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IHandleRead;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.TCPSocket;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Reads strings from a TCPSocket. The strings should be terminated with CR or LF
 */
public class StringReader
{

  /**
   * The 512 byte buffer is not a line limit: longer lines are collected piece by piece in
   * parsed_string across several reads.
   */
  public StringReader(TCPSocket socket)
  {
    super();
    this.socket = socket;
    this.read_buffer = ByteBuffer.allocate(512);
  }

  public TCPSocket socket()
  {
    return socket;
  }

  /**
   * Queues a string read task.
   * @param callback
   *          - pass a callback to handle the read.
   */
  public void read_string(IHandleReadString callback)
  {
    // Tasks are served in FIFO order, and each one takes exactly one line.
    read_tasks.add(callback);
    // While a socket read is pending the buffer is its own; its completion serves the new task.
    if (reading)
    {
      return;
    }
    // Lines already in the buffer are parsed at once, and a socket read is issued only if a task
    // is left unfinished.
    check_tasks();
    if (!to_call.isEmpty())
    {
      // Completed reads are handed to the IO service to call back, not called here, so the handler
      // never runs inside read_string.
      socket.getIOService().addCustomCallback(customHandler);
    }
  }
  //----------------------------------- PRIVATE -------------------------------------------
  private final static byte CR = 13;
  private final static byte LF = 10;

  private final TCPSocket socket;
  private final ByteBuffer read_buffer;
  private String parsed_string = "";
  private boolean eat_newline = false;
  private boolean reading = false;
  private final Queue<IHandleReadString> read_tasks = new LinkedList<IHandleReadString>();

  // details of completed read attempts that need to be called back
  private static class Callback
  {
    Callback(IHandleReadString handler, String string)
    {
      this.handler = handler;
      this.string = string;
    }

    void call_handler()
    {
      handler.handle_read_string(string, IOMessageCode.OK);
    }

    private final IHandleReadString handler;
    private final String string;
  }
  private Queue<Callback> to_call = new LinkedList<Callback>();

  // called when parsing a new string - maybe the previous string ended with a \r and this
  // will be a \n that should be removed.
  private void check_eat_newline()
  {
    // A CR at the end of one read may have its LF arrive in the next read, so the flag is kept
    // until there is a byte to look at.
    if (eat_newline && read_buffer.hasRemaining())
    {
      read_buffer.mark();
      if (read_buffer.get() != LF)
      {
        // The byte is not an LF, so it belongs to the next line and must not be consumed.
        read_buffer.reset();
      }
      eat_newline = false;
    }
  }

  private boolean parse_string(IHandleReadString handler)
  {
    // read_buffer.array() is indexed from position, which works because the buffer comes from
    // allocate with array offset 0.
    int start = read_buffer.position();
    int length = 0;
    while (read_buffer.hasRemaining())
    {
      byte ch = read_buffer.get();
      // length counts the terminator, so length - 1 drops it. For "ab\r" with start 0, length is 3
      // and the line is "ab".
      ++length;
      if (ch == LF || ch == CR)
      {
        if (ch == CR)
        {
          eat_newline = true;
        }
        parsed_string = parsed_string.concat(new String(read_buffer.array(), start, length - 1));
        to_call.add(new Callback(handler, parsed_string));
        parsed_string = "";
        return true;
      }
    }
    // here the buffer is empty, but we haven't found the end of the line yet.
    // add what we got and continue reading
    parsed_string = parsed_string.concat(new String(read_buffer.array(), start, length));
    return false;
  }

  private final IHandleRead readSomeHandler = new IHandleRead()
  {
    @Override
    public void handle_read(IOMessageCode error)
    {
      reading = false;
      if (error.isOK())
      {
        // Fresh data may finish several queued lines at once.
        check_tasks();
        call_callbacks();
      }
      else
      {
        // On failure every pending task gets a null string with the error, and any buffered
        // partial data is dropped. The tasks are taken out first, so a handler may queue a new read.
        Queue<IHandleReadString> failed = new LinkedList<IHandleReadString>(read_tasks);
        read_tasks.clear();
        read_buffer.clear();
        parsed_string = "";
        eat_newline = false;
        for (IHandleReadString handler : failed)
        {
          handler.handle_read_string(null, error);
        }
      }
    }
  };

  private void check_tasks()
  {
    // The buffer is kept in write mode between reads, so it is flipped for parsing and compacted
    // back afterwards.
    read_buffer.flip();
    while (!read_tasks.isEmpty())
    {
      check_eat_newline();
      IHandleReadString handler = read_tasks.peek();
      if (!parse_string(handler))
      {
        // The read appends after the compacted data; its completion re-enters check_tasks through
        // readSomeHandler.
        reading = true;
        socket.read_some(read_buffer, readSomeHandler);
        break;
      }
      read_tasks.remove();
    }
    read_buffer.compact();
  }

  // call callbacks for finished read attempts
  private void call_callbacks()
  {
    // The queue is swapped before the loop, so callbacks that queue new reads fill the new list
    // and do not change the one being iterated.
    Queue<Callback> tmp = to_call;
    to_call = new LinkedList<Callback>();
    for (Callback callback : tmp)
    {
      callback.call_handler();
    }
  }

  private final IHandleCustomCallback customHandler = new IHandleCustomCallback()
  {

    @Override
    public void handle_custom_callback()
    {
      call_callbacks();
    }
  };
}
