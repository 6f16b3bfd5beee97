/*
 * Builds the prompts for the step that extracts persons from retrieved documents together with
 * their relations to roles, territories and goods. The system prompt embeds a serialized
 * AIPersonResult built by createExample, showing one person and one relation of each kind: Has to
 * a role, Acts_On to a site and Located_At to a city. The user prompt lists the roles and
 * territories found by earlier steps, so the model can reuse their ids and names as relation
 * endpoints. Both public methods are static and stateless.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIPersonItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIPersonResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIInstanceItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIPropertyItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceLinkItem;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbFindContextAndPartnersInRAG;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.List;

import javax.xml.namespace.QName;

public final class PersonPromptBuilder {

    private PersonPromptBuilder() {
    }

    /**
     * Same construction as the other builders: only the first block is formatted with the example
     * JSON, and the strict RAG rules are appended afterwards without substitution.
     */
    public static String buildSystemPrompt() throws JsonProcessingException {
        return """
                You are a helpful assistant for extracting person information from RAG documents.
                Your task is to identify and extract the persons that are studied in the RAG documents.
                If you find persons, there's a good chance that they act on one of detected sites of the detected cities.
                When you create a "RelationInstance", the sourceInstance and targetInstance attributes (especially the id and name) must correspond to an instance that you have just found or taken from the "Previous context" of the user prompt.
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
            List<AIPojo> rolesFound,
            List<AIPojo> territoriesFound
    ) {
        // Each list is inserted through its toString, so how a found role or territory reads to
        // the model depends on how AIPojo prints; a null list prints as null.
        return """
                Extract person instances from the RAG.
                %1$s
                Try to detect the roles of the person from the context and informations in RAG ('Has' relation)
                Try to determine in which territory (SITE or CITY) or good (Building type for example) this person operates ('Acts_On' relation).
                Try to determine which territory (CITY) this person is located in ('Located_At' relation).
                
                Previous context:
                Roles already Found:
                %2$s
                
                Territories already Found:
                %3$s
                
                Constraints:
                - strict RAG (no hallucinations)
                - return structured JSON
                """.formatted(agentDescription, rolesFound, territoriesFound);
    }

    /**
     * The city, site and role instances are built only to supply relation targets and are never
     * added to the result, so the JSON shows one person and three relations whose targets lie
     * outside it.
     */
    private static String createExample() throws JsonProcessingException {
        AIPersonResult example = new AIPersonResult();

        AIInstanceItem city = new AIInstanceItem();
        city.id = "node-123e4567-e89b-12d3-a456-426614174000";
        city.name = "Albi";
        city.type = GenericModelHelper.collab("Territory").toString();
        // The territory kind travels as a generic "type" property, CITY here and SITE below,
        // matching the SITE or CITY distinction the user prompt asks for.
        city.properties.add(new AIPropertyItem("type", "CITY"));

        AIInstanceItem site = new AIInstanceItem();
        site.id = "node-87654321-e89b-12d3-a456-426614174001";
        site.name = "École de Mines d'Albi";
        site.type = GenericModelHelper.collab("Territory").toString();
        site.properties.add(new AIPropertyItem("type", "SITE"));

        AIInstanceItem securityAgent = new AIInstanceItem();
        securityAgent.id = "node-123e4567-e89b-12d3-a456-426614174002";
        securityAgent.name = "Security Agent";
        securityAgent.type = GenericModelHelper.collab("Role").toString();

        AIPersonItem emilyHernandez = new AIPersonItem();
        emilyHernandez.id = "node-123e4567-e89b-12d3-a456-426614174003";
        emilyHernandez.firstname = "Emily";
        emilyHernandez.lastname = "Hernandez";
        emilyHernandez.gender = AIPersonItem.GenderType.FEMALE;
        // Birth date is written as a local date-time string with no zone.
        emilyHernandez.birthDate = "1990-01-01T00:00:00";
        // Each flag is set so the sample shows a value for it.
        emilyHernandez.hasFace=false;
        emilyHernandez.hasWatch=false;
        emilyHernandez.hasPhone=false;
        example.getPersons().add(emilyHernandez);

        AIRelationInstanceItem hasRoleRelation = new AIRelationInstanceItem();
        hasRoleRelation.id = "edge-123e4567-e89b-12d3-a456-426614174004";
        hasRoleRelation.name = "Has";
        hasRoleRelation.type = GenericModelHelper.collab("Has").toString();
        hasRoleRelation.sourceInstance = new AIRelationInstanceLinkItem();
        hasRoleRelation.sourceInstance.id = emilyHernandez.id;
        // The link name joins first and last name with a single space, giving "first last".
        hasRoleRelation.sourceInstance.name = emilyHernandez.firstname + " " + emilyHernandez.lastname;
        hasRoleRelation.targetInstance = new AIRelationInstanceLinkItem();
        hasRoleRelation.targetInstance.id = securityAgent.id;
        hasRoleRelation.targetInstance.name = securityAgent.name;
        // Each relation kind has its own list on the result: the has-role list here, the acts-on
        // and located-at lists below.
        example.hasRoleRelationInstances.add(hasRoleRelation);

        AIRelationInstanceItem actOnRelation = new AIRelationInstanceItem();
        actOnRelation.id = "edge-123e4567-e89b-12d3-a456-426614174005";
        actOnRelation.name = "Acts_On";
        actOnRelation.type = GenericModelHelper.collab("Acts_On").toString();
        actOnRelation.sourceInstance = new AIRelationInstanceLinkItem();
        actOnRelation.sourceInstance.id = emilyHernandez.id;
        actOnRelation.sourceInstance.name = emilyHernandez.firstname + " " + emilyHernandez.lastname;
        actOnRelation.targetInstance = new AIRelationInstanceLinkItem();
        actOnRelation.targetInstance.id = site.id;
        actOnRelation.targetInstance.name = site.name;
        example.actOnRelationInstances.add(actOnRelation);

        AIRelationInstanceItem locatedAtRelation = new AIRelationInstanceItem();
        locatedAtRelation.id = "edge-123e4567-e89b-12d3-a456-426614174006";
        locatedAtRelation.name = "Located_At";
        // The Located_At type is built from a QName with namespace undefinedInMM instead of
        // through GenericModelHelper.collab; QName.toString renders it as
        // {undefinedInMM}Located_At.
        locatedAtRelation.type = new QName("undefinedInMM", "Located_At").toString();
        locatedAtRelation.sourceInstance = new AIRelationInstanceLinkItem();
        locatedAtRelation.sourceInstance.id = emilyHernandez.id;
        locatedAtRelation.sourceInstance.name = emilyHernandez.firstname + " " + emilyHernandez.lastname;
        locatedAtRelation.targetInstance = new AIRelationInstanceLinkItem();
        locatedAtRelation.targetInstance.id = city.id;
        locatedAtRelation.targetInstance.name = city.name;
        // The Located_At relation goes into the localizedOnRelationInstances list.
        example.localizedOnRelationInstances.add(locatedAtRelation);

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        return objectMapper.writeValueAsString(example);
    }
}
