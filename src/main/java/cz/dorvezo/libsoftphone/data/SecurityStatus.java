package cz.dorvezo.libsoftphone.data;

/**
 * The media security of a call, stream by stream, as the SDK reports it in the call's
 * {@code security} transient.
 */
public class SecurityStatus {

	public enum State {
		Unencrypted,
		Encrypted
	}

	public enum KeyExchange {
		None,
		SDES,
		DTLS,
		ZRTP
	}

	public static class CipherSuite {
		public String description;
	}

	public static class ZrtpCache {
		/** 0x01: the user verified the SAS; 0x10: the PBX is trusted */
		public int flags;
	}

	public static class Zrtp {
		public boolean mitm;
		public ZrtpCache cache = new ZrtpCache();
		public boolean confirmInfoValid;
		public String confirmInfoSas;
		public String confirmInfoFromMitmSas;
	}

	public static class Stream {
		/**
		 * The defaults describe an unencrypted stream with no key exchange.
		 */
		public State state = State.Unencrypted;
		/** whether the stream flows */
		public boolean active;
		public KeyExchange keyExchange = KeyExchange.None;
		public CipherSuite cipherSuite = new CipherSuite();
		/** null unless the keys are exchanged by ZRTP */
		public Zrtp zrtp;
	}

	/**
	 * Both streams start out present even for a call without video; check active.
	 */
	public Stream audio = new Stream();
	public Stream video = new Stream();
}
