/*
 * Stand-in for the Nokia device class com.nokia.mid.sound.Sound,
 * written for this project. It has only the members the game calls.
 * It plays nothing: the emulator has no Nokia tone engine, so play()
 * and stop() do nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    /**
     * Nokia's plays the tone; this does nothing.
     */
    public void play(int loop) {
    }

    public void stop() {
    }
}
