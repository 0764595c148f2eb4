/*
 * Sends a licence request as JSON by HTTP POST to the licence server and turns the reply into a
 * LicenseResponse. The constructor takes the ObjectMapper from the context and builds the endpoint
 * URL once. get then serialises the request and sends it. It rejects a non-2xx status with an
 * IOException, and a missing or ungranted answer with an IllegalStateException.
 */
package msh.app.lib.license;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;

import msh.lib.base.iface.IContext;

/**
 * Asks the licence server for a licence; a refusal or an HTTP error comes back as an exception with the reason.
 */
public class LicenseRequestService {

    public static final String API_PATH = "/api/v1/license/request";

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final ObjectMapper objectMapper;
    private final String apiUrl;
    /**
     * One HTTP/1.1 client serves every get call; connecting is limited to 10 seconds, while
     * TIMEOUT bounds each whole request.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** @param licenseServerAddress e.g. "http://localhost:8095" */
    public LicenseRequestService(IContext context, String licenseServerAddress) {
        // Throws NoSuchElementException when the context holds no ObjectMapper, so the service
        // cannot be built without one.
        this.objectMapper = Optional.ofNullable(context.get(ObjectMapper.class))
                .map(ObjectMapper.class::cast)
                .orElseThrow();
        this.apiUrl = licenseServerAddress.replaceAll("/+$", "") + API_PATH;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    /** IOException when unreachable or on an HTTP error; IllegalStateException with the server's reason on refusal. */
    public LicenseResponse get(LicenseRequest request) throws Exception {
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(apiUrl))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(request)))
                .build();
        HttpResponse<String> httpResponse =
                httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Integer division accepts any status from 200 to 299; 404 / 100 = 4, which throws with
        // the body as the reason.
        if (httpResponse.statusCode() / 100 != 2)
            throw new IOException(String.format("License server %s answered HTTP %d: %s",
                    apiUrl, httpResponse.statusCode(), httpResponse.body()));
        LicenseResponse response = objectMapper.readValue(httpResponse.body(), LicenseResponse.class);
        // A JSON null body reads as a null response and counts as a refusal; a null or blank
        // message is replaced by "no reason given.".
        if (response == null || !response.isGranted())
            throw new IllegalStateException("The license server refused the request: "
                    + Optional.ofNullable(response).map(LicenseResponse::getMessage)
                            .filter(message -> !message.isBlank()).orElse("no reason given."));
        return response;
    }

}
