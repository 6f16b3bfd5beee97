/*
 * Describes a relation between two instances, each end referenced by a link holding id and name;
 * getId and getName answer from this class's id and type fields.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.AIItem;

import javax.xml.namespace.QName;

public class AIRelationInstanceItem extends AIItem {

	@JsonProperty("id")
	@Description("the id of the relation")
	public String id;

	@JsonProperty("type")
	@Description("the type of the relation")
	public String type;

	@JsonProperty("description")
	@Description("the description of the relation")
	public String description;

	@JsonProperty("sourceInstance")
	@Description("the sourceInstance of the relation (only id and name must be filled)")
	public AIRelationInstanceLinkItem sourceInstance;

	@JsonProperty("targetInstance")
	@Description("the targetInstance of the relation (only id and name must be filled)")
	public AIRelationInstanceLinkItem targetInstance;

	public AIRelationInstanceItem() {
		super();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		// QName.valueOf keeps only the local part, so "{ns}contains" gives "contains" and a plain
		// "contains" stays whole; a null type throws IllegalArgumentException.
		return QName.valueOf(type).getLocalPart();
	}
}
