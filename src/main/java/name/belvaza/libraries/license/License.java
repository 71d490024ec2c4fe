package name.belvaza.libraries.license;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import name.belvaza.libraries.license.exceptions.LicensePolicyException;

import org.apache.commons.io.FileUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * A license as the registration server issues it for a product key. It is stored as JSON in the
 * file named by the system property "hxlicensesys.licensefilelocation".
 */
public class License {

	public static final String LICENSE_FILE_LOCATION_KEY = "hxlicensesys.licensefilelocation";

	public String productId;

	/**
	 * The checksum of the NodeID of the machine the license was issued for.
	 */
	public byte[] nodeChecksum;

	/**
	 * Milliseconds since the epoch after which the license is expired; null for a perpetual
	 * license.
	 */
	public Long expiry;

	/**
	 * The 32-byte key that decrypts the application jar.
	 */
	public byte[] decryptionKey;

	/**
	 * The X.509-encoded DSA public key that verifies the signature of the encrypted application jar.
	 */
	public byte[] signaturePublicKey;

	public static File getLicenseFile() {
		return new File(System.getProperty(LICENSE_FILE_LOCATION_KEY));
	}

	/**
	 * Read the stored license.
	 * 
	 * @return the license, or null when none is stored.
	 * @throws LicensePolicyException
	 *             when the stored license cannot be read.
	 */
	public static License load() throws LicensePolicyException {
		File file = getLicenseFile();
		if (!file.exists()) {
			return null;
		}
		try {
			return new Gson().fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), License.class);
		} catch (IOException | JsonParseException ex) {
			throw new LicensePolicyException("The stored license cannot be read: " + ex.getMessage());
		}
	}

	public void store() throws IOException {
		FileUtils.writeStringToFile(getLicenseFile(), new Gson().toJson(this), StandardCharsets.UTF_8);
	}
}
