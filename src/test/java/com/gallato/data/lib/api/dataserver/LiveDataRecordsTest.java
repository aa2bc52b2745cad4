/*
 * Round-trips the live data records through RoundTrip.of, which encodes, decodes with the given
 * factory and checks that the bytes agree, then compares the decoded fields. It also checks that
 * descriptors of type 28, which carry a course area id, are equal, hash and sort consistently
 * whether or not a race was given.
 */
package com.gallato.data.lib.api.dataserver;

import com.gallato.data.lib.api.RoundTrip;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LiveDataRecordsTest
{
  /**
   * Random per run, so the tests compare decoded values with these fields and never with fixed
   * bytes.
   */
  private static final UUID event = UUID.randomUUID();
  private static final UUID race = UUID.randomUUID();

  private static LiveDataRequest roundTrip(LiveDataRequest request)
  {
    // The factory ignores the header and builds the request from the body alone.
    return RoundTrip.of(request, (header, body) -> new LiveDataRequest(body));
  }

  @Test
  void requestsAndTheirDescriptorsComeBackEqual()
  {
    TypeDescriptor withRace = new TypeDescriptor(event, race, 0x12);
    LiveDataRequest subscribe = roundTrip(new LiveDataRequest(withRace, true));
    assertEquals(withRace, subscribe.getDescriptor());
    assertEquals(race, subscribe.getDescriptor().getRace());
    assertTrue(subscribe.subscribe());

    // The two-argument descriptor has no race, which must still be so after decoding.
    TypeDescriptor withoutRace = new TypeDescriptor(event, 0x21);
    LiveDataRequest unsubscribe = roundTrip(new LiveDataRequest(withoutRace, false));
    assertEquals(withoutRace, unsubscribe.getDescriptor());
    assertFalse(unsubscribe.getDescriptor().hasRace());
    assertFalse(unsubscribe.subscribe());

    // With type 28 the third argument is a course area id: 17 comes back from getCourseAreaId and
    // the race stays null.
    TypeDescriptor courseArea = new TypeDescriptor(event, 28, 17);
    TypeDescriptor decoded = roundTrip(new LiveDataRequest(courseArea, true)).getDescriptor();
    assertEquals(courseArea, decoded);
    assertEquals(17, decoded.getCourseAreaId());
    assertNull(decoded.getRace());
  }

  @Test
  void courseAreaDescriptorsHashAndSortAsTheyCompareEqual()
  {
    TypeDescriptor givenARace = new TypeDescriptor(event, race, 28);
    TypeDescriptor withoutRace = new TypeDescriptor(event, 28);
    // The race given for type 28 plays no part: equals, hashCode and compareTo all treat the two
    // as the same, while different course area ids still order apart.
    assertEquals(withoutRace, givenARace);
    assertEquals(withoutRace.hashCode(), givenARace.hashCode());
    assertEquals(0, withoutRace.compareTo(givenARace));
    assertNotEquals(0, new TypeDescriptor(event, 28, 17).compareTo(new TypeDescriptor(event, 28, 18)));
  }

  @Test
  void dataAndAliasAgreeOnTheSixteenBitHandle()
  {
    byte[] data = {1, 2, 3, 4, 5};
    // HandleWithData::new fits the factory, so its constructor takes the header and the body;
    // 0xBEEF uses all sixteen bits of the handle.
    HandleWithData hwd = RoundTrip.of(new HandleWithData(0xBEEF, data), HandleWithData::new);
    assertEquals(0xBEEF, hwd.getHandle());
    assertArrayEquals(data, hwd.getBytes());

    TypeDescriptor descriptor = new TypeDescriptor(event, race, 0x12);
    HandleAlias alias = RoundTrip.of(new HandleAlias(0xBEEF, descriptor), (header, body) -> new HandleAlias(body));
    assertEquals(hwd.getHandle(), alias.getHandle());
    assertEquals(descriptor, alias.getTypeDescriptor());
  }

  @Test
  void responsesComeBackWithTheirStatus()
  {
    LiveDataRequest request = new LiveDataRequest(new TypeDescriptor(event, race, 0x12), true);

    // An OK response carries no message; the request inside it comes back with its descriptor and
    // subscribe flag.
    LiveDataRequestResponse ok = RoundTrip.of(LiveDataRequestResponse.createOK(request), LiveDataRequestResponse::create);
    assertTrue(ok.isOK());
    assertNull(ok.getMessage());
    assertEquals(request.getDescriptor(), ok.getRequest().getDescriptor());
    assertTrue(ok.getRequest().subscribe());

    LiveDataRequestResponse denied = RoundTrip.of(LiveDataRequestResponse.createDenied(request, "No access"),
            LiveDataRequestResponse::create);
    assertTrue(denied.isDenied());
    assertFalse(denied.isOK());
    assertEquals("No access", denied.getMessage());

    LiveDataRequestResponse error = RoundTrip.of(LiveDataRequestResponse.createError(request, "Already subscribes"),
            LiveDataRequestResponse::create);
    // An error response is neither OK nor denied, and keeps its message.
    assertFalse(error.isOK());
    assertFalse(error.isDenied());
    assertEquals("Already subscribes", error.getMessage());
  }
}
