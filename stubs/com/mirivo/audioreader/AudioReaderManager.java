/*
 * Stand-in for the mirivo audio reader SDK's AudioReaderManager: hands out the reader on the
 * audio jack. Whether an IP-Jack answers shows only at AudioReader.powerOn().
 */
package com.mirivo.audioreader;

import android.content.Context;

import java.io.IOException;

public class AudioReaderManager {

    public static AudioReader getReader(Context context) throws IOException {
        if (context == null) {
            throw new IOException("No context for the audio jack");
        }
        return new AudioReader();
    }
}
