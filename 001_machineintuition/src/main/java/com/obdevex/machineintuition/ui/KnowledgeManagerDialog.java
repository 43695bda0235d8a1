/*
 * A modal Swing dialog for viewing, adding and removing knowledge documents kept by StorageService
 * under three scopes: "global", "participant" keyed by the chosen name, and "session" keyed by the
 * session id, plus a tab listing all historical attachments. Each add or remove writes through
 * StorageService, asks the controller to sync its context documents when one is present, and then
 * reloads only the affected table from storage. The recommendation tab can copy a past attachment
 * into the current session, or write joined session summaries into the conversation state's
 * historical context and save it.
 */
package com.obdevex.machineintuition.ui;

import com.obdevex.machineintuition.controller.AppController;
import com.obdevex.machineintuition.persistence.StorageService;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class KnowledgeManagerDialog extends JDialog {
    private final StorageService storageService;
    private final String sessionId;
    private final List<String> participantNames;
    private final AppController controller;
    private final JTabbedPane tabbedPane;
    
    /**
     * These table, model and selector fields are assigned by the panel builders rather than the
     * constructor, which is why they are not final and must be set before any refresh runs.
     */
    private JTable sessionTable;
    private DefaultTableModel sessionModel;
    private JTable globalTable;
    private DefaultTableModel globalModel;
    private JTable participantTable;
    private DefaultTableModel participantModel;
    /**
     * The selected name is the id for the participant scope; the add, remove and refresh paths for
     * that tab all read it at the moment they run.
     */
    private JComboBox<String> participantSelector;
    private JTable recTable;
    private DefaultTableModel recModel;

    public KnowledgeManagerDialog(java.awt.Frame owner, StorageService storageService, AppController controller, String sessionId, List<String> participantNames) {
        super(owner, "Knowledge & Document Library", true);
        this.storageService = storageService;
        this.controller = controller;
        this.sessionId = sessionId;
        this.participantNames = participantNames;
        setSize(700, 500);
        setLocationRelativeTo(owner);
        setLayout(new BorderLayout());

        // The tabs are built first because each builder assigns the models that refreshAll fills
        // below.
        tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Global System", createGlobalPanel());
        tabbedPane.addTab("Participants", createParticipantPanel(participantNames));
        tabbedPane.addTab("Current Session", createSessionPanel());
        tabbedPane.addTab("Recent Docs (Recommendation)", createRecommendationPanel());

        add(tabbedPane, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        bottom.add(close);
        add(bottom, BorderLayout.SOUTH);

        // This fills every table from storage; it would fail with a null model if it ran before
        // the panels were created.
        refreshAll();
    }

    private JPanel createGlobalPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        // Column 0 must hold the file name, because removeFile reads that column to find the
        // attachment to delete.
        globalModel = new DefaultTableModel(new Object[]{"File Name", "Explanation"}, 0);
        globalTable = new JTable(globalModel);
        panel.add(new JScrollPane(globalTable), BorderLayout.CENTER);

        JPanel actions = new JPanel();
        JButton addBtn = new JButton("Add File");
        // The global scope uses "global" as both scope and id, so all global documents share one
        // bucket.
        addBtn.addActionListener(e -> addFile("global", "global", globalModel));
        JButton removeBtn = new JButton("Remove");
        removeBtn.addActionListener(e -> removeFile("global", "global", globalTable, globalModel));
        actions.add(addBtn);
        actions.add(removeBtn);
        panel.add(actions, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel createSessionPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        sessionModel = new DefaultTableModel(new Object[]{"File Name", "Explanation"}, 0);
        sessionTable = new JTable(sessionModel);
        panel.add(new JScrollPane(sessionTable), BorderLayout.CENTER);

        JPanel actions = new JPanel();
        JButton addBtn = new JButton("Add File");
        addBtn.addActionListener(e -> addFile("session", sessionId, sessionModel));
        JButton removeBtn = new JButton("Remove");
        removeBtn.addActionListener(e -> removeFile("session", sessionId, sessionTable, sessionModel));
        actions.add(addBtn);
        actions.add(removeBtn);
        panel.add(actions, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel createParticipantPanel(List<String> participantNames) {
        JPanel panel = new JPanel(new BorderLayout());
        
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Select Participant:"));
        // With an empty participant list the combo box has no selection, so getSelectedItem
        // returns null and both addFile and refreshParticipantTable do nothing.
        participantSelector = new JComboBox<>(participantNames.toArray(new String[0]));
        // Changing the selected participant reloads the table so it always shows that person's
        // documents.
        participantSelector.addActionListener(e -> refreshParticipantTable());
        top.add(participantSelector);
        panel.add(top, BorderLayout.NORTH);

        participantModel = new DefaultTableModel(new Object[]{"File Name", "Explanation"}, 0);
        participantTable = new JTable(participantModel);
        panel.add(new JScrollPane(participantTable), BorderLayout.CENTER);

        JPanel actions = new JPanel();
        JButton addBtn = new JButton("Add File");
        addBtn.addActionListener(e -> addFile("participant", (String)participantSelector.getSelectedItem(), participantModel));
        JButton removeBtn = new JButton("Remove");
        removeBtn.addActionListener(e -> removeFile("participant", (String)participantSelector.getSelectedItem(), participantTable, participantModel));
        actions.add(addBtn);
        actions.add(removeBtn);
        panel.add(actions, BorderLayout.SOUTH);

        return panel;
    }

    private JPanel createRecommendationPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        recModel = new DefaultTableModel(new Object[]{"File Name", "Context Found In", "Explanation"}, 0);
        recTable = new JTable(recModel);
        panel.add(new JScrollPane(recTable), BorderLayout.CENTER);

        JPanel actions = new JPanel();
        JButton attachBtn = new JButton("Attach to Current Session");
        // Copies a chosen historical document into the current session by reusing its stored path
        // and explanation.
        attachBtn.addActionListener(e -> {
            int row = recTable.getSelectedRow();
            if (row < 0) return;
            // The match below is by file name alone, taken from column 0 of the selected row.
            String fileName = (String) recModel.getValueAt(row, 0);
            // Find and "copy" this to current session
            List<com.obdevex.machineintuition.model.ConversationState.KnowledgeAttachment> all = storageService.getAllHistoricalAttachments();
            for (var a : all) {
                // Only the first attachment with this name is copied; the break stops at the first
                // match even if several share the name.
                if (a.getFileName().equals(fileName)) {
                    storageService.saveAttachment("session", sessionId, java.nio.file.Path.of(a.getFilePath()), a.getExplanation());
                    break;
                }
            }
            // Sync and refresh happen after the save so the controller and the session tab both
            // see the new document.
            if (controller != null) controller.syncContextDocs();
            refreshTable("session", sessionId, sessionModel);
            JOptionPane.showMessageDialog(this, "Document attached to session!");
        });
        actions.add(attachBtn);
        
        JButton injectBtn = new JButton("Inject Summaries to Context");
        injectBtn.setToolTipText("Manually pull takeaways from previous sessions into this session's context.");
        injectBtn.addActionListener(e -> {
            // Summaries are fetched for the same participant list the dialog was opened with,
            // passing 5 as the count.
            List<String> history = storageService.getRecentSessionSummaries(participantNames, 5);
            if (history.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No previous sessions found with these participants.");
                return;
            }
            // The summaries are joined one per line; for example "A" and "B" become "A\nB".
            String combined = String.join("\n", history);
            // We can update the session's historicalContext directly
            com.obdevex.machineintuition.model.ConversationState state = controller.getState();
            if (state != null) {
                state.setHistoricalContext(combined);
                // The updated state is saved at once so the injected context is stored along with
                // the session.
                storageService.saveSession(state);
                JOptionPane.showMessageDialog(this, "Historical context injected into this session!");
            }
        });
        actions.add(injectBtn);
        
        panel.add(actions, BorderLayout.SOUTH);
        return panel;
    }

    private void addFile(String scope, String id, DefaultTableModel model) {
        // A null id comes from the participant tab when no participant is selected, and returns
        // before the file chooser opens.
        if (id == null) return;
        JFileChooser jfc = new JFileChooser();
        jfc.setDialogTitle("Select Knowledge Document");
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            java.io.File selected = jfc.getSelectedFile();
            // If the user cancels this prompt, the explanation is null and is passed to storage as
            // it is.
            String explanation = JOptionPane.showInputDialog(this, "How is this document useful for the AI?", "Add Human Explanation", JOptionPane.QUESTION_MESSAGE);
            storageService.saveAttachment(scope, id, selected.toPath(), explanation);
            if (controller != null) controller.syncContextDocs();
            // Only the table for the scope just changed is reloaded; other tabs keep their rows
            // until they are refreshed.
            refreshTable(scope, id, model);
        }
    }

    private void removeFile(String scope, String id, JTable table, DefaultTableModel model) {
        // A negative row means nothing is selected, so nothing is deleted.
        int row = table.getSelectedRow();
        if (row < 0) return;
        String fileName = (String) model.getValueAt(row, 0);
        // Deletion is keyed by scope, id and file name, so the name in column 0 must match how the
        // attachment was stored.
        storageService.deleteAttachment(scope, id, fileName);
        if (controller != null) controller.syncContextDocs();
        refreshTable(scope, id, model);
    }

    private void refreshAll() {
        refreshTable("global", "global", globalModel);
        refreshTable("session", sessionId, sessionModel);
        // The participant table is refreshed through its own method so that a missing selection is
        // skipped.
        refreshParticipantTable();
        refreshRecommendationTable();
    }

    private void refreshRecommendationTable() {
        // Clearing the rows first keeps repeated refreshes from duplicating entries.
        recModel.setRowCount(0);
        List<com.obdevex.machineintuition.model.ConversationState.KnowledgeAttachment> list = storageService.getAllHistoricalAttachments();
        for (var a : list) {
            // The attachment type is shown upper-cased in the "Context Found In" column.
            recModel.addRow(new Object[]{a.getFileName(), a.getType().toUpperCase(), a.getExplanation()});
        }
    }

    private void refreshParticipantTable() {
        String name = (String) participantSelector.getSelectedItem();
        // The table is left as it is when no participant is selected.
        if (name != null) refreshTable("participant", name, participantModel);
    }

    private void refreshTable(String scope, String id, DefaultTableModel model) {
        // Rows are cleared and rebuilt from storage, so the table mirrors exactly what
        // listAttachments returns for this scope and id.
        model.setRowCount(0);
        List<com.obdevex.machineintuition.model.ConversationState.KnowledgeAttachment> list = storageService.listAttachments(scope, id);
        for (var a : list) {
            model.addRow(new Object[]{a.getFileName(), a.getExplanation()});
        }
    }
}
