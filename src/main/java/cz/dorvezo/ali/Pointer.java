package cz.dorvezo.ali;

/**
 * Base of a Java object that has a native peer: the native side keeps the peer's address in
 * {@link #mPointer}; {@link #close()} lets the peer go.
 */
public abstract class Pointer implements AutoCloseable {

	/**
	 * The native side reads and writes this field; zero means there is no peer.
	 */
	@JNI
	private long mPointer;

	/**
	 * Releases the native peer; later calls do nothing.
	 */
	@Override
	public synchronized void close() {
		mPointer = 0;
	}
}
