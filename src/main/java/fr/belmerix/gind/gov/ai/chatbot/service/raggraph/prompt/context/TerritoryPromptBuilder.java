package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AITerritoryItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AITerritoryResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceLinkItem;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbFindContextAndPartnersInRAG;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.List;

/**
 * Builder responsible for generating prompts used to extract territory
 * information (cities and sites) from RAG documents.
 * <p>
 * This class:
 * <ul>
 *   <li>constructs the system prompt for LLM extraction</li>
 *   <li>builds the user prompt with context and constraints</li>
 *   <li>provides a concrete JSON example to enforce output structure</li>
 * </ul>
 * </p>
 * <p>
 * The generated prompts ensure:
 * <ul>
 *   <li>strict RAG-based extraction (no hallucinations)</li>
 *   <li>structured JSON output</li>
 *   <li>consistent territory classification (CITY / SITE)</li>
 * </ul>
 * </p>
 */
public final class TerritoryPromptBuilder { // NOSONAR

    /**
     * private constructor
     */
    private TerritoryPromptBuilder() {
    }

    /**
     * Builds the system prompt used to guide the LLM in extracting territory
     * information from RAG documents.
     * <p>
     * The prompt includes:
     * <ul>
     *   <li>instructions for CITY and SITE classification</li>
     *   <li>rules for relation consistency</li>
     *   <li>a concrete JSON example</li>
     *   <li>RAG-only constraints (anti-hallucination rules)</li>
     * </ul>
     * </p>
     *
     * @return the system prompt string
     * @throws JsonProcessingException if example generation fails
     */
    public static String buildSystemPrompt() throws JsonProcessingException { // NOSONAR
        // This follows the same template pattern as the sensor builder. One %s receives the
        // example JSON, so a literal percent sign in this text would need %%.
        String sys = """
                You are a helpful assistant for extracting territory information from RAG documents.
                Your task is to identify and extract the cities and sites that are studied in the RAG documents.
                If you find sites and cities, there's a good chance the sites are located in one of the detected cities.
                When you create a "RelationInstance", the sourceInstance and targetInstance attributes (especially the id and name) must correspond to territories that you have just found or taken from the "Previous context" of the user prompt.
                Please note that buildings or parkings are not sites and therefore are not concepts of 'Territory'.
                Avoid instantiating a parking lot as a "SITE" type territory. A parking lot is not a "SITE" type territory.
                You should return the extracted information in a structured JSON format, strictly based on the RAG content without any hallucinations.
                                
                Here, an example of a valid json output:
                %s
                                
                Constraints:
                - strict RAG (no hallucinations)
                - return structured JSON
                """.formatted(createExample());
        // This block is appended unformatted and matches the strict RAG block of the other
        // builders word for word, including the NOT_FOUND_IN_RAG reply.
        return sys + """
                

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

    /**
     * Builds the user prompt for territory extraction.
     * <p>
     * The prompt includes:
     * <ul>
     *   <li>the agent description</li>
     *   <li>extraction instructions</li>
     *   <li>context from previous enrichment steps</li>
     * </ul>
     * </p>
     *
     * @param agentDescription description of the agent
     * @param parameters       RAG processing parameters
     * @param previous         previously extracted instances
     * @return the user prompt string
     * @throws JsonProcessingException if serialization fails
     */
    public static String buildUserPrompt(String agentDescription,
                                         GJaxbFindContextAndPartnersInRAG parameters,
                                         List<?> previous) throws JsonProcessingException {

        // Both values are printed through %s, so null shows as "null" and the list appears through
        // its toString. Unlike the sensor prompt, this text has no closing constraint block.
        return """
                Extract territory instances from the RAG.
                You need to try to extract the cities and sites that are studied from the RAG documents.
                Please note that buildings or parkings are not sites and therefore are not concepts of 'Territory'.
                Avoid instantiating a parking lot as a "SITE" type territory. A parking lot is not a "SITE" type territory.
                
                %s
                
                Previous context:
                %s
                
                """.formatted(agentDescription, previous);
    }

    /**
     * Generates a concrete JSON example for territory extraction.
     * <p>
     * The example includes:
     * <ul>
     *   <li>a CITY instance</li>
     *   <li>a SITE instance</li>
     *   <li>a Fixed_Onto relation linking them</li>
     * </ul>
     * </p>
     *
     * @return JSON string representing the expected output structure
     * @throws JsonProcessingException if serialization fails
     */
    private static String createExample() throws JsonProcessingException { // NOSONAR
        AITerritoryResult example = new AITerritoryResult();

        // CITY and SITE territory instances
        AITerritoryItem city = new AITerritoryItem();
        city.id = "node-123e4567-e89b-12d3-a456-426614174000";
        city.name = "Albi";
        city.territoryType = AITerritoryItem.TerritoryType.CITY;

        AITerritoryItem site = new AITerritoryItem();
        // This id and name are the same as the site used in the sensor example, which points its
        // Fixed_Onto relation at it.
        site.id = "node-87654321-e89b-12d3-a456-426614174001";
        site.name = "École de Mines d'Albi";
        site.territoryType = AITerritoryItem.TerritoryType.SITE;

        // List.of returns an unmodifiable list, and nothing adds to it afterwards. The relation
        // list below is instead filled through its getter.
        example.setTerritories(List.of(city, site));

        // FixedOnto relation
        AIRelationInstanceItem relation = new AIRelationInstanceItem();
        // No name is set on this relation, unlike the Fixed_Onto relation in the sensor example.
        relation.id = "edge-123e4567-e89b-12d3-a456-426614174000";
        relation.type = GenericModelHelper.collab("Fixed_Onto").toString();

        // The ids and names are written out again rather than read from site and city, so
        // changing either instance above means changing these lines too. The source is the SITE
        // and the target the CITY, meaning the site is fixed onto the city.
        relation.sourceInstance = new AIRelationInstanceLinkItem();
        relation.sourceInstance.id = "node-87654321-e89b-12d3-a456-426614174001";
        relation.sourceInstance.name = "École de Mines d'Albi";

        relation.targetInstance = new AIRelationInstanceLinkItem();
        relation.targetInstance.id = "node-123e4567-e89b-12d3-a456-426614174000";
        relation.targetInstance.name = "Albi";

        example.getFixedOntoRelationInstances().add(relation);

        // Serialization
        ObjectMapper objectMapper = new ObjectMapper();
        // Indented JSON, so the example spans several lines in the prompt.
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        return objectMapper.writeValueAsString(example);
    }
}
