/*
 * Round-trips SignIn through signInFactory, with and without a group, and checks that the factory
 * yields null for a frame of another record.
 */
package com.gallato.data.lib.api.protocol;

import com.gallato.data.lib.api.RecordWriter;
import com.gallato.data.lib.api.RoundTrip;
import com.gallato.util.lib.api.Duration;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SignInTest
{
  @Test
  void signInComesBackEqual()
  {
    SignIn signIn = RoundTrip.of(new SignIn("group", "client-1", 42L, new Duration(10, Duration.Unit.SECONDS)),
            SignIn.signInFactory);

    assertEquals("group", signIn.get_group());
    assertEquals("client-1", signIn.get_identifier());
    assertEquals(42L, signIn.custom());
    // The keep-alive of 10 seconds comes back as 10_000 milliseconds.
    assertEquals(10_000L, signIn.get_keep_alive().inMillis());
  }

  @Test
  void serverReplyWithoutGroupKeepsTheNull()
  {
    // A null group must decode as null, not as an empty string.
    SignIn reply = RoundTrip.of(new SignIn(null, "server", 3, new Duration(2, Duration.Unit.SECONDS)), SignIn.signInFactory);

    assertNull(reply.get_group());
    assertEquals("server", reply.get_identifier());
  }

  @Test
  void signInFactoryReadsNothingElse()
  {
    ByteBuffer frame = RecordWriter.allocate_and_encode(new UTCTime(1L));

    // Given a UTCTime header the factory returns null instead of decoding it.
    assertNull(SignIn.signInFactory.readRecord(new RecordInfo(frame), frame));
  }
}
