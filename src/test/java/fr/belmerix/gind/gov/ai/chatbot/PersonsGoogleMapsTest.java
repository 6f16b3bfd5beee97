/*
 * Asks inventPersons for one person in each of two groups: clerks with addFace true and guards
 * with addFace false. Persons are then found through their Has edges to each role id. Only the
 * clerks may get a picture, as an external resource with id personId + "::picture", content type
 * image/jpg and data that ImageIO can decode, plus a node meta modeling in their first item view.
 * The guards must have no specific modeling at all.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import static fr.belmerix.gind.gov.ai.chatbot.Models.COLLAB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPersons;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPersonsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPersonInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRole;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/** inventPersons with and without face: UNSPLASH_ACCESS_KEY is set for the tests, so photos come from the Unsplash stand-in. */
class PersonsGoogleMapsTest {

    @Test
    void onlyPersonsAskedWithAFaceGetAnUnsplashPhotoAsPicture() throws Exception {
        GJaxbInventPersons request = new GJaxbInventPersons();
        // The persons are asked of the OLLAMA_LLAMA_3_2 chatbot, while the photos come from the
        // picture service that the class comment describes.
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        request.getPersonInput().add(persons("group_clerks", "role_clerk", true));
        request.getPersonInput().add(persons("group_guards", "role_guard", false));

        GJaxbInventPersonsResponse response = RunningService.client().inventPersons(request);

        List<GJaxbNode> clerks = personsOf(response, "role_clerk");
        List<GJaxbNode> guards = personsOf(response, "role_guard");
        // Set equality ties the resources to the clerks exactly: a clerk with id p1 must yield one
        // resource "p1::picture", and no guard may have one.
        assertEquals(clerks.stream().map(c -> c.getId() + "::picture").collect(Collectors.toSet()),
                response.getExternalResource().stream().map(GJaxbExternalResourceType::getId).collect(Collectors.toSet()));
        // The size check catches duplicate resources, which the set comparison alone would hide.
        assertEquals(clerks.size(), response.getExternalResource().size());
        for (GJaxbExternalResourceType picture : response.getExternalResource()) {
            assertEquals("image/jpg", picture.getContentType());
            // ImageIO.read returns null when no reader recognises the bytes, so non-null means the
            // data really is an image.
            assertNotNull(ImageIO.read(new ByteArrayInputStream(picture.getData())));
        }
        for (GJaxbNode clerk : clerks) {
            assertNotNull(clerk.getModeling().getItemView().get(0).getSpecificModeling().getNodeMetaModeling());
        }
        for (GJaxbNode guard : guards) {
            // The guards still have a modeling and a first item view; only its specific modeling
            // is null.
            assertNull(guard.getModeling().getItemView().get(0).getSpecificModeling());
        }
    }

    private static GJaxbPersonInput persons(String groupId, String roleId, boolean addFace) {
        // The role node carries only an id and the Role type; personsOf later finds its persons by
        // this id.
        GJaxbNode node = new GJaxbNode();
        node.setId(roleId);
        node.setType(new QName(COLLAB, "Role"));
        GJaxbRole role = new GJaxbRole();
        role.setNode(node);
        GJaxbPersonInput input = new GJaxbPersonInput();
        input.setGroupId(groupId);
        // One person per group keeps each role's list short, and personsOf checks it is not empty.
        input.setNumber(1);
        input.getRole().add(role);
        input.setAddFace(addFace);
        return input;
    }

    // The persons linked to the role by a Has edge.
    private static List<GJaxbNode> personsOf(GJaxbInventPersonsResponse response, String roleId) {
        List<GJaxbNode> persons = new ArrayList<>();
        for (GJaxbEdge edge : response.getGenericModel().getEdge()) {
            // The target is matched by id, not by object, and every Has edge must have a target
            // for this lookup.
            if (new QName(COLLAB, "Has").equals(edge.getType()) && roleId.equals(edge.getTarget().getId())) {
                // The cast requires every Has edge whose target matches the role to start at a
                // node.
                GJaxbNode person = (GJaxbNode) edge.getSource();
                assertEquals(new QName(COLLAB, "Person"), person.getType());
                persons.add(person);
            }
        }
        // Without this check an empty clerk list would let the set equality above pass with no
        // resources at all.
        assertFalse(persons.isEmpty(), roleId);
        return persons;
    }
}
