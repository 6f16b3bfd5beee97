/*
 * Builds the two prompt strings for a language-model step that extracts buildings from retrieved
 * documents and links each one to a site through a fixed-onto relation. buildSystemPrompt embeds a
 * JSON sample produced by createExample, so the model sees the exact shape of a serialized
 * AIBuildingResult. buildUserPrompt injects the agent description and the results of earlier
 * extraction steps. Both methods are static and keep no state, so they may be called in any order.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIBuildingItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIBuildingResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AITerritoryItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceLinkItem;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbFindContextAndPartnersInRAG;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.List;

public final class BuildingPromptBuilder {

    /**
     * Private constructor keeps the class a holder of static methods only.
     */
    private BuildingPromptBuilder() {
    }

    /**
     * Only the first text block passes through formatted, so %1$s receives the serialized example,
     * and the strict RAG rule block is appended afterwards unchanged. The example is rebuilt on
     * every call, and a serialization failure propagates as JsonProcessingException.
     */
    public static String buildSystemPrompt() throws JsonProcessingException {
        return """
                You are a helpful assistant for extracting building information from RAG documents.
                Your task is to identify and extract the buildings that are studied in the RAG documents.
                If you find buildings, there's a good chance the buildings are fixed onto one of the detected sites (Territory).
                When you create a "RelationInstance", the sourceInstance and targetInstance attributes (especially the id and name) must correspond to territories or goods that you have just found or taken from the "Previous context" of the user prompt.
                You should return the extracted information in a structured JSON format, strictly based on the RAG content without any hallucinations.
                
                Here, an example of a valid json output:
                %1$s
                
                Constraints:
                - strict RAG (no hallucinations)
                - return structured JSON
                """.formatted(createExample()) + """
                
                
                ---
                RAG ONLY MODE (STRICT)
                
                Rules:
                - You MUST answer using ONLY the retrieved context (RAG documents).
                - You MUST NOT use general knowledge or assumptions.
                - If the answer is not explicitly present in the retrieved context, reply exactly this empty json: '{ "response": "NOT_FOUND_IN_RAG" }'
                - Do NOT infer or invent missing information.
                - Respect the output json schema (don't add specific attributes)
                ---
                """;
    }

    public static String buildUserPrompt(
            String agentDescription,
            GJaxbFindContextAndPartnersInRAG parameters,
            List<?> previous
    ) {
        // The previous list is rendered by its own toString through %2$s, so the model sees
        // whatever its elements print; a null list prints as null.
        return """
                Extract building instances from the RAG.
                %1$s
                
                Previous context:
                %2$s
                
                Constraints:
                - strict RAG (no hallucinations)
                - return structured JSON
                """.formatted(agentDescription, previous);
    }

    /**
     * Produces one building and one relation pointing from that building to a site, serialized as
     * indented JSON.
     */
    private static String createExample() throws JsonProcessingException {
        AIBuildingResult example = new AIBuildingResult();
        AITerritoryItem site = new AITerritoryItem();
        site.id = "node-87654321-e89b-12d3-a456-426614174001";
        site.name = "École de Mines d'Albi";
        // The site is never added to the result; it only supplies the relation's target id and
        // name, the way a territory taken from the previous context would.
        site.territoryType = AITerritoryItem.TerritoryType.SITE;

        AIBuildingItem building = new AIBuildingItem();
        building.id = "node-123e4567-e89b-12d3-a456-426614174000";
        building.name = "Bâtiment A";
        example.setBuildings(List.of(building));

        AIRelationInstanceItem relation = new AIRelationInstanceItem();
        relation.id = "edge-123e4567-e89b-12d3-a456-426614174000";
        relation.type = GenericModelHelper.collab("Fixed_Onto").toString();
        relation.sourceInstance = new AIRelationInstanceLinkItem();
        // Source and target copy id and name straight from the instances they point to, which is
        // the matching rule the system prompt asks the model to follow.
        relation.sourceInstance.id = building.id;
        relation.sourceInstance.name = building.name;
        relation.targetInstance = new AIRelationInstanceLinkItem();
        relation.targetInstance.id = site.id;
        relation.targetInstance.name = site.name;
        example.getFixedOntoRelationInstances().add(relation);

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        return objectMapper.writeValueAsString(example);
    }

}
