/*
 * Starts the licence server stub on a port the system picks before each test and stops it after,
 * then checks how LicenseRequestService turns the server's answers into exceptions. A refusal
 * comes back as IllegalStateException carrying the server's message, and a request to a wrong path
 * comes back as IOException naming the HTTP status.
 */
package msh.app.lib.license;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import msh.lib.base.ContextAdapter;
import msh.zr.stub.licenseserver.LicenseServerStub;

import org.junit.jupiter.api.*;

/** Asks the licence server stand-in on a free localhost port. */
class LicenseRequestServiceTest {

    /**
     * Both tests send this same request; its values are not checked here.
     */
    private static final LicenseRequest REQUEST = new LicenseRequest(1, "test-app", "01-TEST-0001", "1.0.0",
            "DEMO", "(none)", 3, 1, "example.test", 1);

    private final ContextAdapter context = new ContextAdapter();
    private HttpServer server;
    private String address;

    @BeforeEach
    void setUp() throws IOException {
        // Each test builds its service after this, so the mapper is already in the context.
        context.put(ObjectMapper.class, new ObjectMapper());
        // Port 0 asks the system for a free port; the port actually bound is read back into the
        // address.
        server = LicenseServerStub.start(0);
        address = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    @Test
    void refusalComesBackAsExceptionWithTheServersMessage() {
        LicenseRequestService service = new LicenseRequestService(context, address + "/");
        // With a trailing slash on the base, the API path is joined without a doubled slash.
        assertEquals(address + "/api/v1/license/request", service.getApiUrl());

        Exception refusal = assertThrows(IllegalStateException.class, () -> service.get(REQUEST));
        assertTrue(refusal.getMessage().contains(LicenseServerStub.REFUSAL_MESSAGE), refusal.getMessage());
    }

    @Test
    void httpErrorStatusComesBackAsExceptionWithTheStatus() {
        // Under this base path the stub answers 404, which the service reports as an IOException.
        LicenseRequestService service = new LicenseRequestService(context, address + "/elsewhere");

        Exception error = assertThrows(IOException.class, () -> service.get(REQUEST));
        assertTrue(error.getMessage().contains("HTTP 404"), error.getMessage());
    }

}
