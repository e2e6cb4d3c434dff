package com.nokia.mid.sound;

/**
 * Stand-in for the phone's sound chip (Nokia UI API), which no registry serves. It makes no
 * sound: each tune played prints one line. A tune counts as playing (state 0) from play() until
 * stop() or until a time in proportion to its length has passed.
 */
public class Sound {
    private byte[] tune;
    private long playingUntil = 0;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        tune = data;
        playingUntil = 0;
    }

    public void play(int loop) {
        System.out.println("Sound: tune of " + tune.length + " bytes, loop " + loop);
        playingUntil = System.currentTimeMillis() + tune.length * 20L;
    }

    public void stop() {
        playingUntil = 0;
    }

    public int getState() {
        return System.currentTimeMillis() < playingUntil ? 0 : 1;
    }

    public void setGain(int gain) {
    }
}
