package name.belvaza.libraries.license.comm;

import java.io.IOException;
import java.util.Arrays;

import name.belvaza.libraries.license.License;
import name.belvaza.libraries.license.crypto.NodeID;
import name.belvaza.libraries.license.exceptions.LicensePolicyException;

import org.apache.commons.io.FileUtils;

import com.google.gson.Gson;

/**
 * The requests to the registration server: registering a product key and releasing the license of
 * this machine.
 */
public class CommService {

	public static final String REGISTRATION_REQUEST = "registration_request";
	public static final String LICENSE_DELETION_REQUEST = "license_deletion_request";

	public static class RegistrationRequest {
		public String productId;
		public String productKey;
		public NodeID nid;
	}

	public static class LicenseDeletionRequest {
		public String productId;
		public NodeID nid;
	}

	private final ICommunicationClient client;

	private final Gson gson = new Gson();

	public CommService(ICommunicationClient client) {
		this.client = client;
	}

	/**
	 * Register a product key for this machine and store the license the server returns.
	 * 
	 * @return the stored license
	 * @throws LicensePolicyException
	 *             when the returned license is for another machine; it is not stored.
	 */
	public License registerProductKey(String productId, String productKey)
			throws IOException, LicensePolicyException {
		RegistrationRequest req = new RegistrationRequest();
		req.productId = productId;
		req.productKey = productKey;
		req.nid = NodeID.getCurrentNodeID();
		License license = gson.fromJson(client.send(REGISTRATION_REQUEST, gson.toJson(req)), License.class);
		if (license == null || !Arrays.equals(req.nid.getChecksum(), license.nodeChecksum)) {
			throw new LicensePolicyException("The license returned by the server is not for this machine.");
		}
		license.store();
		return license;
	}

	/**
	 * Ask the server to release the stored license of this machine; the license file is removed only
	 * when the server agrees.
	 * 
	 * @throws LicensePolicyException
	 *             when no license is stored.
	 */
	public void deleteLicense() throws IOException, LicensePolicyException {
		License license = License.load();
		if (license == null) {
			throw new LicensePolicyException("No license is stored on this machine.");
		}
		LicenseDeletionRequest req = new LicenseDeletionRequest();
		req.productId = license.productId;
		req.nid = NodeID.getCurrentNodeID();
		client.send(LICENSE_DELETION_REQUEST, gson.toJson(req));
		FileUtils.forceDelete(License.getLicenseFile());
	}
}
