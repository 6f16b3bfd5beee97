package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;

import java.util.Map;

import org.bsc.langgraph4j.action.NodeAction;

/**
 * Structural node with no agent. apply returns an empty map, so the state is left unchanged at the
 * point where parallel branches are joined and forked again.
 */
public class JoinAndForkNode extends AgentNode implements NodeAction<ModelState> {
    @Override
    public String getAgentName(){
        return "JoinAndFork";
    }

    @Override
    public String getAgentDescription(){
        return "This is a structural node used to join and fork parallel branches in the graph. It does not perform any action itself.";
    }

    @Override
    public Map<String, Object> apply(ModelState state) {
        return Map.of();
    }

}
