package com.nokia.mid.sound;

/**
 * Stand-in for the phone's speaker (the Nokia UI API's Sound), written for this game: it keeps
 * the clip and its state and makes no sound.
 */
public class Sound {

  /** getState while a clip plays. */
  public static final int SOUND_PLAYING = 0;
  /** getState once a clip is stopped or loaded. */
  public static final int SOUND_STOPPED = 1;

  private byte[] data;
  private int state;

  public Sound(byte[] data, int type) {
    init(data, type);
  }

  public void init(byte[] data, int type) {
    this.data = data;
    state = SOUND_STOPPED;
  }

  public int getState() {
    return state;
  }

  public void stop() {
    state = SOUND_STOPPED;
  }

  /** No speaker, so the gain has nothing to set. */
  public void setGain(int gain) {
  }

  public void play(int loops) {
    // Keeps playing till stop; Nokia's stops at clip end.
    state = data == null ? SOUND_STOPPED : SOUND_PLAYING;
  }
}
