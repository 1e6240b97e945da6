/*
 * Stand-in for the Nokia Sound API's Sound, which no registry serves.
 * The tone player is a device of the phone: this one keeps the tune it is given and plays it silently.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    byte[] data;
    int type;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
    }
}
