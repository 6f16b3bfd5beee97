package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;

import java.util.Map;

import org.bsc.langgraph4j.action.NodeAction;

/**
 * Structural node with no agent whose apply returns an empty map. The state is left as is; any
 * waiting on branches is done by the graph, not by this class.
 */
public class JoinNode extends AgentNode implements NodeAction<ModelState> {

    @Override
    public String getAgentName(){
        return "Join";
    }

    @Override
    public String getAgentDescription(){
        return "Join node. Synchronizes the flow of the graph, allowing to wait for multiple branches to complete before proceeding.";
    }

    @Override
    public Map<String, Object> apply(ModelState state) {
        return Map.of();
    }

}
