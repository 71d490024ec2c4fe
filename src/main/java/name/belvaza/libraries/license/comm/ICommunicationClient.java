package name.belvaza.libraries.license.comm;

import java.io.IOException;

/**
 * Sends requests to the registration server.
 */
public interface ICommunicationClient {

	/**
	 * Send a JSON request and wait for the reply.
	 * 
	 * @param requestName
	 *            the name of the request, such as "registration_request"
	 * @param jsonRequest
	 *            the request as JSON
	 * @return the server's reply
	 * @throws IOException
	 *             when the server cannot be reached or does not reply with success; the message is
	 *             the server's text.
	 */
	String send(String requestName, String jsonRequest) throws IOException;
}
