/*
 * Pairs a graph definition with the graph compiled from it, so callers can run the graph and still
 * read its description. Both are required at construction and never change.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.factory;

import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphDefinitionType;

import java.util.Objects;

import org.bsc.langgraph4j.CompiledGraph;
import org.bsc.langgraph4j.state.AgentState;

public class BuiltGraph<State extends AgentState> {

    private final GJaxbGraphDefinitionType graphDefinition;
    private final CompiledGraph<State> compiledGraph;

    /**
     * Null for either argument fails here with a NullPointerException, so both getters always
     * return non-null values.
     */
    public BuiltGraph(GJaxbGraphDefinitionType graphDefinition, CompiledGraph<State> compiledGraph) {
        this.graphDefinition = Objects.requireNonNull(graphDefinition, "graphDefinition cannot be null");
        this.compiledGraph = Objects.requireNonNull(compiledGraph, "compiledGraph cannot be null");
    }

    public GJaxbGraphDefinitionType getGraphDefinition() {
        return graphDefinition;
    }

    public CompiledGraph<State> getCompiledGraph() {
        return compiledGraph;
    }
}
