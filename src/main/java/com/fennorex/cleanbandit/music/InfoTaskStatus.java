package com.fennorex.cleanbandit.music;

/** How a track info lookup ended: it read its source, or it could not. */
public enum InfoTaskStatus
{
  SUCCESS, ERROR
}
