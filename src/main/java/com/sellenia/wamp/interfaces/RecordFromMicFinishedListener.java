/*
 * Notified when recording from the microphone has finished.
 */
package com.sellenia.wamp.interfaces;

public interface RecordFromMicFinishedListener {
    void onRecordFromMicFinished();
}
