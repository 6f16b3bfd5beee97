/*
 * Holds the role list that both role agents return. It starts empty, so a reply without "roles"
 * still yields an empty list.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import java.util.ArrayList;
import java.util.List;

/**
 * Extra keys in the reply are dropped, so deserialization does not fail on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AIRoleResult {

    @JsonProperty("roles")
    @Description("the list of roles instances")
    private List<AIRoleItem> roles = new ArrayList<>();

    public List<AIRoleItem> getRoles() {
        return roles;
    }

    public void setRoles(List<AIRoleItem> items) {
        this.roles = items;
    }
}
