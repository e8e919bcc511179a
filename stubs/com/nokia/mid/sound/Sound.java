/*
 * Stand-in for the Nokia device class com.nokia.mid.sound.Sound,
 * written for this project. It has only the members the game calls.
 * It plays nothing: the emulator has no Nokia tone engine, so play()
 * and stop() only remember whether the sound is meant to be playing.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private final int type;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
