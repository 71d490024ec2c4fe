package name.belvaza.libraries.license.crypto;

import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import name.belvaza.libraries.license.exceptions.LicenseCryptoException;

/**
 * This class provides some useful methods for cryptographic operations.
 */
@SuppressWarnings("restriction")
public class CryptoHelper {

	static {
		bypassKeylengthRestriction();
	}

	/**
	 * The lock object to be used by all static methods.
	 */
	private static Object lock = new Object();

	/**
	 * SHA1 digest object.
	 */
	private static MessageDigest sha1Digest = null;

	/**
	 * MD5 digest object.
	 */
	private static MessageDigest md5Digest = null;

	/**
	 * Get the SHA1 digest object.
	 */
	public static MessageDigest getSha1Digest() {
		synchronized (lock) {
			if (sha1Digest == null) {
				try {
					sha1Digest = MessageDigest.getInstance("SHA1");
				} catch (NoSuchAlgorithmException ex) {
					throw new RuntimeException(ex);
				}
			}
			return sha1Digest;
		}
	}

	/**
	 * Get the MD5 digest object.
	 */
	public static MessageDigest getMd5Digest() {
		synchronized (lock) {
			if (md5Digest == null) {
				try {
					md5Digest = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException ex) {
					throw new RuntimeException(ex);
				}
			}
			return md5Digest;
		}
	}

	/**
	 * Signature processor.
	 */
	private static Signature signatureProcessor = null;

	/**
	 * Signature key factory.
	 */
	private static KeyFactory signatureKeyFactory = null;

	/**
	 * AES/CFB cipher.
	 */
	private static Cipher cipher = null;

	private static Signature getSignatureProcessor() throws LicenseCryptoException {
		synchronized (lock) {
			if (signatureProcessor == null) {
				try {
					signatureProcessor = Signature.getInstance("SHA1withDSA");
				} catch (NoSuchAlgorithmException ex) {
					throw new LicenseCryptoException(ex);
				}
			}
			return signatureProcessor;
		}
	}

	private static KeyFactory getDSAKeyFactory() throws LicenseCryptoException {
		synchronized (lock) {
			if (signatureKeyFactory == null) {
				try {
					signatureKeyFactory = KeyFactory.getInstance("DSA");
				} catch (NoSuchAlgorithmException ex) {
					throw new LicenseCryptoException(ex);
				}
			}
			return signatureKeyFactory;
		}
	}

	private static Cipher getCipher() throws LicenseCryptoException {
		synchronized (lock) {
			if (cipher == null) {
				try {
					cipher = Cipher.getInstance("AES/CFB/NoPadding");
				} catch (GeneralSecurityException ex) {
					throw new LicenseCryptoException(ex);
				}
			}
			return cipher;
		}
	}

	/**
	 * Verify a signature.
	 * 
	 * @param data
	 *            the data to be checked
	 * @param signature
	 *            the signature of the data
	 * @param pubkey
	 *            certain public key to verify with
	 * @return <code>True</code> if and only if the signature is valid.
	 * @throws LicenseCryptoException
	 * @see {@link #generateSignature(byte[], byte[])}
	 */
	public static boolean verifySignature(byte[] data, byte[] signature, byte[] pubkey)
			throws LicenseCryptoException {
		if (data == null || signature == null) {
			return false;
		}
		try {
			X509EncodedKeySpec pubkeySpec = new X509EncodedKeySpec(pubkey);
			PublicKey pubkeyObj;
			KeyFactory kf = getDSAKeyFactory();
			synchronized (kf) {
				pubkeyObj = kf.generatePublic(pubkeySpec);
			}
			// Signature is NOT thread-safe.
			Signature sig = getSignatureProcessor();
			synchronized (sig) {
				sig.initVerify(pubkeyObj);
				sig.update(data);
				return sig.verify(signature);
			}
		} catch (GeneralSecurityException ex) {
			throw new LicenseCryptoException(ex);
		}
	}

	/**
	 * Generate signature.
	 * 
	 * @param data
	 * @param privkey
	 * @return the signature
	 * @throws LicenseCryptoException
	 * @see {@link #verifySignature(byte[], byte[], byte[])} and
	 *      {@link #generateSignatureKey()}
	 */
	public static byte[] generateSignature(byte[] data, byte[] privkey) throws LicenseCryptoException {
		try {
			PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(privkey);
			PrivateKey privkeyObj;
			KeyFactory kf = getDSAKeyFactory();
			synchronized (kf) {
				privkeyObj = kf.generatePrivate(privKeySpec);
			}
			// Signature is NOT thread-safe.
			Signature sig = getSignatureProcessor();
			synchronized (sig) {
				sig.initSign(privkeyObj);
				sig.update(data);
				return sig.sign();
			}
		} catch (GeneralSecurityException ex) {
			throw new LicenseCryptoException(ex);
		}
	}

