/*
 * Tests LicenseService on three paths: refusing bad local licenses, sending registration requests
 * to a local TestRegistrationServer, and running an encrypted, signed application jar from memory.
 * Before each test a system property points the license file at a temporary folder, so
 * License.store writes there and each check reads from there.
 */
package name.belvaza.libraries.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import name.belvaza.libraries.license.comm.CommClient;
import name.belvaza.libraries.license.comm.TestRegistrationServer;
import name.belvaza.libraries.license.crypto.CryptoHelper;
import name.belvaza.libraries.license.crypto.NodeID;
import name.belvaza.libraries.license.exceptions.LicenseCryptoException;
import name.belvaza.libraries.license.exceptions.LicensePolicyException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File licenseFile;

	@Before
	public void pointAtTemporaryLicenseFile() {
		licenseFile = new File(tmp.getRoot(), "license");
		System.setProperty(License.LICENSE_FILE_LOCATION_KEY, licenseFile.getAbsolutePath());
	}

	/**
	 * Passes only if checkValidLicenseExistance throws a LicensePolicyException whose message
	 * contains `reason`; a normal return fails the test.
	 */
	private void assertRefused(LicenseService service, String reason) {
		try {
			service.checkValidLicenseExistance("myfile");
			fail("accepted a license that should be refused: " + reason);
		} catch (LicensePolicyException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains(reason));
		}
	}

	@Test
	public void checkRefusesMissingForeignAndExpiredLicenses() throws Exception {
		// Both the UI and the comm client are null, so the check here works from the local file
		// alone.
		LicenseService service = new LicenseService(null, null);
		assertRefused(service, "No license");

		License license = new License();
		license.productId = "otherproduct";
		// The current machine's checksum is used, so the product id is the only thing wrong.
		license.nodeChecksum = NodeID.getCurrentNodeID().getChecksum();
		license.store();
		assertRefused(service, "for product otherproduct");

		license.productId = "myfile";
		// The same License object is stored again over the file after each change, and each step
		// fixes the previous fault so that only the named reason remains.
		license.nodeChecksum = new byte[20];
		license.store();
		assertRefused(service, "another machine");

		license.nodeChecksum = NodeID.getCurrentNodeID().getChecksum();
		// Expiry is in epoch milliseconds; one second ago is already past.
		license.expiry = System.currentTimeMillis() - 1000;
		license.store();
		assertRefused(service, "expired");

		// Overwrites the file with text that is not JSON, to reach the unreadable-file refusal.
		Files.write(licenseFile.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
		assertRefused(service, "cannot be read");
	}

	@Test
	public void registrationCarriesKeyAndNodeAndShowsServerRefusal() throws Exception {
		try (TestRegistrationServer server = new TestRegistrationServer(403, "text/plain", "Key revoked")) {
			LicenseService service = new LicenseService(null, new CommClient(server.getEndpoint()));
			try {
				service.registerProductKey("myfile", "AAAA-BBBB");
				fail("registration passed a refusal");
			} catch (IOException ex) {
				assertEquals("Key revoked", ex.getMessage());
			}
			assertEquals("/hxlicense/registration_request", server.lastPath);
			assertTrue(server.lastBody, server.lastBody.contains("\"productId\":\"myfile\""));
			assertTrue(server.lastBody, server.lastBody.contains("\"productKey\":\"AAAA-BBBB\""));
			// The request carries the node id as "nid" with a "raw" array, alongside the product
			// id and key.
			assertTrue(server.lastBody, server.lastBody.contains("\"nid\":{\"raw\":["));
			// A refused registration leaves no license file behind.
			assertFalse(licenseFile.exists());
		}
	}

	@Test
	public void registrationRefusesLicenseForAnotherMachine() throws Exception {
		try (TestRegistrationServer server = new TestRegistrationServer(200, "application/json",
				"{\"productId\":\"myfile\",\"nodeChecksum\":[1,2,3]}")) {
			new LicenseService(null, new CommClient(server.getEndpoint())).registerProductKey("myfile", "KEY");
			fail("stored a license for another machine");
		} catch (LicensePolicyException ex) {
			// The license is refused before it is stored.
			assertFalse(licenseFile.exists());
		}
	}

	/**
	 * Compiles a small app that records its argument and its own resource, and packs it in a jar.
	 */
	private byte[] buildAppJar() throws IOException {
		// DemoApp puts args[0] plus the first line of greeting.txt into the demoapp.result
		// property, using the context class loader, so one value shows that both the arguments and
		// the jar's resource reached the app.
		File source = tmp.newFile("DemoApp.java");
		Files.write(source.toPath(), ("public class DemoApp { public static void main(String[] args) {"
				+ " System.setProperty(\"demoapp.result\", args[0] + new java.util.Scanner(Thread.currentThread()"
				+ ".getContextClassLoader().getResourceAsStream(\"greeting.txt\")).nextLine()); } }")
				.getBytes(StandardCharsets.UTF_8));
		// The system compiler returns 0 on success; it is only available when the tests run on a
		// JDK.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tmp.getRoot().getPath(),
				source.getPath()));
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// Closing the JarOutputStream writes the end of the archive, so toByteArray must come
		// after this block.
		try (JarOutputStream out = new JarOutputStream(jar)) {
			out.putNextEntry(new JarEntry("DemoApp.class"));
			out.write(Files.readAllBytes(new File(tmp.getRoot(), "DemoApp.class").toPath()));
			out.putNextEntry(new JarEntry("greeting.txt"));
			out.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		return jar.toByteArray();
	}

	@Test
	public void preparedAppRunsFromMemoryOnlyWithItsSignatureAndKey() throws Exception {
		byte[] key = CryptoHelper.generateEncryptionKey();
		KeyPair keys = CryptoHelper.generateSignatureKey();
		byte[] encrypted = CryptoHelper.encryptData(buildAppJar(), key);
		// The signature covers the encrypted bytes, not the plain jar.
		byte[] signature = CryptoHelper.generateSignature(encrypted, keys.getPrivate().getEncoded());
		byte[] publicKey = keys.getPublic().getEncoded();
		// Clears the property so that a value left by an earlier run cannot make the final
		// assertion pass.
		System.clearProperty("demoapp.result");

		try {
			// A wrong 46-byte signature is refused by prepareApp itself, before any thread exists.
			LicenseService.prepareApp(publicKey, key, "DemoApp", new String[] { "x" }, encrypted, new byte[46]);
			fail("ran with a wrong signature");
		} catch (LicenseCryptoException expected) {
		}
		try {
			// With a valid signature but another key, the failure comes out as a reflective or IO
			// exception before DemoApp can set its property, as the assertion after these blocks
			// checks.
			LicenseService.prepareApp(publicKey, CryptoHelper.generateEncryptionKey(), "DemoApp",
					new String[] { "x" }, encrypted, signature).start();
			fail("ran with a wrong key");
		} catch (ReflectiveOperationException | IOException expected) {
		}
		assertNull(System.getProperty("demoapp.result"));

		// "say " plus the resource line "hello" gives the expected "say hello".
		Thread app = LicenseService.prepareApp(publicKey, key, "DemoApp", new String[] { "say " }, encrypted,
				signature);
		app.start();
		// Waits for the app thread, so the property is set before the assertion reads it.
		app.join();
		assertEquals("say hello", System.getProperty("demoapp.result"));
	}
}
