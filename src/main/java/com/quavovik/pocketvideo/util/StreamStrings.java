/*
 * Encodes a possibly null String on object streams as a boolean marker, followed by the string via
 * writeUTF only when it is non-null.
 */
package com.quavovik.pocketvideo.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StreamStrings {

  public static String readNullableString(ObjectInputStream in) throws IOException, ClassNotFoundException {
    String value;
    // A true marker means a UTF string follows, matching writeNullableString.
    boolean isNull = in.readBoolean();
    if (isNull) {
      value = in.readUTF();
    } else {
      value = null;
    }
    return value;
  }

  public static void writeNullableString(ObjectOutputStream out, String value) throws IOException {
    boolean isNull;
    if (value != null) {
      isNull = true;
      out.writeBoolean(isNull);
      out.writeUTF(value);
    } else {
      isNull = false;
      out.writeBoolean(isNull);
    }
  }

}
