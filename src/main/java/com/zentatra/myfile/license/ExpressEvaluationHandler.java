/*
 * Obtains an evaluation product key from the registration server and applies it to the
 * registration window. run builds a request from the configured product id, this machine's node ID
 * and a timestamped comment, then posts it as JSON. It rejects any response that is not JSON,
 * parses the body, and accepts the key only when the returned node checksum matches the local one.
 * Each failed check throws IllegalStateException from Validate to the caller.
 */
package com.zentatra.myfile.license;

import com.google.gson.Gson;
import com.zentatra.myfile.preview.transport.ExpressEvaluationRequest;
import com.zentatra.myfile.preview.transport.ExpressEvaluationResponse;

import java.util.Arrays;
import java.util.Date;

import name.belvaza.libraries.license.crypto.NodeID;
import name.belvaza.libraries.license.ui.swing.IEvaluationHandler;
import name.belvaza.libraries.license.ui.swing.RegistrationWindow;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.Validate;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ExpressEvaluationHandler implements IEvaluationHandler
{
    @Override
    public void run(RegistrationWindow win) throws Exception
    {
        ExpressEvaluationRequest req = new ExpressEvaluationRequest();
        Gson gson = new Gson();

        // =========================================
        // Construct requests and send it to server
        // =========================================

        req.productId = Configuration.getProductId() + "-evaluation";
        req.nid = NodeID.getCurrentNodeID();
        req.comments = String.format(
            "Express Evaluation Request generated at %s", new Date());

        // The path is appended to the configured base as is, with no separator added.
        String endpoint = Configuration.getRegistrationEndpoint()
            + "/express_evaluation_request";
        CloseableHttpClient hclient = HttpClients.createDefault();
        HttpPost hreq = new HttpPost(endpoint);
        hreq.setEntity(new StringEntity(gson.toJson(req),
            ContentType.APPLICATION_JSON));

        CloseableHttpResponse hresp = hclient.execute(hreq);

        Header contentTypeHeader = hresp.getEntity().getContentType();
        // A response without a Content-Type header yields null, which the following check rejects.
        String contentType =
            contentTypeHeader == null ? null : contentTypeHeader.getValue();

        // A prefix match is used so that parameters such as "application/json; charset=UTF-8" are
        // still accepted.
        Validate.validState(
            contentType != null
                && contentType
                    .startsWith(ContentType.APPLICATION_JSON.getMimeType()),
            "Unsupported response type: %s", contentType);

        // ====================================
        // Interpret response and do sanity check
        // ====================================

        String payload = EntityUtils.toString(hresp.getEntity());
        ExpressEvaluationResponse resp = gson.fromJson(payload,
            ExpressEvaluationResponse.class);
        // The comparison is byte by byte. It keeps a key issued for another node from being
        // registered here, and the message shows both checksums in hex.
        Validate
            .validState(
                Arrays.equals(req.nid.getChecksum(), resp.nodeChecksum),
                "The server returned product key is not for this machine. we: %s, server returned: %s",
                Hex.encodeHexString(req.nid.getChecksum()),
                Hex.encodeHexString(resp.nodeChecksum));
        String productKey = resp.productKey;

        win.registerWithProductKey(productKey);
    }
}
