// Stand-in for gson's JsonSyntaxException under its obfuscated name (the real one is final).
package com.google.gson;

public class r extends JsonParseException {
  public r(Throwable cause) {
    super(cause);
  }
}
