package com.fennorex.cleanbandit.music;

/** How the audio screen plays its tracks. */
enum PlayerType
{
  STREAM
}
