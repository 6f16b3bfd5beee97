/*
 * Builds the prompts for an agent that enriches roles the knowledge base knows too little about.
 * buildUserPrompt turns each given GJaxbNode into one summary line from its name, id, type local
 * part and description property, with extractDescription and safe absorbing missing or failing
 * data. The system prompt limits web search use and embeds a serialized AIRoleResult whose role
 * carries a function item, showing where discovered functions belong. All methods are static and
 * stateless.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.AIItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIRoleItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIRoleResult;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbFindContextAndPartnersInRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRoleForType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class RolePurposeDiscoveryPromptBuilder {

    private RolePurposeDiscoveryPromptBuilder() {
    }

    public static String buildSystemPrompt() throws JsonProcessingException {
        // Unlike the other builders, no RAG-only rule block is appended; the formatted text just
        // ends with two newlines.
        return """
                You are the Role purpose discovery agent.
                
                Goal:
                Enrich roles that are missing or incomplete in the knowledge base.
                
                Tool usage policy:
                - Use the WebPrecisionSearchTool only when the RAG context is insufficient.
                - Never call the web search tool more than 1 times for the whole request.
                - Never repeat the same search query.
                - Prefer one precise query per unresolved role.
                - If the tool returns partial or weak information, do not keep searching indefinitely.
                
                Output policy:
                - Return structured JSON only.
                - Keep the role name stable.
                - If information is incomplete, return the best possible partial result instead of searching again.
                - Finalize the JSON as soon as each role has a purpose, a short description and a concrete list of functions when possible.
                
                Here, an example of a valid json output:
                %1$s
                """.formatted(createExample())
                + "\n\n";
    }

    public static String buildUserPrompt(GJaxbFindContextAndPartnersInRAG parameters, List<GJaxbNode> unknownRoles) {
        // Null or empty input yields the single line "- none". Null entries are skipped, so a list
        // holding only nulls yields an empty block. Example: a node named Firefighter with id n1,
        // a type whose local part is Role, and description "Puts out\nfires" becomes "- name:
        // Firefighter | id: n1 | type: Role | description: Puts out fires". Lines are joined with
        // a newline.
        String rolesBlock = unknownRoles == null || unknownRoles.isEmpty()
                ? "- none"
                : unknownRoles.stream()
                .filter(Objects::nonNull)
                .map(role -> "- name: " + safe(GenericModelHelper.getName(role))
                        + " | id: " + role.getId()
                        + " | type: " + (role.getType() == null ? "unknown" : role.getType().getLocalPart())
                        + " | description: " + safe(extractDescription(role)))
                .collect(Collectors.joining("\n"));

        // A plain %s is enough because rolesBlock is the only argument.
        return """
                Enrich the following roles that are missing or incomplete in the knowledge base.
                
                Roles to enrich:
                %s
                
                Instructions:
                - Use the current generic model hints when useful.
                - Use the WebPrecisionSearchTool (if it is activated) only if the local/RAG information is insufficient.
                - Never repeat the same search query.
                - Search with concise and precise queries focused on the role mission, purpose and responsibilities.
                - Produce a clean and concrete role description.
                - Infer a short but concrete list of functions for each role when possible.
                - Keep the role name stable.
                - If some information remains uncertain, return the best possible partial result.
                - Do not continue searching once you have enough information to describe the role purpose and main functions.
                - Do not create properties with empty arrays.
                - Return structured JSON only.
                """.formatted(rolesBlock);
    }

    /**
     * Both an exception from the lookup and a missing property give an empty string, so one
     * malformed node does not stop the prompt from being built.
     */
    private static String extractDescription(GJaxbNode role) {
        try {
            GJaxbProperty property = GenericModelHelper.findProperty("description", role.getProperty(), true);
            return property == null ? "" : property.getValue();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Line breaks become spaces and the result is trimmed, so each role stays on one line of the
     * block; null becomes an empty string.
     */
    private static String safe(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Same sample role as the role extraction example, plus one function item typed as Function
     * and attached through functionsOfRole.
     */
    private static String createExample() throws JsonProcessingException {
        AIRoleResult example = new AIRoleResult();
        AIRoleItem firefighter = new AIRoleItem();
        firefighter.id = "node-123e4567-e89b-12d3-a456-426614174000";
        firefighter.name = "Firefighter";
        firefighter.description = "A firefighter is a person who is trained in the discipline of firefighting.";
        firefighter.roleType = GJaxbRoleForType.PERSON;

        AIItem function = new AIItem();
        function.id = "node-223e4567-e89b-12d3-a456-426614174000";
        function.type = GenericModelHelper.collab("Function").toString();
        function.name = "Extinguish fires";
        function.description = "The firefighter's main function is to extinguish fires to protect people, property, and the environment from fire damage.";

        firefighter.functionsOfRole.add(function);
        example.getRoles().add(firefighter);

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        return objectMapper.writeValueAsString(example);
    }
}
