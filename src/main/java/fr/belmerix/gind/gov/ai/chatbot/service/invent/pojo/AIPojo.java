/*
 * Base for the records that a language model fills in. Each subclass supplies an id and a name,
 * and toString renders the object as indented JSON through Jackson.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AIPojo implements Serializable {
	private static final Logger LOG = LoggerFactory.getLogger(AIPojo.class.getName());

	public abstract String getId();

	public abstract String getName();

	@Override
	public String toString() {
		// Stays null when serialization fails. The failure is only logged at warn level.
		String res = null;
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
		try {
			res = objectMapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			LOG.warn("Failed to serialize {} to JSON: {}", this.getClass().getSimpleName(), e.getMessage(), e);
		}
		return res;
	}
}
