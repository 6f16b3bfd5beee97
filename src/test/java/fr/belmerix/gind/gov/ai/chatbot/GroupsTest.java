/*
 * Checks inventGroups on groups built from roles, a territory, and group definitions of goods and
 * persons. targetsOf reads a group's Has edges in edge order, so the tests pin both which nodes
 * the group holds and the order the service links them in: given roles first, then goods, then
 * roles reached only through goods. Goods here are named without the model, as role name plus
 * index, which makes their names exact.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import static fr.belmerix.gind.gov.ai.chatbot.Models.COLLAB;
import static fr.belmerix.gind.gov.ai.chatbot.Models.VALLEY_CORNERS;
import static fr.belmerix.gind.gov.ai.chatbot.Models.inside;
import static fr.belmerix.gind.gov.ai.chatbot.Models.node;
import static fr.belmerix.gind.gov.ai.chatbot.Models.nodes;
import static fr.belmerix.gind.gov.ai.chatbot.Models.property;
import static fr.belmerix.gind.gov.ai.chatbot.Models.territory;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbGoodInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbGroupType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGroups;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGroups.GroupInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGroupsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPersonInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRole;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

class GroupsTest {

    /**
     * The edge type is compared by namespace and local name, and targetsOf ignores edges of any
     * other type.
     */
    private static final QName HAS = new QName(COLLAB, "Has");

    @Test
    void groupStandsInItsTerritoryAndHasItsRolesAndGoodsNamedFromTheirModel() throws Exception {
        GJaxbNode dispatcher = node("Role", "Dispatcher");
        GJaxbNode fireTruck = node("Role", "Fire truck");
        // Ladder is not a group role; it reaches the group only through its goods.
        GJaxbNode ladder = node("Role", "Ladder");
        GroupInput group = new GroupInput();
        group.setGroupName("Fire brigade");
        group.setGroupTerritory(new GroupInput.GroupTerritory());
        // VALLEY_CORNERS both builds the territory and bounds the group's position.
        group.getGroupTerritory().setNode(territory(VALLEY_CORNERS));
        for (GJaxbNode role : List.of(dispatcher, fireTruck)) {
            GroupInput.GroupRole groupRole = new GroupInput.GroupRole();
            groupRole.setNode(role);
            group.getGroupRole().add(groupRole);
        }
        // goods of a given role, and of a role the group gets through them
        group.getGroupDef().add(goods(fireTruck, 2));
        group.getGroupDef().add(goods(ladder, 1));
        GJaxbInventGroups request = new GJaxbInventGroups();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        request.getGroupInput().add(group);

        GJaxbInventGroupsResponse response = RunningService.client().inventGroups(request);
        GJaxbGenericModel model = response.getGenericModel();

        List<GJaxbNode> groups = nodes(model, "Group");
        assertEquals(1, groups.size());
        GJaxbNode brigade = groups.get(0);
        assertEquals("Fire brigade", property(brigade, "name"));
        // inside(...) tests the group's point against the same corners the territory was built
        // from.
        assertTrue(inside(VALLEY_CORNERS, brigade.getGeolocation().getItemView().get(0).getPoint()));

        List<GJaxbNode> goods = nodes(model, "Good");
        // Goods come in definition order, each numbered from 1 within its role: two fire trucks,
        // then one ladder.
        assertEquals(List.of("Fire truck 1", "Fire truck 2", "Ladder 1"), goods.stream().map(g -> property(g, "name")).collect(Collectors.toList()));
        assertEquals(List.of(fireTruck.getId(), fireTruck.getId(), ladder.getId()),
                goods.stream().map(g -> targetsOf(model, g).get(0)).collect(Collectors.toList()));

        // Six Has edges leave the brigade: its two roles, its three goods, and the ladder role
        // last.
        assertEquals(List.of(dispatcher.getId(), fireTruck.getId(), goods.get(0).getId(), goods.get(1).getId(), goods.get(2).getId(), ladder.getId()),
                targetsOf(model, brigade));
        List<GJaxbNode.BrokenEdges.BrokenEdge> brokenEdges = brigade.getBrokenEdges().getBrokenEdge();
        // Broken edges cover role links only, not goods, in the order dispatcher, fire truck,
        // ladder.
        assertEquals(List.of(dispatcher.getId(), fireTruck.getId(), ladder.getId()),
                brokenEdges.stream().map(GJaxbNode.BrokenEdges.BrokenEdge::getTargetId).collect(Collectors.toList()));
        for (GJaxbNode.BrokenEdges.BrokenEdge be : brokenEdges) {
            assertEquals(brigade.getId(), be.getSourceId());
            // Each broken edge must start at the brigade and carry the id of an edge that exists
            // in the model.
            assertTrue(model.getEdge().stream().anyMatch(e -> e.getId().equals(be.getEdge().getId())));
        }
        // The group gets its own picture resource keyed by its id.
        assertTrue(response.getExternalResource().stream().anyMatch(r -> (brigade.getId() + "::picture").equals(r.getId())));
    }

    @Test
    void groupWithPersonsAndGoodsHasBoth() throws Exception {
        GJaxbPersonInput persons = new GJaxbPersonInput();
        persons.setGroupId(UUID.randomUUID().toString());
        persons.setNumber(2);
        persons.getRole().add(new GJaxbRole());
        persons.getRole().get(0).setNode(node("Role", "Nurse"));
        GroupInput.GroupDef personsDef = new GroupInput.GroupDef();
        personsDef.setGroupType(GJaxbGroupType.GROUP_OF_PERSONS);
        // Persons enter through a GROUP_OF_PERSONS definition wrapping a full person input, with a
        // random group id.
        personsDef.setPersonInput(persons);
        GroupInput group = new GroupInput();
        group.setGroupName("Rescue team");
        group.getGroupDef().add(personsDef);
        group.getGroupDef().add(goods(node("Role", "Pump"), 2));
        GJaxbInventGroups request = new GJaxbInventGroups();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        request.getGroupInput().add(group);

        GJaxbGenericModel model = RunningService.client().inventGroups(request).getGenericModel();

        // The group is taken as the first Group node, and targets are the ids of its Has edges.
        List<String> targets = targetsOf(model, nodes(model, "Group").get(0));
        // Counts only the persons the group holds, so any other Person nodes are ignored.
        assertEquals(2, nodes(model, "Person").stream().filter(p -> targets.contains(p.getId())).count());
        assertEquals(2, nodes(model, "Good").stream().filter(g -> targets.contains(g.getId())).count());
    }

    // Ids of the targets of the Has edges leaving the node, in edge order.
    private static List<String> targetsOf(GJaxbGenericModel model, GJaxbNode source) {
        // Matches the source by id rather than identity and keeps duplicates, so two Has edges to
        // one node list it twice.
        return model.getEdge().stream().filter(e -> HAS.equals(e.getType()) && source.getId().equals(e.getSource().getId()))
                .map(GJaxbEdge::getTarget).map(GJaxbNode::getId).collect(Collectors.toList());
    }

    /**
     * Each call makes its own random group id and turns the model off, giving the role-plus-index
     * names that the fire truck and ladder checks expect.
     */
    private static GroupInput.GroupDef goods(GJaxbNode role, int number) {
        GJaxbGoodInput input = new GJaxbGoodInput();
        input.setGroupId(UUID.randomUUID().toString());
        input.setNumber(number);
        input.setUseAIForGroupOfGoods(false);
        GJaxbRole goodRole = new GJaxbRole();
        goodRole.setNode(role);
        input.getRole().add(goodRole);
        GroupInput.GroupDef def = new GroupInput.GroupDef();
        def.setGroupType(GJaxbGroupType.GROUP_OF_GOODS);
        def.setGoodInput(input);
        return def;
    }
}
