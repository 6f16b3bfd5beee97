package fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.testcontainers.containers.GenericContainer;
import org.testcontainers.ollama.OllamaContainer;
import org.testcontainers.utility.DockerImageName;

/**
 * Shared holder for the Ollama container configs and for the embedded containers created for them.
 */
public class OllamaManager {

    public static OllamaManager INSTANCE = null;

    public static OllamaManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OllamaManager();
        }
        return INSTANCE;
    }

    private List<OllamaContainerConfig> containersConfig = null;
    private Map<OllamaContainerConfig, OllamaContainer> containers = new HashMap<>();

    /**
     * Base URL from the container's host and its first mapped port.
     */
    public static String baseUrl(GenericContainer<?> ollama) {
        return String.format("http://%s:%d", ollama.getHost(), ollama.getFirstMappedPort());
    }

    /**
     * Replaces any earlier config list rather than adding to it. Each embedded config gets a
     * container from the langchain4j/ollama-<model> image, marked compatible with ollama/ollama.
     * Nothing is started here, so its url field is set by startEmbeddedContainer.
     */
    public void addContainers(List<OllamaContainerConfig> conts) {
        this.containersConfig = conts;
        for (OllamaContainerConfig containerConfig : containersConfig) {
            if (containerConfig.embedded!=null && containerConfig.embedded) {
                OllamaContainer ollama = new OllamaContainer(DockerImageName.parse(
                    "langchain4j/ollama-"+containerConfig.model+":latest")
                .asCompatibleSubstituteFor(
                    "ollama/ollama"));
                // OllamaContainerConfig keeps Object equality, so entries are keyed by config
                // instance.
                containers.put(containerConfig, ollama);
            }
        }
    }

    /**
     * Starts every embedded container registered by addContainers and overwrites its config's url
     * field, since the mapped port is only known once the container has started.
     */
    public void startEmbeddedContainer(){
        for (Map.Entry<OllamaContainerConfig, OllamaContainer> containerEntry : containers.entrySet()) {
            OllamaContainerConfig containerConfig = containerEntry.getKey();
            OllamaContainer ollamaContainer = containerEntry.getValue();
            if (containerConfig.embedded!=null && containerConfig.embedded) {
                ollamaContainer.start();
                containerConfig.url = baseUrl(ollamaContainer);
            }
        }
    }

    public void stopEmbeddedContainer(){
        for (Map.Entry<OllamaContainerConfig, OllamaContainer> containerEntry : containers.entrySet()) {
            OllamaContainerConfig containerConfig = containerEntry.getKey();
            OllamaContainer ollamaContainer = containerEntry.getValue();
            if (containerConfig.embedded!=null && containerConfig.embedded) {
                ollamaContainer.stop();
            }
        }
    }

    public List<OllamaContainerConfig> getContainersConfig(){
        return containersConfig;
    }
}