	/**
	 * Decrypt data with a master key.
	 * 
	 * @param data
	 * @param masterkey
	 *            32-byte key
	 * @return The decrypted data
	 * @throws LicenseCryptoException
	 * @see {@link #encryptData(byte[], byte[])} and
	 * @see {@link #generateEncryptionKey()}
	 */
	public static byte[] decryptData(byte[] data, byte[] masterkey) throws LicenseCryptoException {
		if (masterkey == null || masterkey.length != 32) {
			throw new LicenseCryptoException("Invalid key length");
		}
		// get the IV
		byte[] biv = Arrays.copyOf(data, 16);
		IvParameterSpec iv = new IvParameterSpec(biv);
		// use the first 16-byte of the master key
		byte[] bkey = Arrays.copyOfRange(masterkey, 0, 16);
		SecretKeySpec key = new SecretKeySpec(bkey, "AES");
		// Cipher is NOT thread-safe.
		try {
			Cipher cipher = getCipher();
			synchronized (cipher) {
				cipher.init(Cipher.DECRYPT_MODE, key, iv);
				return cipher.doFinal(data, 16, data.length - 16);
			}
		} catch (GeneralSecurityException ex) {
			throw new LicenseCryptoException(ex);
		}
	}

	/**
	 * Encrypt data with a certain key.
	 * 
	 * @param data
	 * @param masterkey
	 *            32-byte key
	 * @return The encrypted data
	 * @throws LicenseCryptoException
	 * @see decryptData
	 */
	public static byte[] encryptData(byte[] data, byte[] masterkey) throws LicenseCryptoException {
		byte[] bkey = Arrays.copyOfRange(masterkey, 0, 16);
		SecretKeySpec key = new SecretKeySpec(bkey, "AES");
		// a new random IV
		byte[] biv = new byte[16];
		getSrng().nextBytes(biv);
		IvParameterSpec iv = new IvParameterSpec(biv);
		// Cipher is NOT thread-safe.
		try {
			Cipher cipher = getCipher();
			synchronized (cipher) {
				cipher.init(Cipher.ENCRYPT_MODE, key, iv);
				byte[] ciphertext = cipher.doFinal(data);
				return concatByteArrays(biv, ciphertext);
			}
		} catch (GeneralSecurityException ex) {
			throw new LicenseCryptoException(ex);
		}
	}

	/**
	 * A helper method to concat two byte arrays together.
	 */
	public static byte[] concatByteArrays(byte[] a, byte[] b) {
		byte[] buff = new byte[a.length + b.length];
		System.arraycopy(a, 0, buff, 0, a.length);
		System.arraycopy(b, 0, buff, a.length, b.length);
		return buff;
	}

	private static SecureRandom srng;

	/**
	 * Get the SecureRandom object. SecureRandom is always thread-safe.
	 */
	public static SecureRandom getSrng() {
		if (srng == null) {
			srng = new SecureRandom();
		}
		return srng;
	}

	/**
	 * Generate a new 32-byte encryption key.
	 * 
	 * @return The generated key.
	 * @see {@link #decryptData(byte[], byte[])} and
	 *      {@link #encryptData(byte[], byte[])}
	 */
	public static byte[] generateEncryptionKey() {
		byte[] buff = new byte[32];
		getSrng().nextBytes(buff);
		return buff;
	}

	/**
	 * Generate a pair of new signature keys (a private and a public key). DSA
	 * with a key size of 1024 is used.
	 * 
	 * @return The generated key-pair.
	 * @see {@link #verifySignature(byte[], byte[], byte[])} and
	 *      {@link #generateSignature(byte[], byte[])}
	 */
	public static KeyPair generateSignatureKey() {
		try {
			KeyPairGenerator kg = KeyPairGenerator.getInstance("DSA");
			kg.initialize(1024, getSrng());
			return kg.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Hacking: Bypass the JCE key-length restriction.
	 */
	public static void bypassKeylengthRestriction() {
		try {
			Field field = Class.forName("javax.crypto.JceSecurity").getDeclaredField("isRestricted");
			field.setAccessible(true);
			if (field.getBoolean(null)) {
				try {
					field.set(null, false);
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
	}

}
