/*
 * Builds the two prompts that ask a language model to pull instances of one concept type out of
 * retrieved documents and to link them to nodes found earlier. The system prompt is fixed
 * instruction text filled in only with the concept's type. The user prompt adds the concept's
 * description, allowed geolocation forms and constrained properties. When a previous context is
 * given, it also adds relation names, the earlier nodes as JSON and relation descriptions, and it
 * always ends with a small example graph. All helpers are stateless statics that read metamodel
 * data through the EffectiveMetaModelPluginManager singleton; the previous-context map pairs each
 * earlier node with the concept types it belongs to.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.DefaultGraphModelMapper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbFindContextAndPartnersInRAG;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbConnectionRule;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.json.PojoToSchemaAndExample;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper; callers use buildSystemPrompt and buildUserPrompt for the same concept and
 * previous context so both prompts agree.
 */
public final class GenericConceptPromptBuilder {

    /**
     * Private so the class cannot be instantiated.
     */
    private GenericConceptPromptBuilder() {
    }

    /**
     * Returns the model's standing instructions; the text depends only on the concept's type, so
     * concept and its type must be non-null or the first statement throws.
     */
    public static String buildSystemPrompt(
            GJaxbFindContextAndPartnersInRAG parameters,
            GJaxbEffectiveConceptType concept,
            List<GJaxbConnectionRule> inputConnexions,
            List<GJaxbConnectionRule> outputConnexions,
            Map<GJaxbNode, List<QName>> previous,
            ObjectNode customSchema) throws Exception {
        String conceptName = concept.getType().getLocalPart();
        // Placeholder %1$s is the bare local name and %2$s is QName.toString(), which gives the
        // {namespace}localpart form that the rules below require for QName values.
        String prompt =
                """
                You are a helpful and precise assistant for extracting information about '%1$s' concepts from the RAG (Retrieval-Augmented Generation).
                Your task is to identify instances of '%1$s' in the RAG and determine their relationships with the previous context provided by the user prompt.
                You should only extract information that is explicitly present in the RAG, without making any assumptions or adding any information
                that is not there (strict RAG, no hallucinations). The output must be in JSON format and the provided schema.
                Type of '%1$s' instances to extract: %2$s

                Rules:
                - QName properties must be translated into strings as follows: {namespace}localpart and definitely not into JSON objects of type: { "namespaceURI": "http://fr.belmerix.gind/collaborative-model", "localPart": "${conceptName}", "prefix": ""}.";
                - For each node or edge that you discover, you must create an identifier (id) that must be unique, constructed as follows: "node/edge_" + type.getLocalPart().toLowerCase() + "_" + UUID_V4_random.
                - The "properties" attribute of a AIInstanceItem must be a JSON array defined like this: [ { "name": "property_name", "value": "property_value" }, ... ].
                - The nodes found in the output must be either "STRICTLY" only nodes of type '%1$s', or nodes given in the "Previous context" of the "user" prompt and used for a specific relationship.
                - If the "Previous Context" in the user prompt is EMPTY, then the output should only contain nodes of type '%1$s'
                - You should only create relationships with nodes provided in the "Previous Context" of the user prompt.
                - If the "Previous Context" array is EMPTY, NONE edge must be created.
                - Relationships must be defined in the RAG with nodes provided in the "Previous Context" (no hallucinations, and if the node is not in the "Previous Context" it does not create the relationship).
                - If you find a relationship using a node from the "Previous Context", you must add that node to the list of output nodes with its id, type, and "name" property like this: { "id": ..., "name": ..., "type": ... }.
                - Each node or edge must be a valid JSON object.
                - Each node or edge must have a type defined provided by the user prompt.
                - There can only be one "property" element (which is an array) in a node or an edge
                - The IDs of the "sourceInstance" and "targetInstance" attributes of each "edge" must be IDs of "nodes" contained in the list of "nodes" provided in the output result.
                - "Near" relationships can only link nodes of the same type
                - strict RAG (no hallucinations)

                """.formatted(
                        conceptName,
                        concept.getType()
                )
                + "\n\n---\nRAG ONLY MODE (STRICT)\n\nRules:\n"
                + "- You MUST answer using ONLY the retrieved context (RAG documents).\n"
                + "- You MUST NOT use general knowledge or assumptions.\n"
                + "- If the answer is not explicitly present in the retrieved context, reply exactly this empty json: '{ \"response\": \"NOT_FOUND_IN_RAG\" }'\n"
                + "- Do NOT infer or invent missing information.\n"
                + "- Respect the output json schema (don't add specific attributes)\n"
                + "---\n";
        return prompt;
    }

