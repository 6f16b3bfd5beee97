/*
 * Extracts territories from the knowledge base and maps them into a partial generic model of
 * collab Territory nodes. apply builds a TerritoryRagAgent from the shared factory, builds the
 * user prompt from the concept description, the request parameters and the state's "territories"
 * list, runs one extraction call and converts the AITerritoryResult with TerritoryModelMapper. The
 * Territory nodes it produces are what SensorAgentNode later searches in "partialModels". The
 * metadata extractor passed to the agent feeds the inherited createAgentStatNode once the call has
 * returned.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.context;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.RagAgentFactory;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.context.TerritoryRagAgent;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AITerritoryResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.context.TerritoryModelMapper;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.AbstractConceptAgentNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.context.TerritoryPromptBuilder;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ProgressSummaryHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbMetadataOutputExtractor;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.bsc.langgraph4j.action.NodeAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node specialized in extracting territories and mapping them in models.
 */
public class TerritoryAgentNode extends AbstractConceptAgentNode implements NodeAction<ModelState> {
    /**
     * Used only to log the user prompt at debug level.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TerritoryAgentNode.class.getName());
    /**
     * Builds the agent and provides the chatbot that TerritoryModelMapper needs.
     */
    private final RagAgentFactory factory;

    public TerritoryAgentNode(RagAgentFactory factory) {
        this.factory = factory;
    }

    @Override
    public QName getConceptQName() {
        // Same QName that SensorAgentNode searches for when collecting territories.
        return GenericModelHelper.collab("Territory");
    }

    @Override
    public String getAgentDescription() throws Exception {
        // The meta-model's description of the Territory concept becomes part of the user prompt.
        return EffectiveMetaModelPluginManager.getInstance().getConceptByType(getConceptQName()).getDescription();
    }

    @Override
    public Map<String, Object> apply(ModelState state) throws Exception {
        long nodeStartTimeMs = System.currentTimeMillis();
        GJaxbMetadataOutputExtractor metadata = new GJaxbMetadataOutputExtractor();
        String systemPrompt = TerritoryPromptBuilder.buildSystemPrompt();
        // No tool array is passed, so extraction relies on RAG only.
        TerritoryRagAgent agent = factory.buildAgent(TerritoryRagAgent.class, state.context(), metadata, systemPrompt, null);

        // The "territories" list from the state is passed through to the prompt builder as is.
        String userPrompt = TerritoryPromptBuilder.buildUserPrompt(getAgentDescription(), state.parameters(), state.list("territories"));
        LOG.debug("Territory user prompt: {}", userPrompt);

        AITerritoryResult result = agent.extractTerritories(userPrompt);

        GJaxbGenericModel partial = TerritoryModelMapper.toModel(result, state.context(), state.externalResources(), factory.getChatbot());
        // Tags the partial model with this node's agent id.
        partial.setInstanceId(getAgentId());

        GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode agentStat = createAgentStatNode(metadata, systemPrompt, userPrompt);

        long nodeEndTimeMs = System.currentTimeMillis();
        Map<String, Object> out = new HashMap<>();
        out.put("partialModels", partial);
        out.put("externalResources", state.externalResources());
        out.put("statsAgentNode", agentStat);
        out.put("lastNodeSummary", ProgressSummaryHelper.buildConceptSummary(partial, getConceptQName()));
        // The local part "Territory" makes this key "TerritorySummary", alongside the same text in
        // "lastNodeSummary".
        out.put(getConceptQName().getLocalPart() + "Summary", ProgressSummaryHelper.buildConceptSummary(partial, getConceptQName()));
        out.put("lastNodeStartTimeMs", nodeStartTimeMs);
        out.put("lastNodeEndTimeMs", nodeEndTimeMs);
        return out;
    }
}
