/*
 * Exercises the operations that build a crisis context through the language model:
 * inventFunctions, inventRoles, inventRolesFromObjectives, inventPersons, inventGoods, and
 * inventTerritories with no map key. Each test builds a request with RunningService's shared
 * context and calls the client. It then walks the returned generic model with the Models helpers
 * (byId, nodes, edges, outgoing) to check node types in the COLLAB namespace and the Satisfies,
 * Provides, Needs, Implies, Supports and Has links between them. Checks target structure and
 * counts, except where a name is built without the model. The persons test also seeds a node into
 * the static CoreGovClient.NODES map.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import static fr.belmerix.gind.gov.ai.chatbot.Models.COLLAB;
import static fr.belmerix.gind.gov.ai.chatbot.Models.area;
import static fr.belmerix.gind.gov.ai.chatbot.Models.byId;
import static fr.belmerix.gind.gov.ai.chatbot.Models.edges;
import static fr.belmerix.gind.gov.ai.chatbot.Models.node;
import static fr.belmerix.gind.gov.ai.chatbot.Models.nodes;
import static fr.belmerix.gind.gov.ai.chatbot.Models.outgoing;
import static fr.belmerix.gind.gov.ai.chatbot.Models.outgoingEdges;
import static fr.belmerix.gind.gov.ai.chatbot.Models.property;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbAddressInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAddressType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbGoodInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventFunctions;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventFunctions.FunctionInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGoods;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGoodsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPersons;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPersonsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRoles;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRolesFromObjectives;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTerritories;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPersonInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRole;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRoleForType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRoleInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRolesFromObjectivesInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRolesFromObjectivesInput.ObjectiveInput;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/**
 * The operations that invent the context of a crisis (functions, roles, persons, goods,
 * territories) through the language model.
 */
class ContextInventionTest {

    @Test
    void inventFunctionsKeepsTheFunctionAndAddsItsProblemAndRelatedFunctionsWithTheirRoles() throws Exception {
        FunctionInput input = new FunctionInput();
        input.setFunctionId("function_evacuate");
        input.setFunctionName("Evacuate the school");
        input.setAssociatedRole(new FunctionInput.AssociatedRole());
        // The function arrives with its own id and an associated role node, and both ids must
        // survive into the model.
        input.getAssociatedRole().setNode(node("role_teacher", "Role", "Teacher"));
        GJaxbInventFunctions request = new GJaxbInventFunctions();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        request.getFunctionInput().add(input);

        GJaxbGenericModel model = RunningService.client().inventFunctions(request).getGenericModel();

        // byId finds the input node by its given id, so the service must keep caller ids rather
        // than replace them.
        GJaxbNode function = byId(model, "function_evacuate");
        assertEquals(new QName(COLLAB, "Function"), function.getType());
        assertEquals("Evacuate the school", property(function, "name"));
        assertEquals("Teacher", property(byId(model, "role_teacher"), "name"));
        // Only the first Satisfies target is checked, and only for being an Objective.
        assertEquals(new QName(COLLAB, "Objective"), outgoing(model, function, "Satisfies").get(0).getType());
        // Prerequisite, postrequisite and parallel functions hang from the main function, each one
        // provided by a role (the associated one or one named after its job).
        List<GJaxbNode> related = new ArrayList<>();
        // Related functions are gathered across all three link kinds. At least one must exist, but
        // no single kind is required.
        for (String link : List.of("Needs", "Implies", "Supports")) {
            related.addAll(outgoing(model, function, link));
        }
        assertFalse(related.isEmpty());
        for (GJaxbNode sub : related) {
            assertEquals(new QName(COLLAB, "Function"), sub.getType());
            // Providers are matched by identity (==) on the target, so this relies on edge targets
            // being the very node objects that outgoing returned.
            List<GJaxbEdge> providers = edges(model, "Provides").stream().filter(e -> e.getTarget() == sub).collect(Collectors.toList());
            // Exactly one role must provide each related function; zero or two fail, with the
            // function name as the message.
            assertEquals(1, providers.size(), property(sub, "name"));
            assertEquals(new QName(COLLAB, "Role"), providers.get(0).getSource().getType());
        }
    }

