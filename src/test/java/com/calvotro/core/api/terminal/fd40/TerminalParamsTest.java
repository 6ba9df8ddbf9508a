/*
 * Tests that TerminalParams.toEmvParams writes its contact and contactless AID settings into a
 * packet. The packet is parsed back through a TagCollection subclass, and the test checks the EMV,
 * custom and contactless regions as lists of "TYPE=hex" strings. generateMergedParams is checked
 * as the text form of the same settings. A second pass changes the partial parameters and the
 * supported-AID list, then rebuilds the packet.
 */
package com.calvotro.core.api.terminal.fd40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvotro.core.api.terminal.fd40.TerminalParams.Param;
import com.calvotro.core.external.tlv.emv.Tag;
import com.calvotro.core.external.tlv.emv.TagCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

/** Terminal parameters with contact and contactless AIDs become the EMV packet, and their text form. */
public class TerminalParamsTest {

  /**
   * These caret-separated AID records also appear verbatim in the merged text, each on its own
   * line.
   */
  private static final String AID_VISA = "A0000000031010^0^9F3704^9F0802^DC4000A800^0010000000^DC4004F800^0096;";
  private static final String AID_MC = "A0000000041010^5000^9F3704^9F0802^FC5080A000^0000000000^FC5080F800^0002;";

  /** Reads the packet's three regions back (the lists are the collection's own). */
  private static class Packet extends TagCollection {
    /**
     * The TagCollection constructor splits the bytes into the three tag lists that the methods
     * below read.
     */
    Packet(byte[] b) {
      super(b);
    }

    List<String> emv() {
      return texts(tagsEmv);
    }

    List<String> custom() {
      return texts(tagsCustom);
    }

    List<String> contactless() {
      return texts(tagsContactless);
    }

    /**
     * Writes each tag as its type name and data in hex, using "?" when the type is not known.
     */
    private static List<String> texts(List<Tag> tags) {
      List<String> out = new ArrayList<>();
      for (Tag t : tags) {
        out.add((t.type != null ? t.type.name() : "?") + "=" + t.getDataHex());
      }
      return out;
    }
  }

  @Test
  public void aidsReachTheEmvPacketAndTheTextForm() {
    TerminalParams params = new TerminalParams();
    params.setParam(Param.CURRENCY_CODE, "840");
    params.setParam(Param.TERMINAL_COUNTRY, "840");
    params.setParam(Param.TRANSACTION_OPERATION_MODE, "01");
    params.setParam(Param.AID_1, AID_VISA);
    params.setParam(Param.AID_CVM_MASK_1, "F0F0");
    params.setParam(Param.AID_2, AID_MC);
    params.setParam(Param.SUPPORTED_AIDS, "A0000000031010^VISA^A0000000041010^MC");
    params.setParam(Param.AID_CL_1, "0000DFE3000400001000");
    params.setParam(Param.AID_CL_FILTER_2, "0102");

    // All four flags are true, so every region the assertions read gets filled.
    Packet packet = new Packet(params.toEmvParams(true, true, true, true));

    // Only the currency and country codes reach the EMV region. Each "840" is written as the two
    // bytes 0840.
    assertEquals(List.of("TRANSACTION_CURRENCY_CODE=0840", "TERMINAL_COUNTRY_CODE=0840"), packet.emv());
    List<String> custom = packet.custom();
    assertTrue(custom.toString(), custom.contains("TX_OPERATION_MODE=01"));
    // The count of two comes from the two AIDs named in SUPPORTED_AIDS.
    assertTrue(custom.toString(), custom.contains("AIDS_LENGTH=02"));
    assertTrue(custom.contains("AIDS_LIST=A0000000031010"));
    assertTrue(custom.contains("AIDS_LIST=A0000000041010"));
    // the first contact AID's config carries its floor limit, version (trailing char dropped) and CVM mask
    String visaConfig = null;
    // Takes the first AIDS_CONFIG as the config of AID_1, which the assertions below rely on.
    for (String t : custom) {
      if (t.startsWith("AIDS_CONFIG=") && visaConfig == null) {
        visaConfig = t;
      }
    }
    assertTrue(visaConfig, visaConfig.contains("9F1B000400000000"));
    assertTrue(visaConfig, visaConfig.endsWith("9F0900020096EF460002F0F0"));

    List<String> cl = packet.contactless();
    assertEquals("AIDS_LENGTH=02", cl.get(0));
    // AID_CL_1 becomes the first contactless config. The second AID has no contactless config set,
    // so its entry is empty.
    assertEquals(List.of("AIDS_LIST=A0000000031010", "AIDS_LIST=A0000000041010",
        "AIDS_CONFIG=0000DFE3000400001000", "AIDS_CONFIG="), cl.subList(1, 5));
    // Likewise, AID_CL_FILTER_2 fills the second filter, and the first is empty.
    assertTrue(cl.toString(), cl.containsAll(List.of("AIDS_FILTER=", "AIDS_FILTER=0102")));

    // Each parameter becomes a line ending in CRLF, and the two AID records follow unchanged.
    assertEquals("0035840\r\n0062840\r\n0150A0000000031010^VISA^A0000000041010^MC\r\n" + AID_VISA + "\r\n" + AID_MC + "\r\n", params.generateMergedParams());
    // With no partial parameters set, both AIDs get a partial flag in each of the two regions.
    assertEquals(2, Collections.frequency(custom, "AIDS_PARTIAL="));
    assertEquals(2, Collections.frequency(cl, "AIDS_PARTIAL="));

    // A partial parameter of 0 leaves out that AID's allow-partial flag; an empty last label still counts the AID.
    params.setParam(Param.AID_PARTIAL_1, "0");
    params.setParam(Param.AID_TAG_PARTIAL_2, "0");
    params.setParam(Param.SUPPORTED_AIDS, "A0000000031010^VISA^A0000000041010^");
    // The packet has to be rebuilt, since toEmvParams works from the current parameters.
    packet = new Packet(params.toEmvParams(true, true, true, true));
    assertEquals(1, Collections.frequency(packet.custom(), "AIDS_PARTIAL="));
    // The trailing empty label does not lower the AID count.
    assertEquals("AIDS_LENGTH=02", packet.contactless().get(0));
    // After the two "0" settings, the custom and the contactless regions each keep one partial
    // flag.
    assertEquals(1, Collections.frequency(packet.contactless(), "AIDS_PARTIAL="));
  }
}
