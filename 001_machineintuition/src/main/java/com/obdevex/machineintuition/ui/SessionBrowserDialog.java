/*
 * Shows a modal dialog that lists saved sessions from the storage service in a read-only table,
 * with a text preview of the selected session below it and a button that passes the chosen file to
 * the controller. The constructor builds the table, preview and buttons, then calls refresh once
 * to fill the rows. Each row keeps the session's Path in its fifth column, and both the preview
 * and the load button read it back from there. Every new selection loads that session file from
 * storage again to build the preview.
 */
package com.obdevex.machineintuition.ui;

import com.obdevex.machineintuition.controller.AppController;
import com.obdevex.machineintuition.model.ConversationState;
import com.obdevex.machineintuition.persistence.StorageService;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

public class SessionBrowserDialog extends JDialog {
    private final StorageService storageService;
    private final DefaultTableModel model;
    private final JTable table;
    private final JTextArea previewArea;
    /**
     * Formats creation timestamps in the system default time zone, so the same session can show
     * different times on machines set to different zones.
     */
    private static final DateTimeFormatter DF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    public SessionBrowserDialog(MainFrame owner, StorageService storageService, AppController controller) {
        super(owner, "Session Browser", true);
        this.storageService = storageService;

        // Cells are read-only; column 4 holds the Path object itself rather than text, which the
        // casts to Path elsewhere depend on.
        this.model = new DefaultTableModel(new String[]{"Date / Time", "Session ID", "Participants", "Summary", "File Path"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        this.table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getColumnModel().getColumn(0).setPreferredWidth(130);
        table.getColumnModel().getColumn(1).setPreferredWidth(100);
        table.getColumnModel().getColumn(2).setPreferredWidth(150);
        // The file-path column gets no preferred width and keeps the table default.
        table.getColumnModel().getColumn(3).setPreferredWidth(250);

        previewArea = new JTextArea();
        previewArea.setEditable(false);
        previewArea.setLineWrap(true);
        previewArea.setWrapStyleWord(true);
        previewArea.setFont(new Font("Segoe UI", Font.PLAIN, 12));

        table.getSelectionModel().addListSelectionListener(e -> {
            // Selection events repeat while the user is still changing the selection; waiting for
            // the final one loads the session file once per choice rather than once per event.
            if (!e.getValueIsAdjusting()) {
                updatePreview();
            }
        });

        setLayout(new BorderLayout(10, 10));
        setSize(1000, 600);
        // Called after setSize so the dialog is centred on the owner using its final size.
        setLocationRelativeTo(owner);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), new JScrollPane(previewArea));
        splitPane.setDividerLocation(300);
        add(splitPane, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton loadBtn = new JButton("Load Session");
        JButton closeBtn = new JButton("Close");

        loadBtn.addActionListener(e -> {
            int row = table.getSelectedRow();
            // With no row selected the index is -1, so the click does nothing and the dialog stays
            // open.
            if (row >= 0) {
                Path path = (Path) model.getValueAt(row, 4);
                controller.loadSession(path);
                // The dialog closes only after the controller's loadSession call has returned.
                dispose();
            }
        });

        closeBtn.addActionListener(e -> dispose());

        bottom.add(loadBtn);
        bottom.add(closeBtn);
        add(bottom, BorderLayout.SOUTH);

        // Runs last so the table, listener and layout all exist before the rows are added.
        refresh();
    }

    private void updatePreview() {
        int row = table.getSelectedRow();
        // A cleared selection, for example after the rows are removed, blanks the preview.
        if (row < 0) {
            previewArea.setText("");
            return;
        }
        try {
            Path path = (Path) model.getValueAt(row, 4);
            ConversationState state = storageService.loadSession(path);
            StringBuilder sb = new StringBuilder();
            sb.append("--- STRATEGIC SUMMARY ---\n");
            // A null summary prints "None", while a null list prints only its heading; alerts
            // alone print "None" for both a null and an empty list.
            sb.append(state.getStrategicSummary() != null ? state.getStrategicSummary() : "None").append("\n\n");

            sb.append("--- TACTICAL SUGGESTIONS ---\n");
            if (state.getTacticalSuggestions() != null) {
                state.getTacticalSuggestions().forEach(s -> sb.append("- ").append(s).append("\n"));
            }
            sb.append("\n");

            sb.append("--- POTENTIAL PIVOTS ---\n");
            if (state.getPotentialPivots() != null) {
                state.getPotentialPivots().forEach(s -> sb.append("- ").append(s).append("\n"));
            }
            sb.append("\n");

            sb.append("--- MINDSET NOTES ---\n");
            if (state.getMindsetNotes() != null) {
                state.getMindsetNotes().forEach(s -> sb.append("- ").append(s).append("\n"));
            }
            sb.append("\n");

            sb.append("--- KEY TAKEAWAYS ---\n");
            if (state.getKeyTakeaways() != null) {
                state.getKeyTakeaways().forEach(s -> sb.append("- ").append(s).append("\n"));
            }
            sb.append("\n");

            sb.append("--- ALERTS ---\n");
            if (state.getAlerts() != null && !state.getAlerts().isEmpty()) {
                state.getAlerts().forEach(s -> sb.append("! ").append(s).append("\n"));
            } else {
                sb.append("None\n");
            }
            sb.append("\n");

            previewArea.setText(sb.toString());
            // Moves the caret to the start so the text area scrolls to the top instead of staying
            // at the end of the new text.
            previewArea.setCaretPosition(0);
        } catch (Exception e) {
            // Any failure while loading or formatting shows its message in the preview rather than
            // escaping the selection listener.
            previewArea.setText("Error loading session details: " + e.getMessage());
        }
    }

    private void refresh() {
        // Clearing first means a repeated refresh replaces the rows instead of adding duplicates.
        model.setRowCount(0);
        List<Path> sessions = storageService.listSessions();
        for (Path p : sessions) {
            try {
                ConversationState state = storageService.loadSession(p);
                String dateStr = DF.format(state.getCreatedAt());
                // A null or blank name such as "  " falls back to the session ID.
                String title = (state.getSessionName() != null && !state.getSessionName().isBlank()) ? state.getSessionName() : state.getSessionId();
                // A null participant list throws here, so that session is listed as unreadable by
                // the catch below.
                String participants = String.join(", ", state.getParticipants().stream()
                        .map(ConversationState.Participant::getDisplayName).toList());
                String summary = state.getStrategicSummary() != null ? state.getStrategicSummary() : "";
                model.addRow(new Object[]{dateStr, title, participants, summary, p});
            } catch (Exception e) {
                // Unreadable files are still listed by their file name
                String name = p.getFileName().toString().replace(".json", "");
                model.addRow(new Object[]{"Unknown", name, "", "", p});
            }
        }
    }
}
