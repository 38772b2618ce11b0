/*
 * Turns bytes into 8-bit stereo PCM square-wave bit cells, or a sine tone, and plays them with
 * AudioTrack on a background thread. The constructor starts that thread at once. play and
 * playSineWave encode a buffer, append it to the shared mPlayQueue and interrupt the thread so it
 * wakes early. The thread plays the head of the queue and only then removes it, so flush can wait
 * for an empty queue as the sign that playback is done. stop clears mPlaying and the queue so the
 * thread leaves its loop.
 */
package com.mirivo.audioreader;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioReaderPlayer {
	private static boolean DEBUG;
	private static boolean KEEP_ALIVE = true; // Keep line open
	private static final String LOG_TAG = "AudioReaderPlayer";
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_8BIT;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_STEREO;

	private static final int SAMPLE_RATE = 44100; // Default sample rate
	private int mBaudRate; // Baud rate
	private int mSampleRate; // Sample rate
	private List<byte[]> mPlayQueue;
	private boolean mPlaying;
	/**
	 * Written by the player thread and read by flush on the caller's thread, hence volatile.
	 */
	private volatile IOException mError;
	private AudioPlayerThread mAudioPlayer;

	private class AudioPlayerThread extends Thread {
		public void run() {
			logI("Start audio player thread");
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			// One stereo frame at the 0x80 midline, played while idle when KEEP_ALIVE is set.
			byte[] silence = { (byte) 0x80, (byte) 0x80 };
			try {
				while (mPlaying) {
					try {
						// Enqueuing methods and stop interrupt this sleep, so new data waits less
						// than 500 ms.
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					if (!mPlaying) {
						break;
					}
					if (mPlayQueue.isEmpty()) {
						logD("Empty queue");
						if (KEEP_ALIVE) {
							playContent(silence);
							SystemClock.sleep(50);
						}
					} else {
						// The head stays queued while it plays, so flush keeps waiting until the
						// clip has finished.
						playContent(mPlayQueue.get(0));
						mPlayQueue.remove(0);
						SystemClock.sleep(50);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "Play audio data failed:" + e.getMessage());
				// Any failure ends the loop and the thread; flush rethrows this on its next check.
				mError = new IOException(e.getMessage());
			}
			logI("Leave audio player thread");
		}

		private void playContent(byte[] blib) {
			AudioTrack track = null;
			// Two bytes per stereo 8-bit frame, so this counts frames, which is the unit the
			// playback head reports.
			int samples = blib.length / 2;
			logI("Plays a single audio resource of " + samples + " samples");
			try {
				int minSize = AudioTrack.getMinBufferSize(mSampleRate,
						CHANNEL_CONFIG, AUDIO_FORMAT);
				// In MODE_STATIC the whole clip must fit in the track buffer.
				if (minSize < blib.length) {
					minSize = blib.length;
				}
				logD("Create audio track");
				track = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate,
						CHANNEL_CONFIG, AUDIO_FORMAT, minSize,
						AudioTrack.MODE_STATIC);
				// Set the volume of left and right speaker
				float vol = AudioTrack.getMaxVolume();
				track.setStereoVolume(vol, vol);
				int pos = 0;
				while (pos < blib.length) {
					logD("Write track data");
					int written = track.write(blib, pos, blib.length - pos);
					if (written < 0) {
						throw new IllegalStateException("Write track data failed: " + written);
					}
					pos += written;
				}
				// play() returns at once, so the loop polls the head position until every frame
				// has been played.
				if (pos > 0) {
					logD("Play data");
					track.play();
					// Wait until track is finished playing
					while (track.getPlaybackHeadPosition() < samples) {
						SystemClock.sleep(10);
					}
				}
			} finally {
				if (track != null) {
					logD("Release track");
					track.release();
				}
				logD("Playing finished");
			}
		}
	}

	public AudioReaderPlayer(int baudRate) {
		this(SAMPLE_RATE, baudRate);
	}

	public AudioReaderPlayer(int sampleRate, int baudRate) {
		logD("Create audio output stream");
		mSampleRate = sampleRate;
		mBaudRate = baudRate;
		// Synchronized because callers add to the list while the player thread reads and removes
		// from it.
		mPlayQueue = Collections.synchronizedList(new LinkedList<byte[]>());
		mError = null;
		mPlaying = true;
		mAudioPlayer = new AudioPlayerThread();
		mAudioPlayer.start();
	}

	public static void setDebug(boolean debug) {
		DEBUG = debug;
	}

	public static void setKeepAlive(boolean keepAlive) {
		KEEP_ALIVE = keepAlive;
	}

	private static void logD(String msg) {
		if (DEBUG) {
			Log.d(LOG_TAG, msg);
		}
	}

	private static void logI(String msg) {
		if (DEBUG) {
			Log.i(LOG_TAG, msg);
		}
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	public int getBaudRate() {
		return mBaudRate;
	}

	private byte[] encodeAsPCM(byte[] blib, int offset, int size) {
		// Frames per bit cell; for example 44100 / 2000 gives 22, so each half-cell is 11 frames.
		int samples = getSampleRate() / getBaudRate();
		boolean[] bits = new boolean[size * 8];
		// Bytes are 2 * samples lead-in frames, the same for lead-out, and 2 * (samples / 2) frames
		// per bit, at two bytes per frame.
		byte[] data = new byte[samples * 4 + samples * 4 + 2 * bits.length * (samples / 2 * 2)];
		logD("Encode " + size + " bytes");
		int di = 0;
		int bi = 0;
		for (int i = 0; i < size; i++) {
			bits[bi++] = (blib[offset + i] & 0x80) != 0;
			bits[bi++] = (blib[offset + i] & 0x40) != 0;
			bits[bi++] = (blib[offset + i] & 0x20) != 0;
			bits[bi++] = (blib[offset + i] & 0x10) != 0;
			bits[bi++] = (blib[offset + i] & 0x08) != 0;
			bits[bi++] = (blib[offset + i] & 0x04) != 0;
			bits[bi++] = (blib[offset + i] & 0x02) != 0;
			bits[bi++] = (blib[offset + i] & 0x01) != 0;
		}
		// Lead-in of 2 * samples midline frames before the first bit.
		for (int i = 0; i < samples * 2; i++) {
			data[di++] = (byte) 0x80;
			data[di++] = (byte) 0x80;
		}
		int amp = 0;
		for (bi = 0; bi < bits.length; bi++) {
			// The level flips at the start of every cell.
			amp ^= 0xFF;
			for (int i = 0; i < samples / 2; i++) {
				int u = amp;
				// Samples at level transitions are pulled toward the midline
				if (i == 0 || (bits[bi] == true && i + 1 == samples / 2)) {
					// 0xFF becomes 192 and 0x00 becomes 63.
					u = amp == 0xFF ? amp - 63 : amp + 63;
				}
				data[di++] = (byte) u;
				data[di++] = (byte) u;
			}
			// A 1 bit adds a second flip mid-cell; a 0 bit holds one level for the whole cell.
			if (bits[bi] == true) {
				amp ^= 0xFF;
			}
			for (int i = 0; i < samples / 2; i++) {
				int u = amp;
				// Parsed as (bit set and first frame) or last frame, so the last frame of the
				// second half is always softened and the first only for a 1 bit.
				if (bits[bi] == true && i == 0 || i + 1 == samples / 2) {
					u = amp == 0xFF ? amp - 63 : amp + 63;
				}
				data[di++] = (byte) u;
				data[di++] = (byte) u;
			}
		}
		for (int i = 0; i < samples * 2; i++) {
			data[di++] = (byte) 0x80;
			data[di++] = (byte) 0x80;
		}
		return data;
	}

	private byte[] encodeSineWaveAsPCM(int freq, int msec, int amp) {
		// The sine argument is PI / (periodSize / 2) * i, one full cycle per periodSize frames;
		// 1000 Hz gives 44 frames, and 100 ms gives 4410 frames, or 8820 bytes.
		int periodSize = getSampleRate() / freq;
		int packetSize = getSampleRate() * msec / 1000;
		byte[] data = new byte[packetSize * 2];
		logD("Encode " + freq + "Hz sine wave for " + msec + "ms");
		int di = 0;
		for (int i = 0; i < packetSize; i++) {
			double x = Math.sin(Math.PI / (double) (periodSize / 2) * i);
			// With amp 127 each value lies between 0 and 254, centred on 127.
			int b = (int) (x * amp) + 127;
			data[di++] = (byte) b;
			data[di++] = (byte) b;
		}
		return data;
	}

	public synchronized void playSineWave(int freq, int msec) throws IOException {
		byte[] content = encodeSineWaveAsPCM(freq, msec, 127);
		mPlayQueue.add(content);
		mAudioPlayer.interrupt();
	}

	public synchronized void flush() throws IOException {
		// Holds the object lock while waiting, so play, playSineWave and stop from other threads
		// block until the queue drains or an error is thrown.
		while (!mPlayQueue.isEmpty()) {
			if (mPlaying == false) {
				throw new IOException("The stream is closed");
			}
			if (mError != null) {
				throw mError;
			}
			SystemClock.sleep(10);
		}
	}

	public synchronized void play(byte[] blib, int offset, int size) throws IOException {
		byte[] pcm = encodeAsPCM(blib, offset, size);
		mPlayQueue.add(pcm);
		mAudioPlayer.interrupt();
	}

	public synchronized void play(byte[] blib) throws IOException {
		play(blib, 0, blib.length);
	}

	public synchronized void start() {

	}

	public synchronized void stop() {
		try {
			// Items still queued are dropped, and the loop stops after its next wake.
			mPlaying = false;
			mPlayQueue.clear();
			mAudioPlayer.interrupt();
		} catch (Exception e) {
		} finally {
			SystemClock.sleep(250); // Wait playing thread leave
		}
	}
}
