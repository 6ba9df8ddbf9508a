package com.calvotro.core.external.tlv.emv;

import com.calvotro.core.external.tlv.clover.ByteUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class represents an EMV data tag.
 *
 */
public class Tag implements Serializable {

  // Data field
  private byte[] data;

  // EMV tag type
  public final Type type;
  /**
   * Selects a 4-byte tag id width instead of 2 bytes, in both getTag and toModifiedTLV.
   */
  public final boolean isContactless;

  private byte[] tagId;

  public Tag(Type t, boolean isContactless) {
    this.type = t;
    this.isContactless = isContactless;
  }

  /**
   * Builds a tag with no known type. The id is copied after data is set, and getTag later
   * right-aligns it.
   */
  public Tag(byte[] tagId, byte[] data, boolean isContactless) {
    this((Type)null, isContactless, data);
    this.tagId = Arrays.copyOf(tagId, tagId.length);
  }

  /**
   * Creates a new <code>Tag</code>
   */
  public Tag(Type type) {
    // Leaves data null, so getData and the TLV encoders throw until setData is called.
    this(type, false);
  }

  /**
   * Creates a new non-contactless <code>Tag</code>
   *
   * @param type EMV tag type
   * @param data Tag data
   */
  public Tag(Type type, byte[] data) {
    this(type, false, data);
  }

  /**
   * Creates a new <code>Tag</code>
   *
   * @param type EMV tag type
   * @param isContactless
   * @param data Tag data
   */
  public Tag(Type type, boolean isContactless, byte[] data) {
    this(type, isContactless);
    setData(data);
  }

  /**
   * Gets this tag's identifier bytes, padded to the region's tag width for unknown tags
   *
   * @return Tag identifier, or null if it doesn't fit
   */

  public byte[] getTag() {
    // Returns null when there is neither a type nor an id.
    byte[] tag = null;

    if (type != null) {
      tag = type.getValue();
    }
    else if (tagId != null) {
      // Unknown ids are left-padded with zeros to the region width: {0x5A} becomes {0x00, 0x5A},
      // or {0x00, 0x00, 0x00, 0x5A} when contactless. An id longer than the width yields null.
      tag = new byte[ isContactless ? 4 : 2 ];
      if (tag.length < tagId.length) {
        tag = null;
      }
      else {
        System.arraycopy(tagId, 0, tag, tag.length - tagId.length, tagId.length);
      }
    }

    return tag;
  }
  /**
   * Gets this tag raw data
   *
   * @return Tag data
   */
  public byte[] getData() {
    // Returns a copy, so callers cannot change the stored bytes.
    return Arrays.copyOf(data, data.length);
  }

  /**
   * Gets this tag data en hex String
   *
   * @return Tag data as a hex String
   */
  public String getDataHex() {
    return Type.bytesToHexString(data);
  }

  /**
   * Changes this tag raw data with <code>data</code> content
   *
   * @param data Data to set to this tag
   */
  public void setData(byte[] data) {
    this.data = Arrays.copyOf(data, data.length);
  }

  public boolean dataEquals(byte[] compare){
    // Returns false rather than throwing when either side is null.
    return compare != null && data != null ? Arrays.equals(data, compare) : false;
  }


  public boolean isCustom() {
    return type != null && type.category == Type.Category.CUSTOM;
  }

  public boolean isContactless() {
    return this.isContactless;
  }

  public String toTLV() {
    return ByteUtils.byteArrayToHexString(toBERTlv());
  }



  /**
   * Fixed-width layout read back by TagCollection.fromBuffer: the tag right-aligned in 2 or 4
   * bytes, a 2-byte big-endian length, then the data. A contactless tag with 3 data bytes gives 4
   * + 2 + 3 = 9 bytes.
   */
  public byte[] toModifiedTLV() {
    byte[] tag = getTag();
    byte[] payload = getData();
    int tagLen = isContactless ? 4 : 2;
    byte[] output = new byte[tagLen + 2 + payload.length];
    System.arraycopy(tag, 0, output, tagLen - tag.length, tag.length);
    output[tagLen] = (byte)((payload.length >> 8) & 0xFF);
    output[tagLen + 1] = (byte)(payload.length & 0xFF);
    System.arraycopy(payload, 0, output, tagLen + 2, payload.length);
    return output;
  }

  public byte[] toBERTlv() {
    byte[] tag = getTag();
    byte[] lengthBytes;
    byte[] buf;
    int bufLen;

    bufLen = tag.length;
    lengthBytes = getBERTlvLengthBytes();

    bufLen += lengthBytes.length;
    bufLen += data.length;
    buf = new byte[bufLen];

    int pos = 0;
    System.arraycopy(tag, 0, buf, pos, tag.length);
    pos += tag.length;

    System.arraycopy(lengthBytes, 0, buf, pos, lengthBytes.length);
    pos += lengthBytes.length;

    System.arraycopy(data, 0, buf, pos, data.length);

    return buf;
  }

  /**
   * Short form below 128 is a single byte. Otherwise the first byte is 0x80 plus the count of
   * length bytes, followed by the length big-endian: 300 becomes 0x82 0x01 0x2C.
   */
  private byte[] getBERTlvLengthBytes() {
    byte[] lengthBytes;
    if (data.length < 128) {
      lengthBytes = new byte[1];
      lengthBytes[0] = (byte)(data.length);
    }
    else {
      int b;
      int lengthByteCount = 0;

      int n = data.length;
      while (n > 0) {
        lengthByteCount += 1;
        n = n >> 8;
      }

      lengthBytes = new byte[lengthByteCount + 1];
      lengthBytes[0] = (byte)(lengthByteCount + 128);

      n = data.length;
      int i = 0;
      while (n > 0) {
        b = (n & 0xFF);
        lengthBytes[lengthBytes.length - 1 - i] = (byte)b;
        n = n >> 8;
        i++;
      }
    }
    return lengthBytes;
  }

  /**
   * Scans BER TLV data with 1- or 2-byte tags and returns the first match as a non-contactless
   * tag. It returns null on truncated input or when nothing matches.
   */
  public static Tag findTagInBuffer(byte[] buffer, Type t) {
    if (t != null) {
      byte[] targetTypeBytes = t.getValue();

      byte[] cTag;
      int len, i;
      for (int offset = 0; offset < buffer.length;) {
        cTag = new byte[] {0x0, 0x0};

        // All five low bits set marks a two-byte tag.
        if ((buffer[offset] & 0x1f) == 0x1f) {
          // 2 tag bytes.
          if (buffer.length - offset < 2) {
            break;
          }
          System.arraycopy(buffer, offset, cTag, 0, 2);
          offset += 2;
        }
        else {
          // 1 tag byte.
          cTag = new byte[] {buffer[offset++]};
        }

        // The next byte is always the length.
        if (offset >= buffer.length) {
          break;
        }
        len = buffer[offset++] & 0xFF;
        if (len > buffer.length - offset) {
          break;
        }

        if (Arrays.equals(targetTypeBytes, cTag)) {
          byte[] cData = new byte[len];
          System.arraycopy(buffer, offset, cData, 0, len);
          return new Tag(t, cData);
        }

        offset += len;
      }
    }
    return null;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (type != null) {
      sb.append(type.toString());
    }
    else {
      sb.append(Type.bytesToHexString(getTag()));
    }
    sb.append(": ");
    if (type != null && type.isDataText()) {
      // Text data is decoded with the platform default charset.
      sb.append("TEXT(").append(new String(getData())).append(')');
    }
    else {
      sb.append(getDataHex());
    }
    return sb.toString();
  }
}
