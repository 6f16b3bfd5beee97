/*
 * Builds the prompts for the step that extracts roles from retrieved documents. The system prompt
 * embeds a serialized AIRoleResult holding one sample role. Unlike the building and person
 * builders, the user prompt carries only the agent description, with no previous-context block.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIRoleItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIRoleResult;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbFindContextAndPartnersInRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRoleForType;

public final class RolePromptBuilder {

    private RolePromptBuilder() {
    }

    /**
     * Only the first block is formatted with the example; the strict RAG rules are appended
     * afterwards unchanged.
     */
    public static String buildSystemPrompt() throws JsonProcessingException {
        return """
                You are a helpful assistant for extracting role information from RAG documents.
                Your task is to identify and extract the roles that are studied in the RAG documents.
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

    public static String buildUserPrompt(String agentDescription, GJaxbFindContextAndPartnersInRAG parameters) {
        // Only agentDescription fills %1$s; a null description prints as null.
        return """
                Extract role instances from the RAG.
                %1$s
                
                Constraints:
                - strict RAG (no hallucinations)
                - return structured JSON
                """.formatted(agentDescription);
    }

    /**
     * The sample role has type PERSON and is given no functions, so the JSON shows the basic role
     * shape; the purpose discovery builder reuses this role with a function added.
     */
    private static String createExample() throws JsonProcessingException {
        AIRoleResult example = new AIRoleResult();
        AIRoleItem firefighter = new AIRoleItem();
        firefighter.id = "node-123e4567-e89b-12d3-a456-426614174000";
        firefighter.name = "Firefighter";
        firefighter.description = "A firefighter is a person who is trained in the discipline of firefighting.";
        firefighter.roleType = GJaxbRoleForType.PERSON;

        example.getRoles().add(firefighter);

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        return objectMapper.writeValueAsString(example);
    }
}
