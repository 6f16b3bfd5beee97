/*
 * Empty marker interface that the language-model extractor contracts extend.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo;

public interface ModelExtractor {

}
