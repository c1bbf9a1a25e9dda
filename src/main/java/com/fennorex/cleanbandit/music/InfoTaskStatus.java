package com.fennorex.cleanbandit.music;

/** SKELETON: how a track info lookup ended (issue 7 fills it in). */
public enum InfoTaskStatus
{
  SUCCESS, ERROR, CANCELLED
}
