/*
 * Extracts collab Role instances from the request parameters alone, then checks each extracted
 * role by name against the base and reports those that are not found. apply builds prompts from
 * the concept description and the parameters, runs the RoleRagAgent, and maps its answer into a
 * partial model tagged with this node's agent id. It then passes the model's Role nodes to
 * detectUnknownRoles. The unmatched nodes go out under "unknownRoles" and are counted in the
 * last-node summary, alongside the stats and timestamps that the other concept nodes also return.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.context;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.RagAgentFactory;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.context.RoleRagAgent;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIRoleResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.context.RoleModelMapper;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.AbstractConceptAgentNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.PostImproverNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.context.RolePromptBuilder;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ProgressSummaryHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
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
 * Agent extracteur Role.
 */
public class RoleAgentNode extends AbstractConceptAgentNode implements NodeAction<ModelState> {


    /**
     * Used for the agent, for the chatbot given to the mapper, and for the core client in the
     * existence check.
     */
    private final RagAgentFactory factory;


    /**
     * Declares Exception even though the body only assigns the field, so callers must still handle
     * it.
     */
    public RoleAgentNode(RagAgentFactory factory) throws Exception {
        this.factory = factory;
    }

    @Override
    public QName getConceptQName() {
        return GenericModelHelper.collab("Role");
    }


    @Override
    public String getAgentDescription() throws Exception {
        return EffectiveMetaModelPluginManager.getInstance().getConceptByType(getConceptQName()).getDescription();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> apply(ModelState state) throws Exception {
        // Taken before the agent is built, so the span also covers the per-role base lookups that
        // run before the end timestamp.
        long nodeStartTimeMs = System.currentTimeMillis();
        try {
            // Execution de l'agent
            GJaxbMetadataOutputExtractor metadata = new GJaxbMetadataOutputExtractor();

            String systemPrompt = RolePromptBuilder.buildSystemPrompt();
            RoleRagAgent agent = factory.buildAgent(RoleRagAgent.class, state.context(), metadata, systemPrompt, null);

            // Unlike the Person and Building nodes, this node reads no earlier partial models;
            // only the description and the parameters shape the prompt.
            String userPrompt = RolePromptBuilder.buildUserPrompt(getAgentDescription(), state.parameters());

            AIRoleResult result = agent.extractRoles(userPrompt);

            // Mapped without a ModelsHistory, so earlier models play no part in the mapping.
            GJaxbGenericModel partial = RoleModelMapper.toModel(result, state.context(), state.externalResources(), factory.getChatbot());
            partial.setInstanceId(getAgentId());


            // Only the Role nodes of this new model are checked, not roles left by earlier steps.
            List<GJaxbNode> roles = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Role"), partial.getNode());
            List<GJaxbNode> unknownRoles = detectUnknownRoles(roles, partial, state.context());

            // Trace + state
            GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode agentStat = createAgentStatNode(metadata, systemPrompt, userPrompt);
            long nodeEndTimeMs = System.currentTimeMillis();

            Map<String, Object> out = new HashMap<>();
            out.put("partialModels", partial);
            out.put("externalResources", state.externalResources());
            out.put("statsAgentNode", agentStat);
            out.put("unknownRoles", unknownRoles);
            String roleSummary = ProgressSummaryHelper.buildConceptSummary(partial, GenericModelHelper.collab("Role"));
            // Example: with two unmatched roles the summary ends in " - 2 role(s) require
            // enrichment"; with none, it is the plain concept summary.
            if (!unknownRoles.isEmpty()) {
                roleSummary += " - " + unknownRoles.size() + " role(s) require enrichment";
            }
            out.put("lastNodeSummary", roleSummary);
            // getConceptQName returns collab Role here, so this key is "RoleSummary" and
            // counts Role nodes of the partial model.
            out.put(getConceptQName().getLocalPart() + "Summary", ProgressSummaryHelper.buildConceptSummary(partial, getConceptQName()));
            out.put("lastNodeStartTimeMs", nodeStartTimeMs);
            out.put("lastNodeEndTimeMs", nodeEndTimeMs);

            return out;
        } catch (Exception e) {
            // Rethrows the same exception, so a failure propagates unchanged and no output map is
            // returned.
            throw e;
        }
    }


    /**
     * Returns the roles that are not found by name in the base.
     */
    private List<GJaxbNode> detectUnknownRoles(List<GJaxbNode> roles, GJaxbGenericModel partial, GJaxbContext context) throws Exception {
        // Never null; an empty result means either every role matched or no role was extracted.
        List<GJaxbNode> unknownRoles = new ArrayList<>();

        for (GJaxbNode role : roles) {
            // Runs one lookup by name per role through the chatbot's core client; unmatched roles
            // keep their input order.
            if (!PostImproverNode.verifyExistingInstanceInBaseByName(role, partial, context, this.factory.getChatbot().getCoreGovClient())) {
                unknownRoles.add(role);
            }
        }

        return unknownRoles;
    }
}
