/*
 * Checks session persistence and the main window: a session round-trips through storage intact;
 * starting a new one saves the old one and attaches summaries of earlier ones; the session browser
 * and latest-session loading switch sessions; and notes, search, clear and exit work from the
 * window. Tests build state directly, save it through storage, and drive the UI on the event
 * thread, reading private fields through the harness.
 */
package com.obdevex.machineintuition;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdevex.machineintuition.Harness.App;
import com.obdevex.machineintuition.Harness.DialogDriver;
import com.obdevex.machineintuition.model.ConversationState;
import com.obdevex.machineintuition.model.PredictedBranch;
import com.obdevex.machineintuition.model.TranscriptTurn;
import com.obdevex.machineintuition.ui.SessionBrowserDialog;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static com.obdevex.machineintuition.Harness.await;
import static com.obdevex.machineintuition.Harness.button;
import static com.obdevex.machineintuition.Harness.field;
import static com.obdevex.machineintuition.Harness.findAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionTest {

    @Test
    void aSessionSavesAndLoadsBackWhole() throws Exception {
        Harness.home("FIRST_RUN=false");
        App app = App.start();
        ConversationState state = app.state();
        // Each kind of state is filled in, including nested branches, a chat message, a context
        // doc and takeaways, so the comparison below covers every part.
        state.setSessionName("12_1_Budget review");
        TranscriptTurn turn = new TranscriptTurn();
        turn.setSpeakerTag("speaker-1");
        turn.setSpeakerName("Alice");
        turn.setText("We need more budget.");
        turn.setTimestamp(Instant.parse("2026-12-01T10:00:00Z"));
        turn.setConfidence(0.8);
        state.addTurn(turn);
        ConversationState.Participant alice = new ConversationState.Participant();
        alice.setSpeakerTag("speaker-1");
        alice.setDisplayName("Alice");
        state.getParticipants().add(alice);
        state.setPredictedBranches(new ObjectMapper().readValue(
                "[{\"id\":\"a\",\"label\":\"Ask\",\"probability\":0.7,\"children\":[{\"id\":\"a1\",\"label\":\"Agree\"}]}]",
                new ObjectMapper().getTypeFactory().constructCollectionType(List.class, PredictedBranch.class)));
        state.addChatMessage(new ConversationState.ChatMessage("user", "What next?"));
        state.getContextDocs().add("Pricing sheet");
        state.setKeyTakeaways(List.of("Budget is tight"));
        app.storage().saveSession(state);

        ConversationState loaded = app.storage().loadSessionById(state.getSessionId());
        // Both states are serialized the same way and compared as JSON strings, so any field lost
        // on save or load fails the test.
        assertEquals(app.storage().compactJson(state), app.storage().compactJson(loaded));
        assertEquals("a1", loaded.getPredictedBranches().get(0).getChildren().get(0).getId());
        // Checked apart from the JSON because the timestamp must come back as the same Instant.
        assertEquals(turn.getTimestamp(), loaded.getTranscriptHistory().get(0).getTimestamp());
        app.close();
    }

    @Test
    void newSessionAttachesPreviousSummariesAndTheBrowserLoadsAnyOther() throws Exception {
        // HISTORY_DEPTH=2 allows up to two earlier sessions; with only one saved, the notice
        // reports 1.
        Harness.home("FIRST_RUN=false", "AUTO_INCLUDE_PREVIOUS_CONTEXT=true", "HISTORY_DEPTH=2");
        App app = App.start();
        ConversationState first = app.state();
        first.setStrategicSummary("We agreed to launch in March.");
        app.storage().saveSession(first);
        // The note is set after saving, so the reload below shows that newSession saved the old
        // session again before replacing it.
        app.controller().updateHumanNotes("Book the venue");

        try (DialogDriver dialogs = new DialogDriver("OK")) {
            SwingUtilities.invokeAndWait(app.controller()::newSession);
            assertTrue(dialogs.saw("Strategic baseline from 1 previous session(s)"));
        }
        assertEquals("Book the venue", app.storage().loadSessionById(first.getSessionId()).getHumanNotes(),
                "the replaced session is saved first");
        ConversationState second = app.state();
        // A session's attachments live in a folder named from its id plus "_attachments", inside
        // the sessions folder.
        Path attachments = app.config().getSessionsDir().resolve(second.getSessionId() + "_attachments");
        try (var files = Files.list(attachments)) {
            // The summary file name is PREVIOUS_SESSIONS_ followed by eight digits, an underscore,
            // four digits and .md.
            assertTrue(files.anyMatch(p -> p.getFileName().toString().matches("PREVIOUS_SESSIONS_\\d{8}_\\d{4}\\.md")));
        }
        assertTrue(second.getContextDocs().stream().anyMatch(d -> d.contains("We agreed to launch in March.")));

        SessionBrowserDialog[] browser = new SessionBrowserDialog[1];
        SwingUtilities.invokeAndWait(() -> browser[0] = new SessionBrowserDialog(app.frame(), app.storage(), app.controller()));
        JTable table = findAll(browser[0], JTable.class).get(0);
        assertEquals(2, table.getRowCount());
        // The test does not fix the browser's row order, so the row is found by the id in column
        // 1.
        int row = table.getValueAt(0, 1).equals(first.getSessionId()) ? 0 : 1;
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row, row));
        assertTrue(findAll(browser[0], JTextArea.class).get(0).getText().contains("We agreed to launch in March."));
        SwingUtilities.invokeAndWait(button(browser[0], "Load Session")::doClick);
        assertEquals(first.getSessionId(), app.state().getSessionId());

        // Moving the second session file's time 60 seconds ahead makes it the newest, so
        // loadLatestSession must switch back to it from the loaded first session.
        Files.setLastModifiedTime(app.config().getSessionsDir().resolve(second.getSessionId() + ".json"),
                java.nio.file.attribute.FileTime.from(Instant.now().plusSeconds(60)));
        SwingUtilities.invokeAndWait(app.controller()::loadLatestSession);
        assertEquals(second.getSessionId(), app.state().getSessionId());
        app.close();
    }

    @Test
    void notesSearchClearAndExitWorkFromTheWindow() throws Exception {
        Harness.home("FIRST_RUN=false");
        App app = App.start();
        TranscriptTurn turn = new TranscriptTurn();
        turn.setSpeakerName("Alice");
        turn.setText("The budget is the budget.");
        SwingUtilities.invokeAndWait(() -> {
            app.state().addTurn(turn);
            app.frame().appendTranscriptTurn(turn);
            ((JTextArea) field(app.frame(), "humanNotesArea")).setText("Ask about March");
        });
        // Typing in the notes area must update the state without any save call.
        assertEquals("Ask about March", app.state().getHumanNotes());

        JPanel search = field(app.frame(), "searchPanel");
        SwingUtilities.invokeAndWait(() -> {
            // The search and hideSearch actions are fired directly from the root pane's action
            // map, as their key bindings would fire them.
            app.frame().getRootPane().getActionMap().get("search").actionPerformed(new ActionEvent(app.frame(), 0, "search"));
            findAll(search, JTextField.class).get(0).setText("budget");
        });
        assertTrue(search.isVisible());
        // "budget" occurs twice in the one turn, so the counter shows the first of two matches.
        assertTrue(findAll(search, JLabel.class).stream().anyMatch(l -> "1 of 2".equals(l.getText())));
        SwingUtilities.invokeAndWait(() -> app.frame().getRootPane().getActionMap().get("hideSearch")
                .actionPerformed(new ActionEvent(app.frame(), 0, "hideSearch")));
        assertFalse(search.isVisible());

        try (DialogDriver dialogs = new DialogDriver("Yes")) {
            SwingUtilities.invokeAndWait(menuItem(app, "Clear Live Transcript")::doClick);
            assertTrue(dialogs.saw("clear the transcript history"));
        }
        // The pane may be cleared after the click returns, so it is polled.
        await(() -> ((JTextPane) field(app.frame(), "transcriptPane")).getText().isEmpty(), 5000);
        assertTrue(app.state().getTranscriptHistory().isEmpty());

        SwingUtilities.invokeAndWait(menuItem(app, "Exit")::doClick);
        // Exit closes the frame and saves the session, so the notes typed earlier are read back
        // from storage.
        assertFalse(app.frame().isDisplayable(), "Exit closes the window");
        ConversationState saved = app.storage().loadSessionById(app.state().getSessionId());
        assertEquals("Ask about March", saved.getHumanNotes());
        app.close();
    }

    /**
     * Searches the direct items of each top-level menu by exact text and fails the test if none
     * matches; items inside submenus are not reached.
     */
    private static JMenuItem menuItem(App app, String text) {
        for (int i = 0; i < app.frame().getJMenuBar().getMenuCount(); i++) {
            for (java.awt.Component c : app.frame().getJMenuBar().getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem item && text.equals(item.getText())) return item;
            }
        }
        throw new AssertionError("no menu item " + text);
    }
}
