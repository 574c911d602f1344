// Stand-in for gson's TypeAdapterFactory under its obfuscated name: a(..) creates an adapter.
package com.google.gson;

public interface u {
  <T> t<T> a(e gson, com.google.gson.c.a_2<T> type);
}
