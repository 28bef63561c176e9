package com.bravolor.mainmodel.tts;

/**
 * State of the speech buttons, shared by every screen. Screens reset it to STOP when they take
 * the engine; {@link SpeechEngine} moves it along as an utterance is queued, spoken and ended.
 */
public class SpeechHelperButton {

    public enum STATUS {
        STOP, LOADING, SPEAKING
    }

    public static volatile STATUS status = STATUS.STOP;
}
