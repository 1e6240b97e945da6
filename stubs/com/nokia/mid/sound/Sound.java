/*
 * Stand-in for the Nokia Sound API's Sound, which no registry serves.
 * The tone player is a device of the phone: there is none here, so a tune is taken and nothing plays.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loops) {
    }
}
