package com.melbebex.www.jcprinter;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
