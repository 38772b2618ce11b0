/*
 * Lists two reader model constants, with no fields or behaviour.
 */
package com.talvilin.library.device;

public enum PaysaberModel {
    UNIMAG, INFINITE;
}