    /**
     * Assembles the per-request prompt in this order: task, description, type, geolocation forms,
     * property hints, then the optional relation section, then the example. Previous may be null
     * or empty; the connection lists may be null.
     */
    public static String buildUserPrompt(
            GJaxbFindContextAndPartnersInRAG parameters,
            GJaxbEffectiveConceptType concept,
            List<GJaxbConnectionRule> inputConnexions,
            List<GJaxbConnectionRule> outputConnexions,
            Map<GJaxbNode, List<QName>> previous
    ) throws Exception {
        // Lower-cased here, unlike the system prompt, so an example "Building" appears as
        // 'building' in the user prompt.
        String conceptName = concept.getType().getLocalPart().toLowerCase();

        String prompt =
                "Extract %1$s instances from the RAG.\n".formatted(conceptName) +
                        "'%1$s' description: %2$s\n".formatted(conceptName, getDescription(concept)) +
                        "Type of '%1$s' instances to extract: %2$s\n".formatted(conceptName, concept.getType()) +
                        "Geolocation precision: %1$s\n".formatted(getGeolocPrecision(concept)) +
                        "Properties of '%1$s' instances to extract:\n".formatted(conceptName) +
                        "%1$s\n\n".formatted(getProperties(concept));

        // Relation definitions and the previous context are sent only when there are earlier
        // nodes. This matches the system rule that an empty context yields no edges; the example
        // built below also adds an edge only in this case.
        if (previous != null && !previous.isEmpty()) {
            // The connection-name placeholders are filled with List.toString output, for example
            // "[locatedIn, owns]", and the context placeholder with pretty-printed JSON.
            prompt += """
                    For each identified '%1$s' instance, try to determine which elements of the previous context and with which inputs (%2$s) or outputs (%3$s) relationship it is most precisely linked (it may not be linked to anything). Below, you will find the definitions of the relationships and the previous context.
                    
                    Previous context:
                    %4$s
                    
                    Input relations definitions:
                    %5$s
                    
                    Output relations definitions:
                    %6$s
                    
                    """.formatted(
                            conceptName,
                            getConnexionsString(inputConnexions),
                            getConnexionsString(outputConnexions),
                            getPreviousContextString(previous),
                            getConnexionsDescriptionString(inputConnexions),
                            getConnexionsDescriptionString(outputConnexions)
                    );
        }

        // Always appended, so even a first extraction with no context shows the expected output
        // shape.
        prompt +=  "Here is an example that you should create:\n" +
                "    %1$s\n".formatted(getExample(concept, inputConnexions, outputConnexions, previous));

        return prompt;
    }

    /**
     * Returns an empty string when the concept or its type is missing, and a fallback sentence
     * when the description is null or blank.
     */
    private static String getDescription(GJaxbEffectiveConceptType concept) throws Exception {
        if (concept == null || concept.getType() == null) {
            return "";
        }
        return concept.getDescription() != null && !concept.getDescription().isBlank() ? concept.getDescription() : "No description available";
    }
    
