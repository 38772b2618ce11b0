package com.talvilin.library.enums;

/**
 * Card reader kinds, chosen from the swiper name by DeviceWrapper.determineSwiper. PAYSABER is
 * the audio-jack reader; UNIMAG and INFINITE name its two models (see device.PaysaberModel).
 * CASTLES is the MP200 and iCMP the ICM122.
 */
public enum Swipers {
    PAYSABER,
    BIXOLON,
    BTMAG,
    WOOSIM,
    MAGTEK,
    iCMP,
    CASTLES,
    UNIMAG,
    INFINITE
}
