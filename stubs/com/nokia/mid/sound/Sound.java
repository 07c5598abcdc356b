// Stand-in for the Nokia phone's sound API (com.nokia.mid.sound.Sound), which MicroEmulator
// does not hold: only the members the game calls. It keeps the state the game sets (data,
// gain, loops, playing) and makes no sound: the real one drives the phone's tone generator.
package com.nokia.mid.sound;

public class Sound
{
  private final byte[] data;
  private final int type;
  private int gain = 255;
  private int loops;
  private boolean playing;

  public Sound(byte[] data, int type)
  {
    this.data = data;
    this.type = type;
  }

  public void play(int loops)
  {
    this.loops = loops;
    playing = true;
  }

  public void stop()
  {
    playing = false;
  }

  public void setGain(int gain)
  {
    this.gain = Math.max(0, Math.min(255, gain));
  }
}
