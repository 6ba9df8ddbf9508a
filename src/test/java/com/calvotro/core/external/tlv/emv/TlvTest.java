/*
 * Tests the EMV TLV code: how TagCollection splits a packet with a length header into its regions,
 * and how Tag encodes BER-TLV, finds a tag in a buffer and writes long-form lengths.
 */
package com.calvotro.core.external.tlv.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import org.junit.Test;

public class TlvTest {

  @Test
  public void parsesRegionsOfAPacket() {
    // header: total 16, EMV 7, contactless 9; EMV 9F02 len 3, contactless 00009F35 len 3
    byte[] packet = {0, 16, 0, 7, 0, 9,
        (byte) 0x9F, 0x02, 0, 3, 1, 2, 3,
        0, 0, (byte) 0x9F, 0x35, 0, 3, 0x22, 0, 0};
    // The constructor reads the three header lengths and then parses each region by its own tag
    // width.
    TagCollection tags = new TagCollection(packet);
    List<Tag> cl = tags.getTagsContactless();
    assertEquals(1, cl.size());
    assertEquals(Type.CL_TERMINAL_TYPE, cl.get(0).type);
    // Only the 3 bytes that the length names are taken. The trailing zeros of the packet fall
    // outside the 16 bytes.
    assertEquals("220000", cl.get(0).getDataHex());
    assertEquals(1, tags.tagsEmv.size());
    assertArrayEquals(new byte[] {1, 2, 3}, tags.tagsEmv.get(0).getData());
  }

  @Test
  public void buildsAndFindsBerTlv() {
    Tag pan = new Tag(Type.APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN, new byte[] {0x47, 0x61});
    // The one-byte tag 5A, the length 02, then the data.
    assertEquals("5A024761", pan.toTLV());
    byte[] buffer = {(byte) 0x9F, 0x35, 1, 0x22, 0x5A, 2, 0x47, 0x61};
    // The search steps over the 9F35 entry, using its length, to reach 5A.
    Tag found = Tag.findTagInBuffer(buffer, Type.APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN);
    assertArrayEquals(new byte[] {0x47, 0x61}, found.getData());
    assertEquals("22", Tag.findTagInBuffer(buffer, Type.TERMINAL_TYPE).getDataHex());
    // The length claims 5 bytes but only 1 follows, so no tag is returned.
    assertNull(Tag.findTagInBuffer(new byte[] {0x5A, 5, 1}, Type.APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN));
  }

  @Test
  public void longDataUsesLongFormLength() {
    // 300 is over 127, so after the two tag bytes comes 0x82, meaning two length bytes follow,
    // then 0x01 0x2C (1 × 256 + 44 = 300).
    Tag t = new Tag(Type.TERMINAL_TYPE, new byte[300]);
    byte[] tlv = t.toBERTlv();
    assertEquals((byte) 0x82, tlv[2]);
    assertEquals(0x01, tlv[3]);
    assertEquals(0x2C, tlv[4]);
  }
}
