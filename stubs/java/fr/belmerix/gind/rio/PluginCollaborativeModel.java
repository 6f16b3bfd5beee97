/*
 * Stand-in for the platform's collaborative-model plug-in: only the namespace of its concepts
 * (Person, Role, Good, Has, Provides, ...), the one member GovChatbot reads.
 */
package fr.belmerix.gind.rio;

public class PluginCollaborativeModel {

    public static final String COLLABORATIVE_NAMESPACE = "http://www.gind.belmerix.fr/rio/collaborative_model";
}