    /**
     * Picks a single geolocation sentence by priority: a set-and-true shape-change flag allows all
     * five forms, otherwise the first of point, multi-lines, multi-polygons, circle that is set
     * wins.
     */
    private static String getGeolocPrecision(GJaxbEffectiveConceptType concept) throws Exception {
        if (concept == null || concept.getType() == null) {
            return  "";
        }
        StringBuilder str = new StringBuilder();
        // If geolocation metadata exists but none of the checked flags is set, no branch appends
        // and the result is an empty string.
        if (concept.isSetNodeMetaGeolocation()) {
            if (concept.getNodeMetaGeolocation().isSetAllowToChangeGeolocShape() && concept.getNodeMetaGeolocation().isAllowToChangeGeolocShape()) {
                str.append("This concept can be geolocated in one of the following possible forms: point, circle, rectangle, multi-lines, multi-polygons");
            }
            else if (concept.getNodeMetaGeolocation().isSetPointDefinition()) {
                str.append("This concept can be geolocated in one of the following possible forms: point");
            }
            else if (concept.getNodeMetaGeolocation().isSetMultiLinesDefinition()) {
                str.append("This concept can be geolocated in one of the following possible forms: multi-lines");
            }
            else if (concept.getNodeMetaGeolocation().isSetMultiPolygonsDefinition()) {
                str.append("This concept can be geolocated in one of the following possible forms: multi-polygons");
            }
            else if (concept.getNodeMetaGeolocation().isSetCircleDefinition()) {
                str.append("This concept can be geolocated in one of the following possible forms: circle");
            }
        } else {
            str.append("This concept cannot be geolocated (geolocation attribute must be not defined).");
        }
        return str.toString();
    }

    /**
     * Lists only meta-properties that carry a usable default value or a non-empty set of fixed
     * values; all others are left out of the prompt entirely.
     */
    private static String getProperties(GJaxbEffectiveConceptType concept) throws Exception {
        if (concept == null || concept.getType() == null) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for (GJaxbMetaProperty metaProp : concept.getMetaProperty()) {
            String defaultValue = null;
            // The literal strings "null" and "[]" count as no default, as does a blank value.
            if (metaProp.isSetDefaultValue() && !metaProp.getDefaultValue().isBlank() && !metaProp.getDefaultValue().equals("null") && !metaProp.getDefaultValue().equals("[]")) {
                defaultValue = " (default value: " + metaProp.getDefaultValue() + ")";
            }
            String possibleValues = null;
            if (metaProp.isSetValues()) {
                // The fixed values are serialized to JSON through JSONJAXBContext, so the model
                // sees them in the same JSON notation it must answer in.
                if (metaProp.getValues().isSetFixedValues() && metaProp.getValues().getFixedValues() != null && !metaProp.getValues().getFixedValues().getValue().isEmpty()) {
                    possibleValues = " (possible values: " + JSONJAXBContext.getInstance().marshallAnyElement(metaProp.getValues().getFixedValues(), false) + ")";
                }
            }
            if (defaultValue == null && possibleValues == null) {
                continue;
            }
            // Each line reads "\t- name -> description (default value: x) (possible values:
            // [...])", with the optional parts dropped; a property "status" defaulting to "open"
            // with no fixed values gives "\t- status (default value: open)".
            str.append("\t- ").append(metaProp.getName());
            if (metaProp.isSetDescription() && !metaProp.getDescription().isBlank()) {
                // Calls the String overload of getDescription, which also maps "null" to the
                // fallback text.
                str.append(" -> ").append(getDescription(metaProp.getDescription()));
            }
            if (defaultValue != null) {
                str.append(defaultValue);
            }
            if (possibleValues != null) {
                str.append(possibleValues);
            }
            str.append("\n");
        }
        return str.toString();
    }

