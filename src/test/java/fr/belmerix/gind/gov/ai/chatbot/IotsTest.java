/*
 * Sends one inventIots request with three inputs (camera, drone, camera) through the shared SOAP
 * client and checks the generic model that comes back. Only the two cameras become Good nodes,
 * kept in input order. Each camera gets one frozen Computer Function per operation of the camera
 * WSDL's first port type, and cameraOperations reads those operations from the classpath. One
 * Provides edge leads from each camera to each of its functions. Every index check depends on the
 * service emitting functions grouped by camera in WSDL operation order, with the edges in the same
 * order as the functions.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import static fr.belmerix.gind.gov.ai.chatbot.Models.COLLAB;
import static fr.belmerix.gind.gov.ai.chatbot.Models.nodes;
import static fr.belmerix.gind.gov.ai.chatbot.Models.property;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventIots;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class IotsTest {

    /**
     * The expected function names are read from this classpath resource, so the test follows
     * whatever operations the WSDL declares.
     */
    private static final String CAMERA_WSDL =
            "META-INF/resources/webjars/gind/rio/collaborative_model/images/model/nodes/context_partners/functions/wsdls/camera.wsdl";

    @Test
    void eachCameraIsAGoodProvidingTheFrozenFunctionsOfTheCameraWsdl() throws Exception {
        GJaxbInventIots request = new GJaxbInventIots();
        request.getIotInput().add(iot("camera", "Front door cam"));
        // The drone sits between the cameras, so the assertions below also show that a non-camera
        // input yields no Good node and does not shift the cameras' order.
        request.getIotInput().add(iot("drone", "Sky eye"));
        request.getIotInput().add(iot("camera", "Parking #2"));

        GJaxbGenericModel model = RunningService.client().inventIots(request).getGenericModel();

        List<String> operations = cameraOperations();
        List<GJaxbNode> cameras = nodes(model, "Good");
        assertEquals(List.of("Front door cam", "Parking #2"), cameras.stream().map(c -> property(c, "name")).collect(Collectors.toList()));
        // The expected addresses show the endpoint is RIOPIOT plus the name with spaces turned
        // into underscores and '#' dropped: "Parking #2" gives "/Parking_2".
        assertEquals(List.of(RunningService.RIOPIOT + "/Front_door_cam", RunningService.RIOPIOT + "/Parking_2"),
                cameras.stream().map(c -> property(c, "endpoint address")).collect(Collectors.toList()));
        for (GJaxbNode camera : cameras) {
            assertEquals("yes", property(camera, "iot"));
            assertEquals("camera", property(camera, "type"));
        }

        List<GJaxbNode> functions = nodes(model, "Function");
        // Two cameras times the number of operations; with 3 operations that is 6 functions.
        assertEquals(2 * operations.size(), functions.size());
        for (int i = 0; i < functions.size(); i++) {
            GJaxbNode function = functions.get(i);
            // i % size restarts the operation list for each camera: with 3 operations, function 4
            // must carry operation 1.
            assertEquals(operations.get(i % operations.size()), property(function, "name"));
            assertEquals("Computer", property(function, "type"));
            // The status list must hold exactly FREEZE and nothing else.
            assertEquals(List.of(GJaxbStatusType.FREEZE), function.getStatus());
        }

        // Counting the model's whole edge list means no edge other than Provides may appear.
        assertEquals(functions.size(), model.getEdge().size());
        for (int i = 0; i < model.getEdge().size(); i++) {
            GJaxbEdge provides = model.getEdge().get(i);
            assertEquals(new QName(COLLAB, "Provides"), provides.getType());
            // Integer division maps each edge to its camera: with 3 operations, edges 0 to 2 come
            // from the first camera and edges 3 to 5 from the second.
            assertEquals(cameras.get(i / operations.size()).getId(), provides.getSource().getId());
            assertEquals(functions.get(i).getId(), provides.getTarget().getId());
        }
    }

    // The operation names of the camera WSDL's first port type.
    private static List<String> cameraOperations() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // getElementsByTagNameNS matches on namespace URI, which a parser that is not
        // namespace-aware leaves unset, so without this line both lookups would find nothing.
        factory.setNamespaceAware(true);
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CAMERA_WSDL)) {
            // item(0) takes the first portType in document order; the WSDL must declare at least
            // one, or the next line fails.
            Element portType = (Element) factory.newDocumentBuilder().parse(in)
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/", "portType").item(0);
            // Searches every descendant of the port type, so the names come back in document
            // order, which is the order the Function checks expect.
            NodeList operations = portType.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/", "operation");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < operations.getLength(); i++) {
                names.add(((Element) operations.item(i)).getAttribute("name"));
            }
            return names;
        }
    }

    /**
     * Builds one input with only a type and a name; the order of the add calls above fixes the
     * expected order of the Good nodes.
     */
    private static GJaxbInventIots.IotInput iot(String type, String name) {
        GJaxbInventIots.IotInput input = new GJaxbInventIots.IotInput();
        input.setType(type);
        input.setName(name);
        return input;
    }
}
