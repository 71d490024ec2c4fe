/*
 * Builds a per-machine identifier from the serial returned by the Windows or Mac OS helper, or
 * else from network interface hardware addresses. That source string is SHA-1 hashed and passed
 * through a chained byte mix that prepends a version byte. The result is cached in a static field
 * on first request. Equality and hashing compare the raw bytes, and `toString` shows a SHA-1
 * checksum of them in hex.
 */
package name.belvaza.libraries.license.crypto;

import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * A platform-dependent identifier to "uniquely" identify the current node.
 */
public class NodeID {

	private byte[] raw;

	private NodeID(byte[] byteId) {
		raw = byteId;
	}

	@SuppressWarnings("unused")
	private NodeID() {
	}

	/**
	 * Filled on the first call to `getCurrentNodeID` and reused afterwards.
	 */
	private static NodeID currentNodeID = null;

	public static NodeID getCurrentNodeID() {
		if (currentNodeID == null) {
			currentNodeID = new NodeID(computeCurrentNodeID());
		}
		return currentNodeID;
	}

	private static Charset utf8 = Charset.forName("utf8");

	static byte[] computeCurrentNodeID() {
		String uidstr = null;
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			uidstr = WindowsSerialNumber.getUid();
		}
		// Checked after the Windows test, so a Mac OS result replaces any earlier value.
		if (System.getProperty("os.name").toLowerCase().contains("mac os")) {
			uidstr = MacOSXSerialNumber.getUid();
		}
		if (uidstr == null) {
			// Other platforms: derive the ID from the hardware addresses of
			// the network interfaces.
			int count = 0;
			try {
				uidstr = "mac:";
				Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
				// The first interface is read before the loop, and each pass appends the
				// previously read one. With a single interface the loop body never runs and count
				// stays 0.
				NetworkInterface nic = nics.hasMoreElements() ? nics.nextElement() : null;
				while (nics.hasMoreElements()) {
					uidstr = uidstr + new String(nic.getHardwareAddress(), utf8);
					count++;
					nic = nics.nextElement();
				}
			} catch (SocketException noe) {
				// Failed. Fall back.
			}
			if (count > 0) {
				// OK.
			} else {
				uidstr = null;
			}
		}
		if (uidstr == null) {
			throw new RuntimeException("Computing Node ID cannot be determined.");
		} else {
			// The source string is hashed as UTF-8 into 20 bytes before mixing.
			byte[] digest = CryptoHelper.getSha1Digest().digest(uidstr.getBytes(utf8));
			return secretPermutation(digest);
		}
	}

	/**
	 * Each output byte is the input byte XORed with the low byte of its product with the previous
	 * output byte. For example, with buff[0]=1 and input 3, 5 the output is 1, 0, 5.
	 */
	private static byte[] secretPermutation(byte[] bytes) {
		byte VERSION_NUMBER = 1;
		int len = bytes.length; // 20 for SHA1
		byte[] buff = new byte[len + 1];
		buff[0] = VERSION_NUMBER;
		for (int i = 0; i < len; i++) {
			buff[i + 1] = bytes[i];
			buff[i + 1] = (byte) (buff[i + 1] ^ ((int) bytes[i] * (int) buff[i]));
		}
		return buff;
	}

	byte[] toBytes() {
		return raw;
	}

	/**
	 * Get a text description of this object.
	 */
	@Override
	public String toString() {
		// BigInteger treats the checksum as signed, so the hex text starts with '-' when the top
		// bit is set.
		return String.format("NodeID [%s]", (new BigInteger(getChecksum()).toString(16)));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(raw);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof NodeID))
			return false;
		NodeID other = (NodeID) obj;
		if (!Arrays.equals(raw, other.raw))
			return false;
		return true;
	}

	/**
	 * Get the checksum of this NodeID (currently it is a SHA1).
	 */
	public byte[] getChecksum() {
		MessageDigest digest = CryptoHelper.getSha1Digest();
		synchronized (digest) {
			return digest.digest(this.raw);
		}
	}

}
