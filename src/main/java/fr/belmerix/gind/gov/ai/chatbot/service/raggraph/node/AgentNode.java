/*
 * Base for every graph node; the agent id is the lower-cased name with each run of whitespace
 * replaced by one underscore.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node;

public abstract class AgentNode {

    public abstract String getAgentName();

    public String getAgentId(){
        return getAgentName().toLowerCase().replaceAll("\\s+", "_");
    }

    public abstract String getAgentDescription() throws Exception;

}
