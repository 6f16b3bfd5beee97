// Stand-in for the platform's HTTPClientUtil: one HTTP request over java.net.http, body returned as text.
package fr.belmerix.gind.commons.utils.rest;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

public class HTTPClientUtil {

    public enum HTTPProtocol {
        GET
    }

    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    /** headers and body may be null; the callers send no credentials, so username and password are not used. */
    public static HttpResponse<String> sendHTTPRequest(HTTPProtocol protocol, String address, Map<String, String> headers,
            String body, String username, String password) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(address)).method(protocol.name(),
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers != null) {
            headers.forEach(request::header);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
