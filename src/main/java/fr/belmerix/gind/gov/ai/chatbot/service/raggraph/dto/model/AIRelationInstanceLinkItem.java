/*
 * References one end of a relation by id and name only, so a relation need not embed the whole
 * instance.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

public class AIRelationInstanceLinkItem {

	@JsonProperty("id")
	@Description("the id of the instance linked")
	public String id;

	@JsonProperty("name")
	@Description("the type of the instance linked")
	public String name;

}
