// Stands in for the native SIP engine (libsoftphone): call audio (mute, routes through the voice
// unit, EngineVoice) and voice message recording (silence, as the stand-in has no microphone).
package cz.dorvezo.libsoftphone;

import android.os.SystemClock;

import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class EngineAudio {
	private static boolean sMuted;

	private EngineAudio() {
	}

	/**
	 * Forgets the choices of the last run, when the engine starts.
	 */
	static synchronized void reset() {
		sMuted = false;
		stopRecording();
	}

	static boolean isMuted() {
		return sMuted;
	}

	static void setMuted(boolean muted) {
		if (sMuted == muted)
			return;
		sMuted = muted;
		Engine.calls().mediaChanged();
	}

	/**
	 * @return the routes there are: the voice unit's route manager knows them
	 */
	static AudioRoute[] availableRoutes() {
		return EngineVoice.availableRoutes();
	}

	static AudioRoute currentRoute() {
		return EngineVoice.currentRoute();
	}

	/**
	 * Hands the user's choice to the voice unit's route manager; its report of the new route goes to
	 * the app's listeners.
	 */
	static void setRoute(AudioRoute route) {
		EngineVoice.setRoute(route);
	}

	// ---- voice messages: the stand-in has no microphone to record; it records silence, an Ogg Opus
	// file as long as the recording

	/** 20 ms of silence: Opus, CELT full band, mono, one frame. */
	private static final byte[] SILENT_FRAME = {(byte) 0xF8, (byte) 0xFF, (byte) 0xFE};
	private static final int FRAME_SAMPLES = 960;
	private static final int PRE_SKIP = 312;
	private static final int FRAMES_PER_PAGE = 50;
	private static File sTarget;
	private static long sStarted;

	static synchronized boolean startRecording(File target, String codec) {
		if (sTarget != null || !"opus".equals(codec))
			return false;
		sTarget = target;
		sStarted = SystemClock.elapsedRealtime();
		return true;
	}

	static synchronized void stopRecording() {
		if (sTarget == null)
			return;
		final long frames = Math.max(1, (SystemClock.elapsedRealtime() - sStarted) / 20);
		try (OutputStream out = new FileOutputStream(sTarget)) {
			writeSilence(out, frames);
		} catch (IOException e) {
			Engine.log("Recording failed: " + e);
		}
		sTarget = null;
	}

	static synchronized boolean isRecording() {
		return sTarget != null;
	}

	/**
	 * Writes an Ogg Opus stream (RFC 7845) of the frames of silence: the header, the tags, then the audio.
	 */
	private static void writeSilence(OutputStream out, long frames) throws IOException {
		final ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).put("OpusHead".getBytes(StandardCharsets.US_ASCII))
				.put((byte) 1).put((byte) 1).putShort((short) PRE_SKIP).putInt(48000).putShort((short) 0).put((byte) 0);
		writePage(out, 2, 0, 0, new byte[][]{head.array()});
		final byte[] vendor = "libsoftphone".getBytes(StandardCharsets.US_ASCII);
		final ByteBuffer tags = ByteBuffer.allocate(16 + vendor.length).order(ByteOrder.LITTLE_ENDIAN)
				.put("OpusTags".getBytes(StandardCharsets.US_ASCII)).putInt(vendor.length).put(vendor).putInt(0);
		writePage(out, 0, 0, 1, new byte[][]{tags.array()});
		long written = 0;
		for (int page = 2; written < frames; page++) {
			final byte[][] packets = new byte[(int) Math.min(FRAMES_PER_PAGE, frames - written)][];
			Arrays.fill(packets, SILENT_FRAME);
			written += packets.length;
			writePage(out, written == frames ? 4 : 0, written * FRAME_SAMPLES, page, packets);
		}
	}

	/**
	 * Writes an Ogg page of the packets (each shorter than 255 bytes).
	 */
	private static void writePage(OutputStream out, int type, long granule, int sequence, byte[][] packets) throws IOException {
		int size = 27 + packets.length;
		for (byte[] packet : packets)
			size += packet.length;
		final ByteBuffer page = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put("OggS".getBytes(StandardCharsets.US_ASCII))
				.put((byte) 0).put((byte) type).putLong(granule).putInt(1).putInt(sequence).putInt(0).put((byte) packets.length);
		for (byte[] packet : packets)
			page.put((byte) packet.length);
		for (byte[] packet : packets)
			page.put(packet);
		int crc = 0;
		for (byte b : page.array()) {
			crc ^= (b & 0xFF) << 24;
			for (int i = 0; i < 8; i++)
				crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		page.putInt(22, crc);
		out.write(page.array());
	}
}