    @Test
    void inventRolesMakesARoleProvidingItsFunctionsForPersonsAndForGoods() throws Exception {
        GJaxbRoleInput person = new GJaxbRoleInput();
        person.setRoleName("Firefighter");
        person.setRoleType(GJaxbRoleForType.PERSON);
        GJaxbRoleInput good = new GJaxbRoleInput();
        good.setRoleName("Fire truck");
        good.setRoleType(GJaxbRoleForType.GOOD);
        // Only the good asks for pre, post and support functions, and the Needs check below turns
        // that into a difference between the two roles.
        good.setAddPrePostSupportFunction(true);
        GJaxbInventRoles request = new GJaxbInventRoles();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        request.getRoleInput().add(person);
        request.getRoleInput().add(good);

        GJaxbGenericModel model = RunningService.client().inventRoles(request).getGenericModel();

        for (String roleName : List.of("Firefighter", "Fire truck")) {
            boolean forGood = roleName.equals("Fire truck");
            // byName raises an AssertionError if no Role of that name exists.
            List<GJaxbEdge> provides = outgoingEdges(model, byName(model, "Role", roleName), "Provides");
            assertFalse(provides.isEmpty(), roleName);
            for (GJaxbEdge edge : provides) {
                GJaxbNode function = edge.getTarget();
                assertEquals(new QName(COLLAB, "Function"), function.getType());
                // Human functions for persons; goods leave the type unset and get full expertise.
                assertEquals(forGood ? null : "Human", property(function, "type"));
                if (forGood) {
                    // The expertise property on the Provides edge is compared as the string
                    // "100.0". orElseThrow fails the test if the edge has no expertise property at
                    // all.
                    assertEquals("100.0", edge.getProperty().stream().filter(p -> p.getName().equals("expertise")).findFirst().orElseThrow().getValue());
                }
                // Each function satisfies exactly one objective.
                assertEquals(1, outgoing(model, function, "Satisfies").size(), property(function, "name"));
                // Support functions only where they were asked for (the good).
                assertEquals(forGood, !outgoing(model, function, "Needs").isEmpty(), property(function, "name"));
            }
        }
    }

    @Test
    void inventRolesFromObjectivesMakesARoleWhoseFunctionSatisfiesTheObjective() throws Exception {
        ObjectiveInput objective = new ObjectiveInput();
        objective.setObjectiveId("objective_contain_flood");
        objective.setObjectiveName("Contain the flood");
        GJaxbRolesFromObjectivesInput input = new GJaxbRolesFromObjectivesInput();
        input.getObjectiveInput().add(objective);
        GJaxbInventRolesFromObjectives request = new GJaxbInventRolesFromObjectives();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        // The objective is sent with its own id, which the model must keep.
        request.getRolesFromObjectivesInput().add(input);

        GJaxbGenericModel model = RunningService.client().inventRolesFromObjectives(request).getGenericModel();

        GJaxbNode objectiveNode = byId(model, "objective_contain_flood");
        assertEquals(new QName(COLLAB, "Objective"), objectiveNode.getType());
        // Finds the function through the Satisfies edge that points at the objective, matched by
        // identity; orElseThrow fails if no such edge was made.
        GJaxbEdge satisfies = edges(model, "Satisfies").stream().filter(e -> e.getTarget() == objectiveNode).findFirst().orElseThrow();
        GJaxbNode function = satisfies.getSource();
        // The function is expected to be typed Human, although the request names no role type.
        assertEquals("Human", property(function, "type"));
        GJaxbEdge provides = edges(model, "Provides").stream().filter(e -> e.getTarget() == function).findFirst().orElseThrow();
        assertEquals(new QName(COLLAB, "Role"), provides.getSource().getType());
    }

    @Test
    void inventPersonsMakesTheRequestedNumberOfPersonsPerGroupWithTheirRoleAndFace() throws Exception {
        GJaxbNode known = node("person_alice", "Person", "Alice Martin");
        // Registers the node under the address derived from GOVERNANCE by swapping /gov for
        // /GovCore. NODES is static, so the entry stays for any later test in the same JVM unless
        // something removes it.
        CoreGovClient.NODES.computeIfAbsent(RunningService.GOVERNANCE.replace("/gov", "/GovCore"), a -> new CopyOnWriteArrayList<>()).add(known);
        GJaxbInventPersons request = new GJaxbInventPersons();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        request.getPersonInput().add(persons("group_nurses", 2, node("role_nurse", "Role", "Nurse")));
        request.getPersonInput().add(persons("group_doctors", 3, node("role_doctor", "Role", "Doctor")));

        GJaxbInventPersonsResponse response = RunningService.client().inventPersons(request);

        GJaxbGenericModel model = response.getGenericModel();
        List<GJaxbNode> persons = nodes(model, "Person");
        // 5 is 2 nurses plus 3 doctors, so the registered person must not be among the returned
        // Person nodes.
        assertEquals(5, persons.size());
        assertEquals(2, countHas(model, "role_nurse"));
        // Has edges from persons to their role are counted by role id.
        assertEquals(3, countHas(model, "role_doctor"));
        Set<String> faces = response.getExternalResource().stream().map(GJaxbExternalResourceType::getId).collect(Collectors.toSet());
        for (GJaxbNode person : persons) {
            // The full name is first name, one space, then last name: "A" and "B" give "A B".
            assertEquals(property(person, "firstName") + " " + property(person, "lastName"), property(person, "name"));
            // Every person needs a face resource keyed <id>::picture, because persons() always
            // sets addFace.
            assertTrue(faces.contains(person.getId() + "::picture"), person.getId());
        }
    }

