/*
 * End-to-end tests against the local proxy process. A manual prediction fills the session and
 * leaves a trace file; the most likely path follows the likeliest branch at each level; the
 * review, chat, branch analysis and report export all go through the proxy; and the standalone
 * proxy tester prints success. Private fields and methods are reached through Harness reflection,
 * and session state is changed on the event thread.
 */
package com.obdevex.machineintuition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdevex.machineintuition.Harness.App;
import com.obdevex.machineintuition.Harness.DialogDriver;
import com.obdevex.machineintuition.model.ConversationState;
import com.obdevex.machineintuition.model.PredictedBranch;
import com.obdevex.machineintuition.model.TranscriptTurn;
import com.obdevex.machineintuition.util.ProxyCompletionTester;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;

import static com.obdevex.machineintuition.Harness.await;
import static com.obdevex.machineintuition.Harness.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InferenceTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** An app whose session already holds Alice and one of her turns. */
    private static App appWithATurn() throws Exception {
        Harness.proxiedHome();
        App app = App.start();
        ConversationState.Participant alice = new ConversationState.Participant();
        alice.setSpeakerTag("speaker-1");
        alice.setDisplayName("Alice");
        TranscriptTurn turn = new TranscriptTurn();
        turn.setSpeakerTag("speaker-1");
        turn.setSpeakerName("Alice");
        turn.setText("We can only sign if the price drops ten percent.");
        SwingUtilities.invokeAndWait(() -> {
            app.state().getParticipants().add(alice);
            app.state().addTurn(turn);
        });
        return app;
    }

    /**
     * Reading from 0 to getLength cannot be out of range, so BadLocationException is only wrapped.
     */
    private static String reviewText(javax.swing.text.Document document) {
        try {
            return document.getText(0, document.getLength());
        } catch (javax.swing.text.BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void pulseTreeFillsTheSessionFromTheModelAndLeavesATrace() throws Exception {
        App app = appWithATurn();
        String soulBefore = app.storage().loadProfileSoul("Alice");
        // Triggered on the event thread; the prediction arrives asynchronously, hence the wait for
        // branches.
        SwingUtilities.invokeAndWait(app.controller()::triggerManualInference);
        await(() -> !app.state().getPredictedBranches().isEmpty(), 10000);

        ConversationState state = app.state();
        assertNotNull(state.getActiveTreeNodeId(), "the matched branch is kept");
        assertFalse(state.getStrategicSummary().isBlank());
        assertFalse(state.getPredictedBranches().get(0).getChildren().isEmpty());
        for (List<String> list : List.of(state.getKeyTakeaways(), state.getTacticalSuggestions(), state.getPotentialPivots(),
                state.getMindsetNotes(), state.getAlerts())) {
            assertFalse(list.isEmpty());
        }
        // The soul update follows the prediction asynchronously, so this waits until Alice's
        // stored document differs from before.
        await(() -> !app.storage().loadProfileSoul("Alice").equals(soulBefore), 10000);
        // Each trace file holds one JSON run; at least one must be a successful infer run whose
        // prompt contains the turn's text.
        try (Stream<Path> traces = Files.list(app.config().getBaseDir().resolve("traces"))) {
            List<JsonNode> runs = traces.map(p -> {
                try {
                    return MAPPER.readTree(p.toFile());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).toList();
            assertTrue(runs.stream().anyMatch(r -> r.path("name").asText().equals("infer")
                    && r.path("status").asText().equals("success")
                    && r.path("inputs").path("prompt").asText().contains("We can only sign")), runs.toString());
        }
        app.close();
    }

    @Test
    void theMostLikelyPathFollowsTheLikeliestBranchAtEachLevel() throws Exception {
        Harness.home("FIRST_RUN=false");
        App app = App.start();
        // Worked case: at the top, b (0.6) beats a (0.3), so a1 is not taken despite its 0.9;
        // under b, b2 (0.5) beats b1 (0.2); b2x is b2's only child. Expected path {b, b2, b2x},
        // and an empty list gives an empty set.
        List<PredictedBranch> branches = MAPPER.readValue("""
                [{"id":"a","probability":0.3,"children":[{"id":"a1","probability":0.9}]},
                 {"id":"b","probability":0.6,"children":[{"id":"b1","probability":0.2},
                                                         {"id":"b2","probability":0.5,"children":[{"id":"b2x","probability":0.1}]}]}]""",
                MAPPER.getTypeFactory().constructCollectionType(List.class, PredictedBranch.class));
        Set<String> path = Harness.call(app.controller(), "calculateMostLikelyPath", new Class<?>[]{List.class}, branches);
        assertEquals(Set.of("b", "b2", "b2x"), path);
        assertEquals(Set.of(), Harness.call(app.controller(), "calculateMostLikelyPath", new Class<?>[]{List.class}, List.of()));
        app.close();
    }

    @Test
    void reviewReportAndChatRunThroughTheProxy() throws Exception {
        App app = appWithATurn();
        app.controller().updateHumanNotes("Push for a pilot.");

        // The review arrives asynchronously; the proxy's reply starts with the review model's name
        // and repeats the prompt, so it holds the turn's text.
        SwingUtilities.invokeAndWait(app.controller()::finalizeSession);
        await(() -> app.state().getPostSessionReview() != null, 10000);
        assertTrue(app.state().getPostSessionReview().startsWith("Reply from gemini-3.1-pro-preview"));
        assertTrue(app.state().getPostSessionReview().contains("We can only sign"));
        javax.swing.text.Document review = ((JTextPane) field(app.frame(), "postSessionReviewPane")).getDocument();
        await(() -> reviewText(review).contains("We can only sign"), 5000);
        // The pane's document text must contain the review but not the style sheet's own text.
        assertFalse(reviewText(review).contains("font-family"), "the style sheet styles the review and is not shown");

        SwingUtilities.invokeAndWait(() -> app.controller().sendChatMessage("What should I offer?"));
        // Two entries: the user's message and the assistant's reply, which repeats the message.
        await(() -> app.state().getChatHistory().size() == 2, 10000);
        assertEquals("assistant", app.state().getChatHistory().get(1).getRole());
        assertTrue(app.state().getChatHistory().get(1).getContent().contains("What should I offer?"));
        SwingUtilities.invokeAndWait(() -> app.controller().handleDeleteChat(1));
        assertEquals(1, app.state().getChatHistory().size());
        // Editing entry 0 leaves the history empty, removing the user's message as well.
        SwingUtilities.invokeAndWait(() -> app.controller().handleEditChat(0));
        assertTrue(app.state().getChatHistory().isEmpty());

        // Built from JSON because PredictedBranch has no setters for these fields.
        PredictedBranch branch = MAPPER.readValue("{\"id\":\"x\",\"label\":\"Price cut\",\"intent\":\"Close\",\"probability\":0.5}",
                PredictedBranch.class);
        // The tree panel's analyze callback, read through two reflective field reads; it should
        // post a branch question and a reply, then select the third center tab.
        Consumer<PredictedBranch> analyze = field(field(app.frame(), "treePanel"), "onAnalyzeRequested");
        analyze.accept(branch);
        await(() -> app.state().getChatHistory().size() == 2, 10000);
        assertTrue(app.state().getChatHistory().get(0).getContent().contains("**Branch:** Price cut"));
        assertEquals(2, ((JTabbedPane) field(app.frame(), "centerTabs")).getSelectedIndex());

        Path report = app.config().getBaseDir().resolve("report.docx");
        // The driver picks the report file in the save chooser and presses OK on the result
        // message; export is queued without waiting so this thread can poll for that message.
        try (DialogDriver dialogs = new DialogDriver("OK")) {
            dialogs.file = report.toFile();
            SwingUtilities.invokeLater(app.controller()::exportSessionReport);
            await(() -> dialogs.saw("Report exported successfully!"), 15000);
        }
        // The .docx is read back with Apache POI; its first paragraph must use the Title style.
        try (InputStream in = Files.newInputStream(report); XWPFDocument doc = new XWPFDocument(in)) {
            List<String> text = doc.getParagraphs().stream().map(XWPFParagraph::getText).toList();
            assertTrue(text.containsAll(List.of("Full Session Transcript", "Human Notes", "AI Chat History",
                    "Alice: We can only sign if the price drops ten percent.", "Push for a pilot.")), text.toString());
            assertEquals("Title", doc.getParagraphs().get(0).getStyle());
        }
        app.close();
    }

    @Test
    void proxyCompletionTestReportsSuccess() throws Exception {
        // proxiedHome gives the tester the key and URL; System.out is swapped to capture its
        // printing and restored in finally.
        Harness.proxiedHome();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ProxyCompletionTester.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Health Status: 200"), printed.toString());
        assertTrue(printed.toString().contains("[TEST] SUCCESS!"), printed.toString());
    }
}
