package com.fennorex.cleanbandit.music;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ on every call, so PendingIntents built with them never collide. */
final class IdGenerator
{
  private static final AtomicInteger lastId = new AtomicInteger(1000);

  private IdGenerator() {}

  static int next() { return lastId.incrementAndGet(); }
}