    @Test
    void inventGoodsNamesGoodsWithTheModelOrAfterTheirRoleWithoutIt() throws Exception {
        GJaxbInventGoods request = new GJaxbInventGoods();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        request.getGoodInput().add(goods("group_ambulances", 3, true, node("role_ambulance", "Role", "Ambulance")));
        request.getGoodInput().add(goods("group_trucks", 2, false, node("role_truck", "Role", "Truck")));
        // the names of several roles are chained
        request.getGoodInput().add(goods("group_boats", 2, false, node("role_boat", "Role", "Rescue boat"), node("role_transport", "Role", "Transport")));
        // a group without role
        request.getGoodInput().add(goods("group_unnamed", 2, true));

        GJaxbInventGoodsResponse response = RunningService.client().inventGoods(request);

        GJaxbGenericModel model = response.getGenericModel();
        // 9 goods is 3 + 2 + 2 + 2, which includes the group without any role.
        assertEquals(9, nodes(model, "Good").size());
        // Ambulance names come from the model, so only their count is checked.
        assertEquals(3, countHas(model, "role_ambulance"));
        // Without the model, a good is named after its role plus an index starting at 1.
        assertEquals(List.of("Truck 1", "Truck 2"), namesOfGoods(model, "role_truck"));
        // With two roles the names are joined by ", " before the index; only the Has edges into
        // the second role are checked.
        assertEquals(List.of("Rescue boat, Transport 1", "Rescue boat, Transport 2"), namesOfGoods(model, "role_transport"));
    }

    /**
     * Collects the names of the sources of Has edges into the role and sorts them, so edge order
     * does not matter. Sorting is by string, so "Truck 10" would come before "Truck 2"; the small
     * counts here avoid that.
     */
    private static List<String> namesOfGoods(GJaxbGenericModel model, String roleId) {
        return edges(model, "Has").stream().filter(e -> e.getTarget().getId().equals(roleId))
                .map(e -> property(e.getSource(), "name")).sorted().collect(Collectors.toList());
    }

    @Test
    void inventTerritoriesWithoutGoogleKeyOutlinesTheTerritoryWithTheModelPoints() throws Exception {
        GJaxbAddressInput lyon = new GJaxbAddressInput();
        lyon.setId("address_lyon");
        lyon.setName("Lyon");
        // No address text and no place id are set, so the territory must come from the name and
        // type alone.
        lyon.setType(GJaxbAddressType.CITY);
        GJaxbInventTerritories request = new GJaxbInventTerritories();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        request.getAddressInput().add(lyon);

        GJaxbGenericModel model = RunningService.client().inventTerritories(request).getGenericModel();

        GJaxbNode territory = byName(model, "Territory", "Lyon");
        assertEquals("CITY", property(territory, "type"));
        List<GJaxbPointType> outline = area(territory);
        // At least three points are needed to enclose an area.
        assertTrue(outline.size() >= 3, outline.toString());
        // The gazetteer's Lyon lies within latitudes 45.70-45.81 and longitudes 4.77-4.90.
        for (GJaxbPointType point : outline) {
            // The bounds are strict, so a point lying exactly on 45.70 fails.
            assertTrue(point.getLatitude() > 45.70 && point.getLatitude() < 45.81, "latitude " + point.getLatitude());
            assertTrue(point.getLongitude() > 4.77 && point.getLongitude() < 4.90, "longitude " + point.getLongitude());
        }
    }

    /**
     * Every group built here holds a single role and asks for faces.
     */
    private static GJaxbPersonInput persons(String groupId, int number, GJaxbNode role) {
        GJaxbPersonInput input = new GJaxbPersonInput();
        input.setGroupId(groupId);
        input.setNumber(number);
        input.getRole().add(role(role));
        input.setAddFace(true);
        return input;
    }

    /**
     * Roles are varargs: passing none gives a group without a role, and their order is the order
     * used in chained names.
     */
    private static GJaxbGoodInput goods(String groupId, int number, boolean useAI, GJaxbNode... roles) {
        GJaxbGoodInput input = new GJaxbGoodInput();
        input.setGroupId(groupId);
        input.setNumber(number);
        for (GJaxbNode role : roles) {
            input.getRole().add(role(role));
        }
        input.setUseAIForGroupOfGoods(useAI);
        return input;
    }

    /**
     * Wraps a node in the GJaxbRole that the inputs expect.
     */
    private static GJaxbRole role(GJaxbNode node) {
        GJaxbRole role = new GJaxbRole();
        role.setNode(node);
        return role;
    }

    /** Has edges from generated nodes to the role of that id. */
    private static long countHas(GJaxbGenericModel model, String roleId) {
        // Matches targets by id with equals rather than by identity; a Has edge whose target has a
        // null id would throw here.
        return edges(model, "Has").stream().filter(e -> e.getTarget().getId().equals(roleId)).count();
    }

    /**
     * Returns the first node of that concept whose name property equals the text. Calling
     * name.equals lets nodes without a name pass without error, and a miss raises an
     * AssertionError naming the concept and the name.
     */
    private static GJaxbNode byName(GJaxbGenericModel model, String concept, String name) {
        return nodes(model, concept).stream().filter(n -> name.equals(property(n, "name"))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + concept + " named " + name));
    }
}
