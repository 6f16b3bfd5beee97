// Stand-in for the platform's WSDLDefinitionsManager: access to the parts of a WSDL 1.1 document.
package fr.belmerix.gind.wsdl11;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPortType;

public class WSDLDefinitionsManager {

    private final GJaxbTDefinitions definitions;

    public WSDLDefinitionsManager(GJaxbTDefinitions definitions) {
        this.definitions = definitions;
    }

    /** The port types in document order. */
    public GJaxbTPortType[] getPortTypes() {
        return definitions.getPortType().toArray(new GJaxbTPortType[0]);
    }
}
