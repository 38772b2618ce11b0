package com.talvilin.library.device;

import com.mirivo.audioreader.AudioReader;

/**
 * DoneCallback Interface
 *
 * provides an interface for the AudioReaderHelper to pass data back to the Reader Helper
 * so that it can link it back to the appropriate UI thread.
 *
 * Current Functions Supported
 *
 * doneCallback(AudioReader.FinancialCard card) - passes back the card data read from the jack
 * onIPJackFailed() - passed back when the jack was unable to be connected
 */
public interface DoneCallback
{
    /**
     * May receive null. IPJackHelper drops a null card without notifying the handler.
     */
    void doneCallback(AudioReader.FinancialCard card);
    void onIPJackFailed();
}
