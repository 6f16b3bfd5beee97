// Stand-in for the platform's XMLJAXBContext: reads an XML document into JAXB classes (Jakarta XML Binding).
package fr.belmerix.gind.marshaller;

import java.net.URL;

import javax.xml.transform.stream.StreamSource;

import jakarta.xml.bind.JAXBContext;

public class XMLJAXBContext {

    private static final XMLJAXBContext INSTANCE = new XMLJAXBContext();

    public static XMLJAXBContext getInstance() {
        return INSTANCE;
    }

    /** The document's root element is read as the given class, whatever the element's name. */
    public <T> T unmarshallDocument(URL document, Class<T> clazz) throws Exception {
        return JAXBContext.newInstance(clazz).createUnmarshaller()
                .unmarshal(new StreamSource(document.toExternalForm()), clazz).getValue();
    }
}
