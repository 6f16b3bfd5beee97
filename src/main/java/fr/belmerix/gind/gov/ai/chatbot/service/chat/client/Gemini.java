/*
 * Sends a single text prompt to Google's generateContent endpoint and returns the reply text. The
 * API key is resolved on each call from the request context or the environment. extractJson strips
 * a markdown fence so callers can parse a model reply as JSON. Image input is not handled:
 * askImage returns null and the two picture methods throw.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.chat.client;

import fr.belmerix.gind.commons.utils.rest.HTTPClientUtil;
import fr.belmerix.gind.gov.ai.chatbot.service.chat.AiChatClientItf;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPictureInput;

import jakarta.ws.rs.NotSupportedException;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat client calling the Google Gemini API.
 */
public class Gemini implements AiChatClientItf {

    String googleKey = null;

    public Gemini() {
    }

    /**
     * The user key from the Gemini context wins when it is non-blank and is trimmed; otherwise
     * GOOGLE_API_KEY is returned as is, and with neither set the call fails.
     */
    public String getGoogleKey(GJaxbContext context) throws Exception {
        if (context.getGoogleGeminiContext() != null && context.getGoogleGeminiContext().getUserKey() != null && !context.getGoogleGeminiContext().getUserKey().isBlank()) {
            return context.getGoogleGeminiContext().getUserKey().trim();
        } else if (System.getenv("GOOGLE_API_KEY") != null) {
            return System.getenv("GOOGLE_API_KEY");
        } else {
            throw new Exception("Impossible to find Google Keys !!!");
        }
    }

    @Override
    public String ask(String message, GJaxbContext context) throws Exception {
        // The key is resolved before anything is built, so a missing key fails without sending a
        // request.
        String googleKey = getGoogleKey(context);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // The body has the shape {"contents":[{"parts":[{"text":message}]}]}, with one content
        // holding one text part.
        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("contents", new JSONArray());
        JSONObject content = new JSONObject();
        jsonRequest.getJSONArray("contents").put(content);
        content.put("parts", new JSONArray());
        JSONObject part = new JSONObject();
        content.getJSONArray("parts").put(part);
        part.put("text", message);
        System.out.println("request: \n" + jsonRequest);
        // The key travels as a query parameter, and the gemini-pro model on v1beta is fixed in the
        // address.
        String geminiAddress ="https://generativelanguage.googleapis.com/v1beta/models/gemini-pro:generateContent?key=" + googleKey;
        HttpResponse<String> response = HTTPClientUtil.sendHTTPRequest(HTTPClientUtil.HTTPProtocol.POST, geminiAddress, jsonRequest, null, headers);
        System.out.println("response: \n" + response.body());
        // The answer is read from choices[0].message.content; org.json's get methods throw
        // JSONException when a field is missing, and so does an empty choices array.
        JSONObject jsonResponse = new JSONObject(response.body());
        JSONArray choices = jsonResponse.getJSONArray("choices");
        JSONObject firstChoice = choices.getJSONObject(0);
        JSONObject messageResponse = firstChoice.getJSONObject("message");
        return messageResponse.getString("content");
    }

    // Strips a markdown code fence around the JSON, if any
    @Override
    public String extractJson(String msgResponse, GJaxbContext context) throws Exception {
        String jsonResponse = msgResponse;
        // For "Here: ```json {\"a\":1} ```" the text between the first "```json" and the last
        // "```" is kept and stripped, giving {"a":1}; without a closing fence the text runs to
        // the end. Text without a fence is returned unchanged.
        if (msgResponse.indexOf("```json") >= 0) {
            int begin = msgResponse.indexOf("```json") + "```json".length();
            int end = msgResponse.lastIndexOf("```");
            jsonResponse = msgResponse.substring(begin, end < begin ? msgResponse.length() : end).strip();
        } else if (msgResponse.indexOf("```") >= 0) {
            // The plain-fence case follows the same rule, so "```{\"a\":1}```" gives begin 3 and
            // end 10, yielding {"a":1}.
            int begin = msgResponse.indexOf("```") + "```".length();
            int end = msgResponse.lastIndexOf("```");
            jsonResponse = msgResponse.substring(begin, end < begin ? msgResponse.length() : end).strip();
        }
        return jsonResponse;
    }

    @Override
    public String askImage(String message, GJaxbContext context) throws Exception {
        // Returning null means callers get no answer text rather than an exception.
        return null;
    }

    @Override
    public String describeImages(String message, List<GJaxbPictureInput> pictures, GJaxbContext context) throws Exception {
        // This always throws the JAX-RS NotSupportedException, whatever the input.
        throw new NotSupportedException("Operation not supported on Google Bard (switch to Chat GPT)");
    }

    @Override
    public String askOnTextsAndImages(List<String> message, List<GJaxbPictureInput> pictures, GJaxbContext context) throws Exception {
        // Mixed text and picture input is refused in the same way as describeImages.
        throw new NotSupportedException("Operation not supported on Google Bard (switch to Chat GPT)");
    }
}
