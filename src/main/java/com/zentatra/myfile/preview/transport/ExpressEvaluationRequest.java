package com.zentatra.myfile.preview.transport;

import name.belvaza.libraries.license.crypto.NodeID;

/**
 * The request for an evaluation key for this machine, sent as JSON.
 */
public class ExpressEvaluationRequest {
	public String productId;
	public NodeID nid;
	public String comments;
}
