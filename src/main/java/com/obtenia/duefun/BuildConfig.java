package com.obtenia.duefun;

public final class BuildConfig {
  public static final boolean DEBUG=false;
}
