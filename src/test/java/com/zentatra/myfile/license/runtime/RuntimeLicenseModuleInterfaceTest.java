/*
 * Checks that deleting a license asks the registration server first and removes the local file
 * only when the server answers with success. Configuration is static state shared across tests:
 * useEndpoint rewrites it to point at a local TestRegistrationServer, and the @After method
 * reloads the bundled properties so later tests see the normal endpoint again.
 */
package com.zentatra.myfile.license.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zentatra.myfile.license.Configuration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import name.belvaza.libraries.license.License;
import name.belvaza.libraries.license.comm.TestRegistrationServer;
import name.belvaza.libraries.license.exceptions.LicensePolicyException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuntimeLicenseModuleInterfaceTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Gives readConfiguration a one-line properties text that names only the registration
	 * endpoint.
	 */
	private static void useEndpoint(String endpoint) throws Exception
	{
		Configuration.readConfiguration(new ByteArrayInputStream(
			("runner.registrationEndpoint=" + endpoint).getBytes(StandardCharsets.UTF_8)));
	}

	@After
	public void restoreConfiguration() throws Exception
	{
		Configuration.readConfiguration(
			Configuration.class.getResourceAsStream("/runner_configuration.properties"));
	}

	@Test
	public void deleteLicenseRemovesTheFileOnlyWhenTheServerAgrees() throws Exception
	{
		File licenseFile = new File(tmp.getRoot(), "license");
		System.setProperty(License.LICENSE_FILE_LOCATION_KEY, licenseFile.getPath());
		// With no license file, deleteLicense returns a LicensePolicyException instead of throwing
		// it.
		assertTrue(RuntimeLicenseModuleInterface.deleteLicense() instanceof LicensePolicyException);

		// A license for another machine: it is released, never checked.
		License license = new License();
		license.productId = "myfile";
		license.nodeChecksum = new byte[20];
		license.store();
		try (TestRegistrationServer server =
			new TestRegistrationServer(403, "text/plain", "Licence still in use"))
		{
			useEndpoint(server.getEndpoint());
			// The server's 403 text comes back as the returned exception's message, the request
			// goes to the deletion path, and the file is kept.
			assertEquals("Licence still in use", RuntimeLicenseModuleInterface.deleteLicense().getMessage());
			assertEquals("/hxlicense/license_deletion_request", server.lastPath);
			assertTrue(server.lastBody, server.lastBody.contains("\"productId\":\"myfile\""));
			assertTrue(licenseFile.exists());
		}
		try (TestRegistrationServer server = new TestRegistrationServer(200, "application/json", "{}"))
		{
			useEndpoint(server.getEndpoint());
			// A null result means the deletion succeeded, and only then is the file gone.
			assertNull(RuntimeLicenseModuleInterface.deleteLicense());
			assertFalse(licenseFile.exists());
		}
	}
}
