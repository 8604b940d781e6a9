// Stands in for the native SIP engine (libsoftphone): the native half of cz.dorvezo.ali.Deserializer,
// data that the engine streams to Java (a file a web page opens), read from the source it came from.
package cz.dorvezo.libsoftphone;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class EngineStreams {
	/** the source of each deserializer's native peer */
	private static final Map<Object, InputStream> sSources = Collections.synchronizedMap(new WeakHashMap<>());

	private EngineStreams() {
	}

	public static void attach(Object peer, InputStream source) {
		sSources.put(peer, source);
	}

	private interface Read<T> {
		T from(InputStream source) throws IOException;
	}

	private static <T> T read(Object peer, Read<T> read) {
		try {
			return read.from(sSources.get(peer));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static int read(Object peer) {
		return read(peer, InputStream::read);
	}

	/**
	 * Reads up to max bytes into the start of the peer's direct memory.
	 *
	 * @return the count read, -1 at the end
	 */
	public static int readToDirectMem(Object peer, ByteBuffer memory, int max) {
		final byte[] chunk = new byte[Math.min(max, memory.capacity())];
		final int count = read(peer, source -> source.read(chunk));
		if (count > 0) {
			((Buffer) memory).rewind();
			memory.put(chunk, 0, count);
		}
		return count;
	}

	public static long skip(Object peer, long byteCount) {
		return read(peer, source -> source.skip(byteCount));
	}

	public static int available(Object peer) {
		return read(peer, InputStream::available);
	}

	public static void mark(Object peer, int readlimit) {
		sSources.get(peer).mark(readlimit);
	}

	public static void reset(Object peer) {
		read(peer, source -> {
			source.reset();
			return null;
		});
	}

	public static boolean markSupported(Object peer) {
		return sSources.get(peer).markSupported();
	}
}
