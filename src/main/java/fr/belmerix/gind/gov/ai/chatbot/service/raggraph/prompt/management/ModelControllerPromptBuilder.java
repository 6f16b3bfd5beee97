package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.management;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.management.AIModelControllerResult;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbFindContextAndPartnersInRAG;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

/**
 * Builder responsible for generating prompts used by the Model Controller.
 * <p>
 * This component:
 * <ul>
 *   <li>constructs the system prompt for validation</li>
 *   <li>builds the user prompt including the generated model and expected types</li>
 *   <li>normalizes the model before comparison (cleaning irrelevant fields)</li>
 *   <li>provides a JSON example for structured output</li>
 * </ul>
 * </p>
 * <p>
 * The model controller validates that the generated model is consistent with:
 * <ul>
 *   <li>the input RAG concepts</li>
 *   <li>the expected structure and instance types</li>
 * </ul>
 * </p>
 */
public final class ModelControllerPromptBuilder { // NOSONAR

    /** private constructor */
    private ModelControllerPromptBuilder() {
    }

    /**
     * Builds the system prompt used to guide the LLM during model validation.
     * <p>
     * The prompt defines:
     * <ul>
     *   <li>validation rules</li>
     *   <li>conditions for COMPLETE vs INCOMPLETE status</li>
     *   <li>strict RAG-only constraints</li>
     *   <li>a concrete JSON example</li>
     * </ul>
     * </p>
     *
     * @return system prompt string
     * @throws JsonProcessingException if example generation fails
     */
    public static String buildSystemPrompt() throws JsonProcessingException { // NOSONAR
        // One %s receives the example JSON, so a literal percent sign in this template would need
        // %%. The strict RAG block is appended afterwards without formatting.
        String sys = """
                You are a valuable assistant for checking the user-provided input model and verifying its conformity with the information contained in the RAG documents.
                The input will consist of a list of concept types and the user-defined model containing instances from the concept list.
                If you find instances that have different types than those of a list of concept types, ignore them.
                The goal is to determine if any instances are missing.
                Marks the status as INCOMPLETE only if an instance is missing or if an instance does not have the correct name or type.
                If all instances are present and have the correct name and type, mark the status as COMPLETE.
                You should return the extracted information in a structured JSON format, strictly based on the RAG content without any hallucinations.
                                
                Here, an example of a valid json output:
                %s
                                
                Constraints:
                - strict RAG (no hallucinations)
                - return structured JSON
                """.formatted(createExample());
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
     * Builds the user prompt for model validation.
     * <p>
     * The prompt includes:
     * <ul>
     *   <li>expected instance types</li>
     *   <li>normalized model representation</li>
     *   <li>validation instructions</li>
     * </ul>
     * </p>
     *
     * @param agentDescription description of the agent
     * @param parameters       RAG parameters
     * @param finalModel       generated model
     * @return user prompt string
     * @throws Exception if model processing fails
     */
    public static String buildUserPrompt(String agentDescription,
                                         GJaxbFindContextAndPartnersInRAG parameters,
                                         GJaxbGenericModel finalModel) throws Exception {

        // Both arguments are built before formatting. A failure while cloning or marshalling the
        // model therefore surfaces here as the declared Exception.
        return """
                Verify that the user model is conform with the RAG.
                Verify only the name and the type of instances.
                
                List of type of instances that you must verify:
                %s
                If you find instances that have different types than those listed above, ignore them.
                
                User Model:
                %s
                
                
                Constraints:
                - strict RAG (no hallucinations)
                - return structured JSON
                """.formatted(getInstancesType(parameters), getFinalModelToString(finalModel));
    }

    /**
     * Normalizes the generated model for validation.
     * <p>
     * Transformations applied:
     * <ul>
     *   <li>removes all edges</li>
     *   <li>resets node properties to only "name"</li>
     *   <li>removes auxiliary metadata (geolocation, modeling, status, etc.)</li>
     * </ul>
     * </p>
     *
     * @param finalModel generated model
     * @return simplified JSON representation
     * @throws Exception if processing fails
     */
    private static String getFinalModelToString(GJaxbGenericModel finalModel) throws Exception { // NOSONAR

        // All stripping below edits the value returned by cloneGenericModel, not finalModel
        // itself.
        GJaxbGenericModel clonedModel = GenericModelHelper.cloneGenericModel(finalModel);
        // Edges are dropped because the validator is told to check only instance names and types.
        clonedModel.getEdge().clear();

        for (GJaxbNode node : clonedModel.getNode()) {
            // The name is read before the property list is emptied. The next two lines then
            // restore it as the node's only property.
            String name = GenericModelHelper.getName(node);
            node.getProperty().clear();
            GenericModelHelper.findProperty("name", node.getProperty(), true).setValue(name);
            // Geolocation, modeling, broken edges, extends and status are removed, leaving little
            // beyond the name and the node's type to compare against the RAG.
            node.setGeolocation(null);
            node.setModeling(null);
            node.setBrokenEdges(null);
            node.getExtends().clear();
            node.getStatus().clear();
        }
        // This is marshalled through the JAXB JSON context, not the Jackson mapper used for the
        // example.
        return JSONJAXBContext.getInstance().marshallAnyElement(clonedModel);
    }

    /**
     * Extracts expected instance types from the input parameters.
     *
     * @param parameters RAG parameters
     * @return list of instance types
     */
    private static String getInstancesType(GJaxbFindContextAndPartnersInRAG parameters) { // NOSONAR
        // Each type is written on its own line, with a trailing newline. An empty concept list
        // leaves the type list in the prompt blank. Only the local part of each type is written,
        // so two types sharing a local part look identical.
        StringBuilder res = new StringBuilder();
        for (GJaxbEffectiveConceptType concept : parameters.getConceptsToDetect()) {
            res.append(concept.getType().getLocalPart()).append("\n");
        }
        return res.toString();
    }

    /**
     * Generates a concrete JSON example for model validation output.
     *
     * @return JSON string representing expected result
     * @throws JsonProcessingException if serialization fails
     */
    private static String createExample() throws JsonProcessingException { // NOSONAR
        AIModelControllerResult example = new AIModelControllerResult();
        // The example shows INCOMPLETE together with a comments text naming what is missing, the
        // form the system prompt asks for when an instance is absent.
        example.status = AIModelControllerResult.ModelControllerResultType.INCOMPLETE;
        example.comments = "The model is incomplete because it is missing the person 'Emily Hernandez' and the city of 'Albi'.";

        // Serialization
        ObjectMapper objectMapper = new ObjectMapper();
        // Indented so the example reads across several lines in the prompt. A new mapper is built
        // on each call.
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        return objectMapper.writeValueAsString(example);
    }
}
