package com.renvovio.api;

public final class SoundTouch {

    // Native interface functions to the native SoundTouch library functions
    private native void initSoundTouchWithSet(int utt, int sampleRate,
			float playFloat, double temp, float pitchs);

    public native void setPitchSemiTones(int pitch);

    public native void putSamples(short[] data, int size);

    public native byte[] receiveByteSamples();

    public native void releaseSoundTouch();

    static {
    	
    	// Runs at class initialization, so the native methods are bound before any constructor
    	// runs.
    	System.loadLibrary("soundtouch");
    }
	/**
	 * 初始化 SoundTouch (1 通道, 8000 采样频率)
	 */
    public SoundTouch() {
	    // The last three settings are each passed as 1.
	    this.initSoundTouchWithSet(1, 8000, 1, 1, 1);
	}


}
