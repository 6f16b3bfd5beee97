/*
 * Two checks of inventPositionFromTerritory. A territory node built from VALLEY_CORNERS must give
 * back a point inside that polygon, tested with Models.inside, so a point with swapped latitude
 * and longitude fails. A Territory wrapper sent without its node must come back as a FaultMessage
 * with that exact text.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import static fr.belmerix.gind.gov.ai.chatbot.Models.VALLEY_CORNERS;
import static fr.belmerix.gind.gov.ai.chatbot.Models.inside;
import static fr.belmerix.gind.gov.ai.chatbot.Models.territory;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.ai_chatbot.FaultMessage;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPositionFromTerritory;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import org.junit.jupiter.api.Test;

class PositionFromTerritoryTest {

    @Test
    void thePositionIsAPointInsideTheTerritoryPolygon() throws Exception {
        GJaxbInventPositionFromTerritory request = new GJaxbInventPositionFromTerritory();
        request.setTerritory(new GJaxbInventPositionFromTerritory.Territory());
        request.getTerritory().setNode(territory(VALLEY_CORNERS));

        GJaxbPointType point = RunningService.client().inventPositionFromTerritory(request).getPoint();

        // On failure the message shows the returned latitude and longitude.
        assertTrue(inside(VALLEY_CORNERS, point), point.getLatitude() + " " + point.getLongitude());
    }

    @Test
    void aTerritoryWithoutNodeIsAFault() throws Exception {
        GJaxbInventPositionFromTerritory request = new GJaxbInventPositionFromTerritory();
        // The wrapper is set but its node is left null; that is the case the expected fault
        // covers.
        request.setTerritory(new GJaxbInventPositionFromTerritory.Territory());

        FaultMessage fault = assertThrows(FaultMessage.class, () -> RunningService.client().inventPositionFromTerritory(request));
        assertEquals("Territory cannot be null !!!", fault.getMessage());
    }
}
