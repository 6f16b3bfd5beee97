/*
 * Fetches a random Unsplash photo matching a search query and downloads its image bytes into an
 * external-resource object. It also converts image bytes to and from Base64. getRandomPhotos
 * builds the request URL from environment variables and reads the photo id and "regular" image URL
 * from the JSON reply. It then hands these to uploadUrl, which makes a second GET for the image
 * itself. One lazily created instance holds the access key, read from the environment.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.util;

import fr.belmerix.gind.commons.utils.rest.HTTPClientUtil;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;

public class PhotosHelper {

    private String unsplash_api_key = null;
    /**
     * Created on the first getInstance call, so the key is read only once and later environment
     * changes are not seen.
     */
    private static PhotosHelper INSTANCE = null;

    private PhotosHelper() {
        if (System.getenv("UNSPLASH_ACCESS_KEY") != null) {
            this.unsplash_api_key = System.getenv("UNSPLASH_ACCESS_KEY");
        }
    }

    public static PhotosHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PhotosHelper();
        }
        return INSTANCE;
    }

    public GJaxbExternalResourceType getRandomPhotos(String query) throws Exception {
        GJaxbExternalResourceType res = null;

        // Without an access key no request is made, and the caller gets null instead of an
        // exception.
        if (this.unsplash_api_key == null) {
            return null;
        }

        // Spaces in the query become %20, so "red car" is sent as query=red%20car;
        // UNSPLASH_BASE_URL replaces the default host when it is set.
        String address = java.util.Objects.requireNonNullElse(System.getenv("UNSPLASH_BASE_URL"), "https://api.unsplash.com") + "/photos/random/?client_id=" + this.unsplash_api_key + "&query=" + query.replaceAll(" ", "%20");

        java.net.http.HttpResponse<String> response = HTTPClientUtil.sendHTTPRequest(HTTPClientUtil.HTTPProtocol.GET, address, null, null, null, null);
        int statusCode = response.statusCode();
        // Any status other than 200 leaves res null; a reply without id, urls or regular makes the
        // JSON getters throw.
        if (statusCode == 200) {
            String responseBody = response.body();
            JSONObject respObj = new JSONObject(responseBody);
            String id = respObj.getString("id");
            JSONObject urls = respObj.getJSONObject("urls");
            String imgRegularUrl = urls.getString("regular");

            System.out.println("Réponse de l'API Unsplash :");
            System.out.println(responseBody);

            res = PhotosHelper.uploadUrl(imgRegularUrl, id, "image/jpg");
        }

        return res;
    }

    public static GJaxbExternalResourceType uploadUrl(String imgRegularUrl, String id, String type) throws IOException, InterruptedException {
        GJaxbExternalResourceType res = null;

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(imgRegularUrl));
        requestBuilder = requestBuilder.GET();
        HttpResponse<byte[]> responseImgRegular = HttpClient.newBuilder().build().send(requestBuilder.build(), HttpResponse.BodyHandlers.ofByteArray());
        int statusCodeImgRegular = responseImgRegular.statusCode();
        // A result is built only on a 200 reply, otherwise null is returned; the content type
        // comes from the caller, not the response.
        if (statusCodeImgRegular == 200) {
            res = new GJaxbExternalResourceType();
            res.setId(id);
            res.setContentType(type);
            res.setData(responseImgRegular.body());
        }

        return res;
    }

    public static String encodeImageTOBase64FromFile(File file) throws IOException {
        // Lire les octets du fichier image
        byte[] fileContent = Files.readAllBytes(file.toPath());
        // Encoder le contenu du fichier en base64
        return Base64.getEncoder().encodeToString(fileContent);
    }

    public static byte[] decodeImageFromBase64ToFile(String bufferBase64) throws IOException {

        // Strips a data URL prefix, so only the text after "base64," is decoded; input without
        // that marker is decoded whole.
        if (bufferBase64.contains("base64,")) {
            bufferBase64 = bufferBase64.substring(bufferBase64.indexOf("base64,") + "base64,".length(), bufferBase64.length());
        }
        // Decoder le contenu du fichier en base64
        return Base64.getDecoder().decode(bufferBase64);
    }
}
