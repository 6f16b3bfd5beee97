/*
 * Cleans the text of a chat model's answer after the call, for models whose reported name contains
 * the configured name. onResponse strips a Markdown code fence and turns an answer holding the
 * NOT_FOUND_IN_RAG marker into an empty object. It renames the "_package" and "_extends" keys and
 * drops schema and quote members. It then writes the result back into the AiMessage itself through
 * reflection, so every later reader of that response sees the cleaned text. The static helpers
 * each remove one string member by regex, so they also work on text that is not valid JSON.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.builder.model;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.listener.ChatModelResponseContext;

import fr.belmerix.gind.commons.utils.json.JSONHelper;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONResponseFormatListener implements ChatModelListener {

    private static final Logger LOG = LoggerFactory.getLogger(JSONResponseFormatListener.class.getName());

    private final String modelName;

    public JSONResponseFormatListener(String modelName) {
        this.modelName = modelName;
    }

    @Override
    public void onResponse(ChatModelResponseContext responseContext) {
        try {
            // The response's model name only has to contain the configured one, so a configured
            // "abc" also matches "abc-v2".
            if (responseContext.chatResponse().modelName().contains(modelName)) {
                LOG.trace("Wrapping response to convert JSON for model {}", modelName);
                String jsonResponse = responseContext.chatResponse().aiMessage().text();
                if (jsonResponse == null) {
                    LOG.debug("Skipping JSON cleanup because model {} returned no text", modelName);
                    return;
                }
                // The "```json" case is checked first. The generic branch would otherwise keep the
                // "json" tag in the text. Example: "```json\n{...}\n```" becomes "{...}". Without a
                // closing fence, as in a truncated answer, the text after the opening one is kept.
                if (jsonResponse.indexOf("```json") >= 0) {
                    int begin = jsonResponse.indexOf("```json") + "```json".length();
                    int end = jsonResponse.lastIndexOf("```");
                    jsonResponse = jsonResponse.substring(begin, end < begin ? jsonResponse.length() : end).strip();
                } else if (jsonResponse.indexOf("```") >= 0) {
                    // A fence with another tag, as in "```xml\n...\n```", keeps "xml" at the start
                    // of the remaining text.
                    int begin = jsonResponse.indexOf("```") + "```".length();
                    int end = jsonResponse.lastIndexOf("```");
                    jsonResponse = jsonResponse.substring(begin, end < begin ? jsonResponse.length() : end).strip();
                }

                // Any occurrence of the marker replaces the whole text with "{}" and stores "true"
                // under the same key in the context attributes, where later code can read the
                // flag.
                if (jsonResponse.contains("NOT_FOUND_IN_RAG")) {
                    jsonResponse = "{}";
                    responseContext.attributes().put("NOT_FOUND_IN_RAG", "true");
                }

                jsonResponse = jsonResponse.replaceAll("\"_package\"", "\"package\"");
                jsonResponse = jsonResponse.replaceAll("\"_extends\"", "\"extends\"");
                // Matches only this exact spacing with a trailing comma; other forms of the member
                // are removed by remove("$schema") below once the text parses.
                jsonResponse = jsonResponse.replace("\"$schema\": \"https://json-schema.org/draft/2020-12/schema\",", "");

                // Text that is not a valid object skips the rebuild and gets only the string-level
                // removals below; a valid one is re-serialized with a two-space indent.
                if (JSONHelper.isJSONObjectValid(jsonResponse)) {
                    JSONObject jsonObject = new JSONObject(jsonResponse);
                    jsonObject.remove("$schema");
                    if (jsonObject.has("quotes"))
                        jsonObject.remove("quotes");
                    if (jsonObject.has("_ragSnippetsUsed"))
                        jsonObject.remove("_ragSnippetsUsed");
                    jsonResponse = jsonObject.toString(2);
                }

                // The contains tests are only prefilters: "quote" is also found inside
                // "quoted_snippet" or inside values, and the regex then simply removes nothing.
                // Example: "{\n  \"quote\": \"x\",\n  \"id\": 1\n}" becomes "{\"id\": 1\n}",
                // because the whitespace on both sides of the pair is consumed too.
                if (jsonResponse.contains("quote"))
                    jsonResponse = removeIndesirableAttributeInJSON(jsonResponse, "quote");
                if (jsonResponse.contains("source_snippet"))
                    jsonResponse = removeSourceSnippets(jsonResponse);
                if (jsonResponse.contains("quoted_snippet"))
                    jsonResponse = removeQuotedSnippets(jsonResponse);
                LOG.trace("JSON response after cleanup: {}", jsonResponse);

                // Replace the text of the AI message in place through reflection
                Field textField = AiMessage.class.getDeclaredField("text");
                textField.setAccessible(true);
                ReflectionHelper.setFieldValue(responseContext.chatResponse().aiMessage(), textField, jsonResponse);
            }
        } catch (Exception e) {
            // Any failure, such as a missing field, is rethrown unchecked, and the default
            // onResponse call below is then not reached.
            throw new RuntimeException(e);
        }
        ChatModelListener.super.onResponse(responseContext);
    }

    /**
     * Removes every "name": "..." pair followed by a comma, across lines. The value is matched as
     * one JSON string, so the match never runs into the following members. A pair with no
     * trailing comma is kept. Null or blank input is returned as is.
     */
    public static String removeIndesirableAttributeInJSON(String json, String attributeName) {
        if (json == null || json.isBlank())
            return json;
        // The name enters the pattern unquoted, so it is read as regex syntax; (?s) and the escape
        // alternative let a value span lines and hold \" without ending the match early.
        return json.replaceAll("(?s)\\s*\"" + attributeName + "\"\\s*:\\s*\"(?:[^\"\\\\]|\\\\.)*\",\\s*", "");
    }

    /**
     * Same as removeIndesirableAttributeInJSON(json, "source_snippet"), since that name holds no
     * regex metacharacters.
     */
    public static String removeSourceSnippets(String json) {
        if (json == null || json.isBlank())
            return json;
        return json.replaceAll("(?s)\\s*\"source_snippet\"\\s*:\\s*\"(?:[^\"\\\\]|\\\\.)*\",\\s*", "");
    }

    /**
     * Same as removeIndesirableAttributeInJSON(json, "quoted_snippet").
     */
    public static String removeQuotedSnippets(String json) {
        if (json == null || json.isBlank())
            return json;
        return json.replaceAll("(?s)\\s*\"quoted_snippet\"\\s*:\\s*\"(?:[^\"\\\\]|\\\\.)*\",\\s*", "");
    }
}
