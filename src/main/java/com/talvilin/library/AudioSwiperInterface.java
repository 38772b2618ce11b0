package com.talvilin.library;

/**
 * Callbacks to handle audio swiper connection/disconnection
 */
public interface AudioSwiperInterface {

    /**
     * displayToast is true when a different swiper was selected at plug-in.
     */
    void connected(boolean displayToast);

    void disconnected();
}
