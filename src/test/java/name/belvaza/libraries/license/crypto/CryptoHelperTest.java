/*
 * Tests CryptoHelper's signature, encryption and node-id functions on freshly generated keys. Each
 * test makes its own keys and checks both the success case and a refusal.
 */
package name.belvaza.libraries.license.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import name.belvaza.libraries.license.exceptions.LicenseCryptoException;

import org.junit.Test;

public class CryptoHelperTest {

	private static final byte[] DATA = "some application bytes".getBytes(StandardCharsets.UTF_8);

	@Test
	public void signatureVerifiesOnlyTheSignedData() throws Exception {
		KeyPair keys = CryptoHelper.generateSignatureKey();
		byte[] signature = CryptoHelper.generateSignature(DATA, keys.getPrivate().getEncoded());
		assertTrue(CryptoHelper.verifySignature(DATA, signature, keys.getPublic().getEncoded()));
		assertFalse(CryptoHelper.verifySignature("other".getBytes(StandardCharsets.UTF_8), signature,
				keys.getPublic().getEncoded()));
		// A null signature yields false rather than an exception.
		assertFalse(CryptoHelper.verifySignature(DATA, null, keys.getPublic().getEncoded()));
	}

	@Test
	public void decryptionNeedsTheFullKey() throws Exception {
		byte[] key = CryptoHelper.generateEncryptionKey();
		// The encryption key is 32 bytes, that is 256 bits.
		assertEquals(32, key.length);
		assertArrayEquals(DATA, CryptoHelper.decryptData(CryptoHelper.encryptData(DATA, key), key));
		try {
			// Decrypting with a 16-byte key fails with a LicenseCryptoException.
			CryptoHelper.decryptData(CryptoHelper.encryptData(DATA, key), new byte[16]);
			fail("decrypted with a short key");
		} catch (LicenseCryptoException expected) {
		}
	}

	@Test
	public void nodeIdIsStableOnThisMachine() {
		// Computing the node id twice gives equal arrays, and its checksum is 20 bytes long.
		assertArrayEquals(NodeID.computeCurrentNodeID(), NodeID.computeCurrentNodeID());
		assertEquals(20, NodeID.getCurrentNodeID().getChecksum().length);
	}
}
