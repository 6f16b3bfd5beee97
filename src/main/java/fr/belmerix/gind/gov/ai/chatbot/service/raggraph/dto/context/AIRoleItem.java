/*
 * Holds one role as the model returns it, with its human-or-computer kind and its functions as
 * generic AIItem entries. The JSON keys follow the field names, and the Description texts form the
 * schema hints.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.AIItem;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRoleForType;

import java.util.ArrayList;
import java.util.List;

public class AIRoleItem extends AIPojo {
    @JsonProperty("id")
    @Description("the id of the role (format: node-role-${UUID_V4_Random})")
    public String id;

    @JsonProperty("name")
    @Description("the name of the role")
    public String name;

    @JsonProperty("description")
    @Description("the description of the role")
    public String description;

    /**
     * Bound from the reply to the GJaxbRoleForType value; null if the key is absent.
     */
    @JsonProperty("roleType")
    @Description("the type of the role (For Human or For a Computer)")
    public GJaxbRoleForType roleType;

    /**
     * Starts empty, so an omitted key gives an empty list. An explicit JSON null replaces it with
     * null, so readers should check for null.
     */
    @JsonProperty("functionsOfRole")
    @Description("the list of functions of this role (can be bull or empty)")
    public List<AIItem> functionsOfRole = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
