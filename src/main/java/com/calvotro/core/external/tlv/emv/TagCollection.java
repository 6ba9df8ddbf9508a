/*
 * Parses a byte buffer of tags into three lists by region (EMV, contactless, custom) and prints
 * them. A 6-byte header gives the total body length and the EMV and contactless region lengths.
 * Each record's region is chosen by the offset where it starts. Only addTagInternal, called from
 * fromBuffer, fills the lists.
 */
package com.calvotro.core.external.tlv.emv;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class TagCollection {

  /**
   * Tags are kept in the same order as they appear in the buffer, one list per region.
   */
  protected final List<Tag> tagsEmv = new LinkedList<>();
  protected final List<Tag> tagsCustom = new LinkedList<>();
  protected final List<Tag> tagsContactless = new LinkedList<>();


  public enum ConfigRegion {
    EMV,
    CONTACTLESS,
    CUSTOM;
  }


  public TagCollection() {
  }

  /**
   * Parsing runs at once, so a buffer shorter than the header or a truncated record makes the
   * constructor throw BufferUnderflowException.
   */
  public TagCollection(byte[] b) {
    fromBuffer(b);
  }

  /**
   * Returns the internal list itself, so changes made by a caller alter this collection.
   */
  public List<Tag> getTagsContactless() {
    return tagsContactless;
  }

  private void addTagInternal(Tag t, ConfigRegion configRegion) {
    if (configRegion == ConfigRegion.CONTACTLESS) {
      tagsContactless.add(t);
    }
    else if (configRegion == ConfigRegion.CUSTOM){
      tagsCustom.add(t);
    }
    else if (configRegion == ConfigRegion.EMV) {
      tagsEmv.add(t);
    }
  }

  protected void fromBuffer(byte[] b) {
    fromBuffer(ByteBuffer.wrap(b));
  }

  protected void fromBuffer(ByteBuffer buffer) {
    // 6-byte header: total length, EMV region length, contactless region length
    int len = buffer.getShort() & 0xFFFF;
    int lenEmv = buffer.getShort() & 0xFFFF;
    int lenCl = buffer.getShort() & 0xFFFF;

    if (len > 0) {
      // pos counts from 6 so it matches buffer offsets after the header. For example, lenEmv=10
      // and lenCl=12 make offsets 6..15 EMV, 16..27 contactless and 28 onward custom.
      int pos = 6;
      while (pos < len + 6) {
        boolean inClRegion = pos >= (lenEmv + 6) && pos < (lenEmv + 6 + lenCl);
        ConfigRegion configRegion;
        if (pos < (lenEmv + 6)) {
          configRegion = ConfigRegion.EMV;
        }
        else if (pos >= (lenEmv + 6) && pos < (lenEmv + 6 + lenCl)) {
          configRegion = ConfigRegion.CONTACTLESS;
        }
        else {
          configRegion = ConfigRegion.CUSTOM;
        }

        // Contactless tags use 4-byte ids, the others 2-byte ids
        int tagIdLen = inClRegion ? 4 : 2;
        // A 2-byte EMV record with 3 data bytes advances pos by 2+2+3=7. A record that starts
        // inside a region stays in that region even if it runs past the region's end.
        byte[] tag = new byte[tagIdLen];
        buffer.get(tag);
        int tagLen = buffer.getShort() & 0xFFFF;
        // Only the data length is checked here; reading the id or length past the end throws from
        // ByteBuffer itself.
        if (tagLen > buffer.remaining()) {
          throw new BufferUnderflowException();
        }
        byte[] data = new byte[tagLen];
        buffer.get(data);

        pos += tagIdLen + 2 + tagLen;

        // Known ids keep their Type; unknown ones keep the raw id bytes.
        Type tagType = Type.findByTag(tag);
        if (tagType != null) {
          addTagInternal(new Tag(tagType, inClRegion, data), configRegion);
        }
        else {
          addTagInternal(new Tag(tag, data, inClRegion), configRegion);
        }
      }
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (tagsEmv != null && tagsEmv.size() > 0) {
      sb.append("\tEMV:\n");
      for (Tag t : tagsEmv) {
        sb.append("\t\t").append(t).append("\n");
      }
    }
    if (tagsCustom != null && tagsCustom.size() > 0) {
      sb.append("\tCustom:\n");
      for (Tag t : tagsCustom) {
        sb.append("\t\t").append(t).append("\n");
      }
    }
    if (tagsContactless != null && tagsContactless.size() > 0) {
      sb.append("\tContactless:\n");
      for (Tag t : tagsContactless) {
        sb.append("\t\t").append(t).append("\n");
      }
    }
    sb.append("}");
    return sb.toString();
  }
}
