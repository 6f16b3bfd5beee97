/*
 * Carries the graph an agent extracts: a list of instances and a list of relations between them.
 * Both are bound to JSON keys through Jackson, and the object prints itself as indented JSON.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import dev.langchain4j.model.output.structured.Description;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keys in the incoming JSON that match no field are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AIGraphModelResult {

	private static final Logger LOG = LoggerFactory.getLogger(AIGraphModelResult.class.getName());

	// Instances
	@JsonProperty("instances")
	@Description("the list of instances")
	public List<AIInstanceItem> instances = new ArrayList<>();

	// Relations between instances
	@JsonProperty("relationInstances")
	@Description("the list of relation between instances")
	public List<AIRelationInstanceItem> relationInstances = new ArrayList<>();

	public AIGraphModelResult() {
	}

	public List<AIInstanceItem> getInstances() {
		return instances;
	}

	/**
	 * Accepts null as given, replacing the empty-list default, so callers may then get null from
	 * the getter.
	 */
	public void setInstances(List<AIInstanceItem> instances) {
		this.instances = instances;
	}

	public List<AIRelationInstanceItem> getRelationInstances() {
		return relationInstances;
	}

	public void setRelationInstances(List<AIRelationInstanceItem> relationInstances) {
		this.relationInstances = relationInstances;
	}

	@Override
	public String toString() {
		String res = null;
		// A new mapper is built on each call with indentation on; on failure the error is logged
		// as a warning and null is returned.
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
		try {
			res = objectMapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			LOG.warn("Failed to serialize AIGraphModelResult to JSON: {}", e.getMessage(), e);
		}
		return res;
	}

}