    /**
     * Builds a sample graph in the output format. It starts with one node of the concept named
     * "<LocalPart> instance name". With a non-empty previous context it adds one partner node and
     * one edge, taken from the first output rule whose relation is not core Near, or failing that
     * the first such input rule.
     */
    private static String getExample(
            GJaxbEffectiveConceptType concept,
            List<GJaxbConnectionRule> inputConnexions,
            List<GJaxbConnectionRule> outputConnexions,
            Map<GJaxbNode, List<QName>> previous
    ) throws Exception {
        GJaxbGenericModel exampleModel = new GJaxbGenericModel();
        GJaxbNode instance = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(concept.getType());
        GenericModelHelper.setName(instance, concept.getType().getLocalPart() + " instance name");
        exampleModel.getNode().add(instance);
        if (previous != null && !previous.isEmpty()) {
            // Output rules are tried before input rules; Near rules are filtered out before
            // choosing, and the filter is evaluated again on the next line to take the first
            // match.
            if (outputConnexions != null && !outputConnexions.stream().filter(c -> !c.getRelationType().equals(GenericModelHelper.core("Near"))).toList().isEmpty()) {
                GJaxbConnectionRule outputConnexion = outputConnexions.stream().filter(c -> !c.getRelationType().equals(GenericModelHelper.core("Near"))).toList().getFirst();
                GJaxbNode targetInstance = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(outputConnexion.getTo());
                GenericModelHelper.setName(targetInstance,"'" + concept.getType().getLocalPart() + "' target instance name of edge example (must be taken in the 'Previous Context' and set in the output)");
                exampleModel.getNode().add(targetInstance);
                GJaxbEdge edge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(outputConnexion.getRelationType());
                // For an output rule the new instance is the edge source and the partner the
                // target; the input branch below reverses this.
                edge.setSource(instance);
                edge.setTarget(targetInstance);
                exampleModel.getEdge().add(edge);
            }
            else if (inputConnexions != null && !inputConnexions.stream().filter(c -> !c.getRelationType().equals(GenericModelHelper.core("Near"))).toList().isEmpty()) {
                GJaxbConnectionRule inputConnexion = inputConnexions.stream().filter(c -> !c.getRelationType().equals(GenericModelHelper.core("Near"))).toList().getFirst();
                GJaxbNode sourceInstance = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(inputConnexion.getFrom());
                GenericModelHelper.setName(sourceInstance,"'" + concept.getType().getLocalPart() + "' source instance name of edge example (must be taken in the 'Previous Context' and set in the output)");
                exampleModel.getNode().add(sourceInstance);
                GJaxbEdge edge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(inputConnexion.getRelationType());
                edge.setSource(sourceInstance);
                edge.setTarget(instance);
                exampleModel.getEdge().add(edge);
            }
        }
        // The model is turned into the AI-facing JSON shape by
        // DefaultGraphModelMapper.toAIForExample before being stringified for the prompt.
        return DefaultGraphModelMapper.toAIForExample(exampleModel).toString();
    }

    /**
     * Pretty-prints a JSON schema and then rewrites it textually, so the regex depends on the
     * pretty-printer's layout of keys and braces.
     */
    private static String getSchemaString(ObjectNode customSchema) throws JsonProcessingException {
        // The pattern matches only when "source" is immediately followed by "target", each a brace
        // block without nested braces holding a $ref to GJaxbNode; group 1 keeps the trailing
        // comma so the surrounding JSON stays well formed.
        String schemaString = PojoToSchemaAndExample.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(customSchema);
        // Edge source/target referencing GJaxbNode are reduced to plain string ids
        schemaString = schemaString.replaceAll("\"source\"\\s*:\\s*\\{[^}]*\"\\$ref\"\\s*:\\s*\"#/\\$defs/GJaxbNode\"[^}]*\\}\\s*,\\s*\"target\"\\s*:\\s*\\{[^}]*\"\\$ref\"\\s*:\\s*\"#/\\$defs/GJaxbNode\"[^}]*\\}\\s*(,?)",
                "\"source\" : {\n  \"type\" : \"string\"\n},\n\"target\" : {\n  \"type\" : \"string\"\n}$1");
        return schemaString;
    }

