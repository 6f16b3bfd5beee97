/*
 * Base for graph nodes tied to one metamodel concept. The concept's QName supplies the agent name,
 * and createAgentStatNode packs the call metadata and the exact prompts into a per-agent
 * statistics record.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbMetadataOutputExtractor;

import javax.xml.namespace.QName;

import org.bsc.langgraph4j.action.NodeAction;

public abstract class AbstractConceptAgentNode extends AgentNode implements NodeAction<ModelState> {

    public abstract QName getConceptQName();

    @Override
    public String getAgentName(){
        // Only the local part is used, so concepts sharing a local part in different namespaces
        // get the same name and the same agent id.
        return getConceptQName().getLocalPart();
    }

    /**
     * Times, provider and model are read from metadata at the moment of the call, so call it after
     * the agent has run.
     */
    protected GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode createAgentStatNode(GJaxbMetadataOutputExtractor metadata, String systemPrompt, String userPrompt){
        GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode graphAgentNode = new GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode();
        graphAgentNode.setAgentName(this.getAgentName());
        graphAgentNode.setAgentTypeConcept(getConceptQName());
        graphAgentNode.setProviderName(metadata.getProviderName());
        graphAgentNode.setModelName(metadata.getModelName());
        graphAgentNode.setStartTimeMillis(metadata.getStartTimeMillis());
        graphAgentNode.setEndTimeMillis(metadata.getEndTimeMillis());
        graphAgentNode.setAgentSystemPromptUsed(systemPrompt);
        graphAgentNode.setAgentUserPromptUsed(userPrompt);
        return graphAgentNode;
    }

}
