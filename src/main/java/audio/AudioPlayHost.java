package audio;

/** Activity that plays the audio files its list fragments pick. */
public interface AudioPlayHost {

    /** Tag of the file playing now, or empty. */
    String getPlayTag();

    void playVoice(String tag, String url, int type);

    void stopVoice(String tag, String url, int type);
}
