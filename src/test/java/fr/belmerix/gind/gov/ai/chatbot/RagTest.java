/*
 * Loads two text files into a new knowledge space through the running service and reads back the
 * load report. Export then shows the files kept under the right collaboration and space, stored by
 * bare file name, with the extension as their mime type and their bytes unchanged. Exports for
 * another space or another collaboration come back empty. A separate AIChatbotImpl, built from the
 * same init map that RunningService uses, then restores the space from disk. The order matters:
 * restore can only find the files that the earlier load wrote.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExportDocumentsFromRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExportDocumentsFromRAGResponse.FileIntoRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbLoadDocumentsForRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbLoadDocumentsForRAGResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRestoreRAGFromDirectory;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRestoreRAGFromDirectoryResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RagTest {

    // Plain words that name no place of the stand-ins' gazetteer: once loaded, they are retrieved
    // into every later language-model request of the shared service.
    private static final byte[] SANDBAGS = "Keep sandbags dry before use.".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SIRENS = "Evacuation begins when sirens sound.".getBytes(StandardCharsets.UTF_8);

    @Test
    void documentsAreKeptPerCollaborationAndKnowledgeSpaceThenRestoredIntoANewInstance() throws Exception {
        // A UUID-based space name starts empty, so files loaded by other tests or earlier runs
        // cannot appear in the exports below.
        String space = "rag-" + UUID.randomUUID();
        GJaxbLoadDocumentsForRAG load = new GJaxbLoadDocumentsForRAG();
        load.setContext(context("collaboration", space));
        load.getFileForRAG().add(file("sandbags.txt", SANDBAGS));
        // directory parts of a name are dropped
        load.getFileForRAG().add(file("plans/sirens.txt", SIRENS));

        GJaxbLoadDocumentsForRAGResponse loaded = RunningService.client().loadDocumentsForRAG(load);

        // The load report gives names exactly as sent, directory included; export and restore give
        // the bare name.
        assertEquals(List.of("sandbags.txt", "plans/sirens.txt"), loaded.getFileDone());
        assertTrue(loaded.getFileError().isEmpty());

        List<FileIntoRAG> exported = export("collaboration", space);
        assertEquals(2, exported.size());
        assertEquals("sandbags.txt", exported.get(0).getFileName());
        // The mime type is the file's extension, "txt".
        assertEquals("txt", exported.get(0).getMimeType());
        // The raw bytes sent at load time must come back byte for byte.
        assertArrayEquals(SANDBAGS, exported.get(0).getDataEncodedBase64());
        assertEquals("sirens.txt", exported.get(1).getFileName());
        assertArrayEquals(SIRENS, exported.get(1).getDataEncodedBase64());

        // Files are kept per pair of collaboration and space: changing either one alone finds
        // nothing.
        assertTrue(export("collaboration", space + "-other").isEmpty());
        assertTrue(export("other-collaboration", space).isEmpty());

        // a new instance, as onInit builds one, ingests the files kept on disk
        Map<String, Object> init = new HashMap<>();
        init.put("governance", RunningService.GOVERNANCE);
        init.put("tools_r-iopiot", RunningService.RIOPIOT);
        // The same init entries as RunningService.client, so this instance reaches the same
        // governance, r-iopiot and STANDIN URLs.
        init.put("ollama", "[{\"model\": \"llama3.2\", \"embedded\": false, \"url\": \"" + RunningService.STANDIN + "\"}]");
        GJaxbRestoreRAGFromDirectory restore = new GJaxbRestoreRAGFromDirectory();
        restore.setContext(context("collaboration", space));

        // Called on the implementation directly, not through the SOAP client.
        GJaxbRestoreRAGFromDirectoryResponse restored = new AIChatbotImpl(init).restoreRAGFromDirectory(restore);

        // Restored files are reported by their stored names, in the same order as exported.
        assertEquals(List.of("sandbags.txt", "sirens.txt"), restored.getFileDone());
        assertTrue(restored.getFileError().isEmpty());
    }

    private static List<FileIntoRAG> export(String collaboration, String space) throws Exception {
        GJaxbExportDocumentsFromRAG export = new GJaxbExportDocumentsFromRAG();
        export.setContext(context(collaboration, space));
        return RunningService.client().exportDocumentsFromRAG(export).getFileIntoRAG();
    }

    /**
     * Replaces the default collaboration and knowledge-space names that RunningService.context
     * sets.
     */
    private static GJaxbContext context(String collaboration, String space) {
        GJaxbContext context = RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2);
        context.setCurrentCollaborationName(collaboration);
        context.setCurrentKnowledgeSpaceName(space);
        return context;
    }

    private static GJaxbLoadDocumentsForRAG.FileForRAG file(String name, byte[] data) {
        GJaxbLoadDocumentsForRAG.FileForRAG file = new GJaxbLoadDocumentsForRAG.FileForRAG();
        file.setFileName(name);
        // Raw bytes are passed, and the test compares the same raw bytes on export.
        file.setDataEncodedBase64(data);
        return file;
    }
}
