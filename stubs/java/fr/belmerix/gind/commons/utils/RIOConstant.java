// Stand-in for the platform's RIOConstant: only the folder where resources (e.g. the RAG files) are stored.
package fr.belmerix.gind.commons.utils;

public class RIOConstant {

    /** The setting RIO_RESOURCES_FOLDER; unset, the folder "rio-resources" of the working directory. */
    public static final String RESOURCES_FOLDER = System.getenv("RIO_RESOURCES_FOLDER") != null
            ? System.getenv("RIO_RESOURCES_FOLDER") : "rio-resources";
}
