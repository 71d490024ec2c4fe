package com.zentatra.myfile.preview.transport;

/**
 * The registration server's reply to an express evaluation request, read from JSON.
 */
public class ExpressEvaluationResponse {
	/**
	 * The checksum of the NodeID the key was issued for.
	 */
	public byte[] nodeChecksum;
	public String productKey;
}
