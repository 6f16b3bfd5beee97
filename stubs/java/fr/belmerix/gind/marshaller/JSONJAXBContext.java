// Stand-in for the platform's JSONJAXBContext: reads JSON into JAXB-annotated classes, with Jackson and its
// Jakarta XML Binding annotations module (so JSON names are the XML names, e.g. "id_str").
package fr.belmerix.gind.marshaller;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;

public class JSONJAXBContext {

    private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

    // Members that the class does not declare are skipped, as JAXB does with unknown XML elements.
    private final ObjectMapper mapper = JsonMapper.builder()
            .addModule(new JakartaXmlBindAnnotationModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    public static JSONJAXBContext getInstance() {
        return INSTANCE;
    }

    /**
     * The JSON is an object whose one member is the root element, e.g. {"tweet": {...}}; the member's value
     * is read as the given class.
     */
    public <T> T unmarshall(String json, Class<T> clazz) throws Exception {
        JsonNode root = mapper.readTree(json);
        return mapper.treeToValue(root.elements().next(), clazz);
    }
}
