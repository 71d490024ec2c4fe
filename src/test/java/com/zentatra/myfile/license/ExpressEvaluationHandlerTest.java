/*
 * Checks that the express evaluation handler posts its request to the registration endpoint read
 * from the configuration. It also checks that the handler rejects a non-JSON reply and a key
 * issued for another machine. Each case points the configuration at a local test server.
 */
package com.zentatra.myfile.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.zentatra.myfile.preview.transport.ExpressEvaluationRequest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import name.belvaza.libraries.license.comm.TestRegistrationServer;
import name.belvaza.libraries.license.crypto.NodeID;

import org.junit.After;
import org.junit.Test;

public class ExpressEvaluationHandlerTest
{
    /**
     * Replaces the whole configuration with one that sets only the product id and the registration
     * endpoint.
     */
    static void useEndpoint(String endpoint) throws Exception
    {
        Configuration.readConfiguration(new ByteArrayInputStream(
            ("app.productId=myfile\nrunner.registrationEndpoint=" + endpoint)
                .getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Runs after each test so that a test endpoint does not leak into later tests.
     */
    @After
    public void restoreConfiguration() throws Exception
    {
        Configuration.readConfiguration(
            Configuration.class.getResourceAsStream("/runner_configuration.properties"));
    }

    private void assertRefused(String reason) throws Exception
    {
        try
        {
            // The window is reached only after every check has passed.
            new ExpressEvaluationHandler().run(null);
            fail("accepted a reply that should be refused: " + reason);
        } catch (IllegalStateException ex)
        {
            // The actual exception message is the assertion message, so a failure shows what was
            // thrown.
            assertTrue(ex.getMessage(), ex.getMessage().contains(reason));
        }
    }

    @Test
    public void nonJsonRepliesAndKeysForAnotherMachineAreRefused() throws Exception
    {
        try (TestRegistrationServer server =
            new TestRegistrationServer(403, "text/plain", "Refused"))
        {
            useEndpoint(server.getEndpoint());
            // The 403 text/plain reply is refused for its content type, yet the server has still
            // recorded the request checked below.
            assertRefused("Unsupported response type: text/plain");
            assertEquals("/hxlicense/express_evaluation_request", server.lastPath);
            ExpressEvaluationRequest req =
                new Gson().fromJson(server.lastBody, ExpressEvaluationRequest.class);
            // The configured product id is myfile, yet the request is expected to carry
            // myfile-evaluation.
            assertEquals("myfile-evaluation", req.productId);
            assertEquals(NodeID.getCurrentNodeID(), req.nid);
            assertTrue(req.comments, req.comments.startsWith("Express Evaluation Request"));
        }
        try (TestRegistrationServer server = new TestRegistrationServer(200,
            "application/json; charset=utf-8", "{\"nodeChecksum\":[1,2,3],\"productKey\":\"KEY\"}"))
        {
            useEndpoint(server.getEndpoint());
            // A well-formed reply is refused when its checksum, the bytes 1, 2 and 3, differs from
            // this machine's.
            assertRefused("not for this machine");
        }
    }
}
