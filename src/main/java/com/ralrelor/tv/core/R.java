package com.ralrelor.tv.core;

public final class R {
  private R() {}
}
