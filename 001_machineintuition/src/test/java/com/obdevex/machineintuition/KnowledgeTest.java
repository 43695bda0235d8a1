/*
 * Drives the document library, contact directory, profile text cleanup and meeting report writer
 * through storage, controller and dialog calls, then checks what each one leaves in the session
 * state or on disk. The two UI tests start the app from a proxied home and click dialog buttons
 * off the calling thread, using a dialog driver that answers pop-ups and records their messages,
 * and they wait on those messages before asserting. PDF and Word fixtures are built on the fly, so
 * text extraction is tested on real files. The last two tests call the parser and document service
 * directly, with no app.
 */
package com.obdevex.machineintuition;

import com.obdevex.machineintuition.Harness.App;
import com.obdevex.machineintuition.Harness.DialogDriver;
import com.obdevex.machineintuition.model.ConversationState;
import com.obdevex.machineintuition.model.ConversationState.KnowledgeAttachment;
import com.obdevex.machineintuition.model.ParticipantProfile;
import com.obdevex.machineintuition.service.DocumentService;
import com.obdevex.machineintuition.service.LinkedinParser;
import com.obdevex.machineintuition.ui.ContactDirectoryDialog;
import com.obdevex.machineintuition.ui.KnowledgeManagerDialog;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import static com.obdevex.machineintuition.Harness.await;
import static com.obdevex.machineintuition.Harness.button;
import static com.obdevex.machineintuition.Harness.findAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KnowledgeTest {

    /**
     * Writes a one-page PDF with the text as a single Helvetica line at 72,700 points, so reading
     * it back yields that text; the file name is fixed, so a second call in the same folder
     * replaces the first file.
     */
    private static Path pdf(Path dir, String text) throws Exception {
        Path file = dir.resolve("pricing.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                content.newLineAtOffset(72, 700);
                content.showText(text);
                content.endText();
            }
            doc.save(file.toFile());
        }
        return file;
    }

    /**
     * Writes a Word file holding one paragraph with one run; like the PDF helper, it always uses
     * the same file name.
     */
    private static Path docx(Path dir, String text) throws Exception {
        Path file = dir.resolve("agenda.docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(file)) {
            doc.createParagraph().createRun().setText(text);
            doc.write(out);
        }
        return file;
    }

    /**
     * Counts this process's open file descriptors by listing the Linux /proc/self/fd folder; the
     * listing stream is closed by try-with-resources so it does not inflate later counts.
     */
    private static long openFiles() throws Exception {
        try (java.util.stream.Stream<Path> files = Files.list(Path.of("/proc/self/fd"))) {
            return files.count();
        }
    }

    /**
     * Attachments are saved in three scopes, but only the global and session ones are expected in
     * the context, global first; the participant note stays in storage with its explanation. Each
     * attachment's type follows its content: pdf, docx or text.
     */
    @Test
    void libraryDocumentsOfEachScopeReachTheSessionContext() throws Exception {
        Path home = Harness.proxiedHome();
        App app = App.start();
        String sessionId = app.state().getSessionId();
        Path notes = Files.writeString(home.resolve("alice.txt"), "Alice prefers email.");
        app.storage().saveAttachment("global", "global", pdf(home, "List price is 120 euros"), "Pricing sheet");
        app.storage().saveAttachment("session", sessionId, docx(home, "Agenda: pricing, pilot"), "Agenda");
        app.storage().saveAttachment("participant", "Alice", notes, "How to reach her");
        // syncContextDocs runs and finishes on the event thread before the context list is read.
        SwingUtilities.invokeAndWait(app.controller()::syncContextDocs);

        List<String> docs = app.state().getContextDocs();
        assertEquals(2, docs.size(), docs.toString());
        assertTrue(docs.get(0).contains("List price is 120 euros"));
        assertTrue(docs.get(1).contains("Agenda: pricing, pilot"));
        List<KnowledgeAttachment> alice = app.storage().listAttachments("participant", "Alice");
        assertEquals("How to reach her", alice.get(0).getExplanation());
        assertEquals(List.of("pdf", "docx", "text"), List.of(app.storage().listAttachments("global", "global").get(0).getType(),
                app.storage().listAttachments("session", sessionId).get(0).getType(), alice.get(0).getType()));
        // A scope outside the known ones is rejected rather than returning an empty list.
        assertThrows(IllegalArgumentException.class, () -> app.storage().listAttachments("team", "x"));

        // The upload list mixes a readable text file and a path that does not exist; the count
        // goes from 2 to 3, so only the readable file adds a context entry.
        SwingUtilities.invokeAndWait(() -> app.controller().uploadDocuments(List.of(notes, home.resolve("missing.pdf"))));
        assertEquals(3, app.state().getContextDocs().size(), "an unreadable file adds nothing");

        // An earlier saved session, with a summary and a participant whose name is passed to the
        // library dialog, gives the dialog a summary to inject and an attachment, minutes.txt, to
        // recommend.
        ConversationState earlier = new ConversationState();
        ConversationState.Participant p = new ConversationState.Participant();
        p.setDisplayName("Alice");
        earlier.getParticipants().add(p);
        earlier.setStrategicSummary("Alice wants a pilot first.");
        app.storage().saveSession(earlier);
        app.storage().saveAttachment("session", earlier.getSessionId(),
                Files.writeString(home.resolve("minutes.txt"), "Pilot agreed for May."), "Minutes");
        KnowledgeManagerDialog[] library = new KnowledgeManagerDialog[1];
        SwingUtilities.invokeAndWait(() -> library[0] = new KnowledgeManagerDialog(app.frame(), app.storage(), app.controller(),
                sessionId, List.of("Alice")));
        try (DialogDriver dialogs = new DialogDriver("OK")) {
            // Buttons are clicked with invokeLater rather than invokeAndWait because each click
            // shows a message dialog; this keeps the test thread free to wait for that message.
            SwingUtilities.invokeLater(button(library[0], "Inject Summaries to Context")::doClick);
            await(() -> dialogs.saw("Historical context injected"), 5000);
            // The dialog's fourth table holds the recommendations, with the file name in column 0;
            // getAsInt fails the test if minutes.txt is not listed.
            JTable recommendations = findAll(library[0], JTable.class).get(3);
            int row = java.util.stream.IntStream.range(0, recommendations.getRowCount())
                    .filter(r -> recommendations.getValueAt(r, 0).equals("minutes.txt")).findFirst().getAsInt();
            SwingUtilities.invokeAndWait(() -> recommendations.setRowSelectionInterval(row, row));
            SwingUtilities.invokeLater(button(library[0], "Attach to Current Session")::doClick);
            await(() -> dialogs.saw("Document attached to session!"), 5000);
        }
        assertTrue(app.state().getHistoricalContext().contains("Alice wants a pilot first."));
        // The session now has two attachments: the agenda saved earlier and the minutes just
        // attached.
        assertEquals(2, app.storage().listAttachments("session", sessionId).size());
        assertTrue(app.state().getContextDocs().stream().anyMatch(d -> d.contains("Pilot agreed for May.")),
                "an attached document reaches the context");

        long open = openFiles();
        for (int i = 0; i < 40; i++) app.storage().getAllHistoricalAttachments();
        // Forty gatherings must open fewer than 20 descriptors in total, so a folder stream left
        // open on each call would show up as at least 40.
        assertTrue(openFiles() - open < 20, "gathering the library leaves no folder open");
        app.close();
    }

    /**
     * A CSV line gives the first contact and the input answers give the second. Searching narrows
     * the table to one row, whose soul document is built from pasted profile text and saved, and
     * that contact is then deleted after a Yes confirmation.
     */
    @Test
    void contactDirectoryAddsImportsSearchesDeletesAndSummarizesALinkedInProfile() throws Exception {
        Path home = Harness.proxiedHome();
        App app = App.start();
        ContactDirectoryDialog[] directory = new ContactDirectoryDialog[1];
        SwingUtilities.invokeAndWait(() -> directory[0] = new ContactDirectoryDialog(app.frame(), app.storage(), app.controller()));
        ContactDirectoryDialog dialog = directory[0];
        JTable table = findAll(dialog, JTable.class).get(0);
        JTextArea soul = findAll(dialog, JTextArea.class).get(0);

        try (DialogDriver dialogs = new DialogDriver("OK", "Yes")) {
            // Each key is the prompt text of an input dialog, and each value is the answer typed
            // into it.
            dialogs.inputs.putAll(java.util.Map.of("Name:", "Frank Miller", "Email:", "frank@example.com",
                    "Relationship to user:", "Buyer", "Speaking Style (optional):", "Direct",
                    "Paste LinkedIn Profile Content", "Frank Miller\nConnect\nMessage\nHead of Procurement at Acme\n"
                            + "500+ connections\nHead of Procurement at Acme\nNegotiated supply deals for 12 years"));
            // The trailing blank line must not create a contact, since the table must hold exactly
            // one row after import.
            dialogs.file = Files.writeString(home.resolve("contacts.csv"), "Eve Adams,eve@example.com,calm\n\n").toFile();
            SwingUtilities.invokeLater(button(dialog, "Import CSV")::doClick);
            await(() -> table.getRowCount() == 1, 5000);
            SwingUtilities.invokeLater(button(dialog, "Add")::doClick);
            await(() -> table.getRowCount() == 2, 5000);

            SwingUtilities.invokeAndWait(() -> {
                findAll(dialog, JTextField.class).get(0).setText("frank");
                button(dialog, "Search").doClick();
                table.setRowSelectionInterval(0, 0);
            });
            assertEquals(1, table.getRowCount());
            // Column 4 of the directory table shows the relationship entered for the contact.
            assertEquals("Buyer", table.getValueAt(0, 4));
            SwingUtilities.invokeLater(button(dialog, "Paste LinkedIn Profile")::doClick);
            await(() -> dialogs.saw("Successfully structured profile summary."), 10000);
            // The soul text must carry the stub model's reply marker and the cleaned profile line
            // as a bullet.
            assertTrue(soul.getText().contains("Reply from gemini-3.1-pro-preview"), soul.getText());
            assertTrue(soul.getText().contains("- Negotiated supply deals for 12 years"), soul.getText());
            SwingUtilities.invokeLater(button(dialog, "Save Soul Document")::doClick);
            await(() -> dialogs.saw("Soul document saved for Frank Miller"), 5000);
            assertTrue(app.storage().loadProfileSoul("Frank Miller").contains("Reply from gemini-3.1-pro-preview"));

            SwingUtilities.invokeLater(button(dialog, "Delete")::doClick);
            // Deletion happens behind a confirmation, so the test polls storage until only one
            // profile is left.
            await(() -> app.storage().loadAllProfiles().size() == 1, 5000);
        }
        ParticipantProfile left = app.storage().loadAllProfiles().get(0);
        // The remaining profile's name, email and speaking style come from the three CSV columns,
        // in order.
        assertEquals(List.of("Eve Adams", "eve@example.com", "calm"), List.of(left.getName(), left.getEmail(), left.getSpeakingStyle()));
        app.close();
    }

    /**
     * Blank lines, UI words, follower counts, skill links and connection degrees are dropped, runs
     * of spaces inside a line collapse to one, and the repeated headline is kept once; input made
     * only of such noise yields an empty string.
     */
    @Test
    void linkedinTextKeepsEachMeaningfulLineOnceAndNothingElse() {
        assertEquals("Frank Miller\nHead of Procurement at Acme",
                LinkedinParser.parseRawProfile("Frank Miller\n\nFollow\n  Head of Procurement   at Acme\n1,024 followers\nShow all 5 skills\n"
                        + "Head of Procurement at Acme\n2nd\n"));
        assertEquals("", LinkedinParser.parseRawProfile("Connect\nMessage\n\n500+ connections\nMore\n"));
    }

    /**
     * A JSON spec becomes a title, one header per section and one paragraph per content line, with
     * "## " removed and "- " or "* " turned into "• "; readDocument ends each paragraph with a
     * newline.
     */
    @Test
    void reportWritesTheTitleAndEachSectionAndKeepsASpecThatDoesNotParse() throws Exception {
        DocumentService documents = new DocumentService();
        Path dir = Files.createTempDirectory("report");
        Path report = dir.resolve("r.docx");
        documents.generateMeetingReport(report, "12_1_Budget", """
                {"title": "Budget Review", "sections": [
                  {"header": "Summary", "content": "## Outcome\\n- Price cut agreed\\nPilot in March"},
                  {"header": "Next Steps", "content": "* Send the contract"}]}""");
        assertEquals("Budget Review\nSummary\nOutcome\n• Price cut agreed\nPilot in March\nNext Steps\n• Send the contract\n",
                documents.readDocument(report));

        // Text that is not JSON is kept as it is, under the name passed in as the title and a
        // "Report" header.
        documents.generateMeetingReport(report, "12_1_Budget", "the model failed");
        assertEquals("12_1_Budget\nReport\nthe model failed\n", documents.readDocument(report));
        Files.writeString(dir.resolve("broken.pdf"), "not a pdf");
        // A file with a .pdf name but no PDF content reads as an empty string rather than
        // throwing.
        assertEquals("", documents.readDocument(dir.resolve("broken.pdf")));
    }
}
