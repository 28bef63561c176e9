package com.bravolor.mainmodel.tts;

/**
 * Callbacks of {@link SpeechEngine}. Apart from onInit, which may come from the thread that
 * asked to speak, they arrive on the speech engine's threads, so a receiver that touches views
 * posts to the UI thread itself.
 */
public interface SpeechProcessListener {

    /**
     * The engine could not speak in a language. status is -1 (TextToSpeech.LANG_MISSING_DATA, or
     * ERROR when no engine could start) or -2 (TextToSpeech.LANG_NOT_SUPPORTED); lang is the
     * configured code up to its first "-" or "_", e.g. "en" for "en-US".
     */
    void onInit(int status, String lang);

    /** The utterance was handed to the engine. */
    void onStart(String utteranceId);

    /** The engine began to speak the utterance. */
    void onSpeakingStart(String utteranceId);

    /** The utterance was spoken to its end. */
    void onCompleted(String utteranceId);

    void onError(String utteranceId);

    /** errorCode is one of TextToSpeech.ERROR_*. */
    void onError(String utteranceId, int errorCode);

    /** Sent for each language once the engine is ready. */
    void onAvailable(boolean isAvailable, String lang);
}
