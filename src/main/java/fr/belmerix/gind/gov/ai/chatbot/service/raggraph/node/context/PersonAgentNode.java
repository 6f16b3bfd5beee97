/*
 * Extracts Person instances for the collab Person concept, guided by the Territories and Roles
 * that earlier steps left in the state's partial models. apply first scans every non-null partial
 * model and copies its Territory nodes, with their type property when set, and its Role nodes into
 * AIInstanceItem lists. It then builds prompts from the concept description, the parameters and
 * those lists, runs the PersonRagAgent, and maps its answer with a ModelsHistory over the same
 * models. The shared metadata extractor links the agent run to the stats node, and the output map
 * has the same keys as the Building node.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.context;

import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.RagAgentFactory;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.context.PersonRagAgent;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIPersonResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIInstanceItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIPropertyItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.context.PersonModelMapper;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.AbstractConceptAgentNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.context.PersonPromptBuilder;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ModelsHistory;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ProgressSummaryHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbMetadataOutputExtractor;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.bsc.langgraph4j.action.NodeAction;

/**
 * Agent extracteur Person (collab.Person).
 */
public class PersonAgentNode extends AbstractConceptAgentNode implements NodeAction<ModelState> {

    /**
     * Supplies the agent, and also the chatbot that is handed to the mapper.
     */
    private final RagAgentFactory factory;

    public PersonAgentNode(RagAgentFactory factory) {
        this.factory = factory;
    }

    @Override
    public QName getConceptQName() {
        return GenericModelHelper.collab("Person");
    }

    /** {@inheritDoc} */
    @Override
    public String getAgentDescription() throws Exception {
        // Reads the concept's description from the meta-model registry; apply embeds it as the
        // first argument of the user prompt.
        return EffectiveMetaModelPluginManager.getInstance().getConceptByType(this.getConceptQName()).getDescription();
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, Object> apply(ModelState state) throws Exception {
        // Taken before the scan, so the reported span includes reading the earlier models, the
        // agent call, the mapping and the stats creation.
        long nodeStartTimeMs = System.currentTimeMillis();
        try {
            // Récupération des instances
            GJaxbMetadataOutputExtractor metadata = new GJaxbMetadataOutputExtractor();
            // The cast is unchecked, and the list must be present because a null value throws at
            // the loop; null entries are skipped.
            List<GJaxbGenericModel> partialModels = (List<GJaxbGenericModel>) state.data().get("partialModels");
            // Each element added to these lists is an AIInstanceItem.
            List<AIPojo> territoriesFound = new ArrayList<>();
            List<AIPojo> rolesFound = new ArrayList<>();
            for (GJaxbGenericModel genericModel : partialModels) {
                if (genericModel != null) {
                    // Territories are gathered from every earlier model with no de-duplication, so
                    // a node present in two models appears twice in the prompt.
                    List<GJaxbNode> foundTerritories = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Territory"), genericModel.getNode());
                    for (GJaxbNode foundTerritory : foundTerritories) {
                        AIInstanceItem territory = new AIInstanceItem();
                        territory.id = foundTerritory.getId();
                        territory.name = GenericModelHelper.getName(foundTerritory);
                        // QName.toString gives the {namespace}localPart form, so the prompt
                        // receives the fully qualified type.
                        territory.type = foundTerritory.getType().toString();
                        // Only the type property is carried over, and only when both the property
                        // and its value exist; other properties are dropped. Unlike the Building
                        // node, the raw string is kept without enum conversion, so any value is
                        // accepted.
                        if (GenericModelHelper.findProperty("type", foundTerritory.getProperty()) != null && GenericModelHelper.findProperty("type", foundTerritory.getProperty()).getValue() != null) {
                            AIPropertyItem prop = new AIPropertyItem();
                            prop.name = "type";
                            prop.value = GenericModelHelper.findProperty("type", foundTerritory.getProperty()).getValue();
                            territory.properties.add(prop);
                        }
                        territoriesFound.add(territory);
                    }
                    List<GJaxbNode> foundRoles = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Role"), genericModel.getNode());
                    for (GJaxbNode foundRole : foundRoles) {
                        // Roles carry an id, a name and a type, but no properties.
                        AIInstanceItem role = new AIInstanceItem();
                        role.id = foundRole.getId();
                        role.name = GenericModelHelper.getName(foundRole);
                        role.type = foundRole.getType().toString();
                        rolesFound.add(role);
                    }
                }
            }

            String systemPrompt = PersonPromptBuilder.buildSystemPrompt();
            PersonRagAgent agent = this.factory.buildAgent(PersonRagAgent.class, state.context(), metadata, systemPrompt, null);

            // The builder takes roles before territories; swapping the two lists would mislabel
            // them in the prompt.
            String userPrompt = PersonPromptBuilder.buildUserPrompt(this.getAgentDescription(), state.parameters(), rolesFound, territoriesFound);

            AIPersonResult result = agent.extractPersons(userPrompt);

            // The ModelsHistory wraps the same list that was scanned above.
            GJaxbGenericModel partial = PersonModelMapper.toModel(result, state.context(), state.externalResources(), this.factory.getChatbot(),  new ModelsHistory(partialModels));
            partial.setInstanceId(this.getAgentId());
            // Trace + State
            GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode agentStat = createAgentStatNode(metadata, systemPrompt, userPrompt);
            long nodeEndTimeMs = System.currentTimeMillis();

            Map<String, Object> out = new HashMap<>();
            out.put("partialModels", partial);
            out.put("externalResources", state.externalResources());
            out.put("statsAgentNode", agentStat);
            out.put("lastNodeSummary", ProgressSummaryHelper.buildConceptSummary(partial, getConceptQName()));
            // Same summary as the last-node summary, stored again under the concept-specific key.
            out.put(getConceptQName().getLocalPart() + "Summary", ProgressSummaryHelper.buildConceptSummary(partial, getConceptQName()));
            out.put("lastNodeStartTimeMs", nodeStartTimeMs);
            out.put("lastNodeEndTimeMs", nodeEndTimeMs);

            return out;
        }
        catch (Exception e) {
            // Rethrows the same exception, so a failure propagates unchanged and no output map is
            // returned.
            throw e;
        }
    }
}
