/*
 * Sends a JSON request to the registration server as an HTTP POST to the endpoint, a slash and the
 * request name, and returns the reply body as text. Any reply outside the 2xx range becomes an
 * IOException instead.
 */
package name.belvaza.libraries.license.comm;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Posts requests over HTTP to endpoint + "/" + the request's name.
 */
public class CommClient implements ICommunicationClient {

	private final String endpoint;

	public CommClient(String endpoint) {
		this.endpoint = endpoint;
	}

	@Override
	public String send(String requestName, String jsonRequest) throws IOException {
		HttpPost hreq = new HttpPost(endpoint + "/" + requestName);
		hreq.setEntity(new StringEntity(jsonRequest, ContentType.APPLICATION_JSON));
		// A new HTTP client is created for each call and closed together with the response when
		// the call ends.
		try (CloseableHttpClient hclient = HttpClients.createDefault();
				CloseableHttpResponse hresp = hclient.execute(hreq)) {
			// A reply with no body reads as the empty string, so the error below falls back to the
			// status line.
			String payload = hresp.getEntity() == null ? "" : EntityUtils.toString(hresp.getEntity());
			// Integer division keeps only the status class: 204 / 100 is 2 and passes, while 404 /
			// 100 is 4 and fails.
			if (hresp.getStatusLine().getStatusCode() / 100 != 2) {
				// The server's text is its reason, and the user reads it.
				throw new IOException(payload.isEmpty() ? hresp.getStatusLine().toString() : payload);
			}
			return payload;
		}
	}
}
