/*
 * Holds a generic item reference that the model fills in wherever a result points at another item,
 * such as role functions and sensor references. Each Description text is included in the output
 * schema given to the model.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;

public class AIItem extends AIPojo {

    @JsonProperty("id")
    @Description("the identifier of the item")
    public String id;

    @JsonProperty("name")
    @Description("the name of the item")
    public String name;

    /**
     * Kept as plain text; no code here parses or checks the {namespace}localpart form.
     */
    @JsonProperty("type")
    @Description("the type of the item (must be a QName describe as a string like this: {namespace}localpart )")
    public String type;

    @JsonProperty("description")
    @Description("the description of the item")
    public String description;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
