/*
 * Round-trips the device position and log-off messages and checks their header ids and the numbers
 * given to their constructors.
 */
package com.gallato.data.lib.api.device;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.RoundTrip;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DeviceRecordsTest
{
  @Test
  void positionComesBackEqual()
  {
    // A single Position item is given, so the decoded message reports an item count of 1.
    PositionMessage position = RoundTrip.of(
            new PositionMessage(11L, 4711L, new AbstractPositionMessage.Position(1_700_000_000_000L, 59.91, 10.75)),
            (header, body) -> new PositionMessage(body));

    assertEquals(GallaToProtocol.Major.POSITION, position.getHeader().getId());
    assertEquals(11L, position.getMsn());
    assertEquals(4711L, position.getDeviceId());
    assertEquals(1, position.getItemsCount());
  }

  @Test
  void logOffComesBackEqual()
  {
    // The log-off record keeps both numbers; the second is read back through getID.
    DeviceLogOffMessage logOff = RoundTrip.of(new DeviceLogOffMessage(12L, 4711L), (header, body) -> new DeviceLogOffMessage(body));

    assertEquals(GallaToProtocol.Major.LOGOFF, logOff.getHeader().getId());
    assertEquals(12L, logOff.getMsn());
    assertEquals(4711L, logOff.getID());
  }
}
