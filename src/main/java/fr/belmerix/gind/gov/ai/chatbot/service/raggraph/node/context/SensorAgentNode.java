/*
 * Extracts sensors for the territories and buildings that earlier graph nodes have already put
 * into partial models. apply scans every non-null model in the state's "partialModels" list for
 * collab Territory and urban Building nodes, turns each into an AIInstanceItem, and passes them
 * with the Sensor concept description to SensorPromptBuilder. A single SensorRagAgent call returns
 * an AISensorResult, which SensorModelMapper maps into a new partial model; the mapper also
 * receives a ModelsHistory built from the earlier models. The node therefore has to run after the
 * nodes that produce territories or buildings. The metadata extractor given to the agent is later
 * read by the inherited createAgentStatNode.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.context;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.RagAgentFactory;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.context.SensorRagAgent;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.AIItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AISensorResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIInstanceItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIPropertyItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.context.SensorModelMapper;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.AbstractConceptAgentNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.context.SensorPromptBuilder;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node specialized in extracting sensors for the territories and buildings found and mapping them in models.
 */
public class SensorAgentNode extends AbstractConceptAgentNode implements NodeAction<ModelState> {
    /**
     * Used only to log the user prompt at debug level.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SensorAgentNode.class.getName());
    /**
     * Builds the agent and provides the chatbot that SensorModelMapper needs.
     */
    private final RagAgentFactory factory;

    public SensorAgentNode(RagAgentFactory factory) {
        this.factory = factory;
    }

    @Override
    public QName getConceptQName() {
        return GenericModelHelper.core("Sensor");
    }

    @Override
    public String getAgentDescription() throws Exception {
        // Looks up the Sensor concept in the effective meta-model and uses its description text,
        // which is injected into the user prompt.
        return EffectiveMetaModelPluginManager.getInstance().getConceptByType(getConceptQName()).getDescription();
    }

    @Override
    public Map<String, Object> apply(ModelState state) throws Exception {
        long nodeStartTimeMs = System.currentTimeMillis();
        GJaxbMetadataOutputExtractor metadata = new GJaxbMetadataOutputExtractor();

        // We get the territories/buildings from the partial models
        List<AIItem> territoriesOrBuildingFound = new ArrayList<>();
        // The list gathers every earlier node's partial models; null entries are skipped below,
        // and it is reused for ModelsHistory.
        List<GJaxbGenericModel> partialModels = (List) state.data().get("partialModels");
        for (GJaxbGenericModel previousModel : partialModels) {
            if (previousModel != null) {
                // Searches the model's node list for collab Territory nodes, the concept
                // TerritoryAgentNode produces.
                List<GJaxbNode> territoryNodes = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Territory"), previousModel.getNode());
                for (GJaxbNode territoryNode : territoryNodes) {
                    AIInstanceItem territoryItem = new AIInstanceItem();
                    territoryItem.id = territoryNode.getId();
                    territoryItem.name = GenericModelHelper.getName(territoryNode);
                    territoryItem.type = territoryNode.getType().toString();
                    // The "type" property is copied only when it exists and has a non-null value;
                    // without it the territory item has no properties.
                    if (GenericModelHelper.findProperty("type", territoryNode.getProperty()) != null && GenericModelHelper.findProperty("type", territoryNode.getProperty()).getValue() != null) {
                        AIPropertyItem typeProperty = new AIPropertyItem();
                        typeProperty.name = "type";
                        typeProperty.value = GenericModelHelper.findProperty("type", territoryNode.getProperty()).getValue();
                        territoryItem.properties.add(typeProperty);
                    }
                    territoriesOrBuildingFound.add(territoryItem);
                }

                // Buildings are searched by the urban extension QName and, unlike territories,
                // carry no properties.
                List<GJaxbNode> buildingNodes = GenericModelHelper.findNodesByType(GenericModelHelper.extension_urban("Building"), previousModel.getNode());
                for (GJaxbNode buildingNode : buildingNodes) {
                    AIInstanceItem buildingItem = new AIInstanceItem();
                    buildingItem.id = buildingNode.getId();
                    buildingItem.name = GenericModelHelper.getName(buildingNode);
                    buildingItem.type = buildingNode.getType().toString();
                    territoriesOrBuildingFound.add(buildingItem);
                }
            }
        }


        String systemPrompt = SensorPromptBuilder.buildSystemPrompt();
        // No tool array is passed, so this agent works from RAG only.
        SensorRagAgent agent = factory.buildAgent(SensorRagAgent.class, state.context(), metadata, systemPrompt, null);

        // Items keep model order, with a model's territories before its buildings; for example, a
        // model with two territories and one building gives three items, territories first.
        String userPrompt = SensorPromptBuilder.buildUserPrompt(getAgentDescription(), state.parameters(), territoriesOrBuildingFound);
        LOG.debug("Sensor prompt: {}", userPrompt);

        AISensorResult result = agent.extractSensors(userPrompt);

        // ModelsHistory wraps the same earlier models that supplied the prompt items, giving the
        // mapper access to what was already found.
        GJaxbGenericModel partial = SensorModelMapper.toModel(result, state.context(), state.externalResources(), factory.getChatbot(), new ModelsHistory(partialModels));
        // Tags the new partial model with this node's agent id.
        partial.setInstanceId(getAgentId());

        GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode agentStat = createAgentStatNode(metadata, systemPrompt, userPrompt);

        long nodeEndTimeMs = System.currentTimeMillis();
        Map<String, Object> out = new HashMap<>();
        out.put("partialModels", partial);
        out.put("externalResources", state.externalResources());
        out.put("statsAgentNode", agentStat);
        // The same Sensor concept summary is built twice, once for "lastNodeSummary" and once for
        // the concept-specific key.
        out.put("lastNodeSummary", ProgressSummaryHelper.buildConceptSummary(partial, getConceptQName()));
        // The key is the concept's local part plus "Summary", so "Sensor" gives "SensorSummary".
        out.put(getConceptQName().getLocalPart() + "Summary", ProgressSummaryHelper.buildConceptSummary(partial, getConceptQName()));
        out.put("lastNodeStartTimeMs", nodeStartTimeMs);
        out.put("lastNodeEndTimeMs", nodeEndTimeMs);
        return out;
    }
}