    /**
     * Emits one line per rule whose relation type is known to the metamodel, formatted
     * "From-[{ns}Relation]->To : description"; rules with an unknown relation are skipped
     * silently.
     */
    private static String getConnexionsDescriptionString(List<GJaxbConnectionRule> connexions) throws Exception {
        if (connexions == null || connexions.isEmpty()) {
            return "";
        }
        StringBuilder res = new StringBuilder();
        for (GJaxbConnectionRule connexion : connexions) {
            GJaxbRelation relation = EffectiveMetaModelPluginManager.getInstance().getRelationByType(connexion.getRelationType());
            if (relation != null) {
                res.append(connexion.getFrom().getLocalPart()).append("-[").append(connexion.getRelationType()).append("]->").append(connexion.getTo().getLocalPart()).append(" : ").append(getDescription(relation.getDescription())).append("\n");
            }
        }
        return res.toString();
    }

    /**
     * Treats null, blank and the literal "null" as missing; otherwise returns the text with
     * surrounding whitespace removed.
     */
    private static String getDescription(String description) {
        if (description == null || description.isBlank() || description.equals("null")) {
            return "No description available";
        }
        return description.trim().strip();
    }

    /**
     * Serializes earlier nodes as a JSON array with id, name, type, inherited concept local names
     * and non-empty properties. Returns "EMPTY" only for a null or empty map. Entries whose type
     * list is null or empty are omitted, so a non-empty map can still produce "[]".
     */
    private static String getPreviousContextString(Map<GJaxbNode, List<QName>> previous) throws Exception {
        if (previous != null && !previous.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (Map.Entry<GJaxbNode, List<QName>> entry : previous.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    GJaxbNode node = entry.getKey();
                    // The node's concept must resolve, because its meta-properties are iterated
                    // below; only properties declared by that concept are output, in metamodel
                    // order.
                    GJaxbEffectiveConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(node.getType());
                    List<String> appartToConceptTypes = getConceptTypes(entry.getValue());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", node.getId());
                    jsonObject.put("name", GenericModelHelper.getName(node));
                    jsonObject.put("type", node.getType());
                    jsonObject.put("inheritedConceptTypes", appartToConceptTypes);
                    JSONArray properties = new JSONArray();
                    for (GJaxbMetaProperty metaProp : concept.getMetaProperty()) {
                        GJaxbProperty property = GenericModelHelper.findProperty(metaProp.getName(), node.getProperty());
                        // Applies the same filter as default values: blank, "null" and "[]"
                        // property values are left out.
                        if (property != null && property.getValue() != null && !property.getValue().isBlank() && !property.getValue().equals("null") && !property.getValue().equals("[]")) {
                            JSONObject propertyObject = new JSONObject();
                            propertyObject.put("name", metaProp.getName());
                            propertyObject.put("value", property.getValue());
                            properties.put(propertyObject);
                        }
                    }
                    jsonObject.put("properties", properties);
                    jsonArray.put(jsonObject);
                }
            }
            // Indented by two spaces so the context stays readable inside the prompt.
            return jsonArray.toString(2);
        }
        return "EMPTY";
    }

    /**
     * Keeps only local parts, so namespaces of the inherited concept types are dropped; null or
     * empty input gives an empty list.
     */
    private static List<String> getConceptTypes(List<QName> conceptTypes) {
        if (conceptTypes == null || conceptTypes.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> resList = new ArrayList<>();
        for (QName conceptType : conceptTypes) {
            resList.add(conceptType.getLocalPart());
        }
        return resList;
    }

    /**
     * Collects relation-type local names with duplicates removed in first-seen order; rules
     * locatedIn, locatedIn, owns give [locatedIn, owns].
     */
    private static List<String> getConnexionsString(List<GJaxbConnectionRule> connexions) {
        if (connexions == null || connexions.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> resList = new ArrayList<>();
        for (GJaxbConnectionRule connexion : connexions) {
            resList.add(connexion.getRelationType().getLocalPart());
        }
        return resList.stream().distinct().toList();
    }
}
