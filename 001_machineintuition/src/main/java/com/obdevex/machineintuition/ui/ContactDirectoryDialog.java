/*
 * Modal dialog for browsing and editing participant profiles held by StorageService. Every add,
 * edit, delete or import is saved through storage first, and refresh then reloads all profiles and
 * reapplies the current search text. A side text area holds a Markdown "soul" document for the
 * selected row, loaded and saved by the profile's name. Pasted LinkedIn text is parsed locally,
 * summarised by the controller's inference service on a background worker while a modal wait
 * dialog is shown, and the summary is appended to the soul text, which stays unsaved until the
 * user presses Save.
 */
package com.obdevex.machineintuition.ui;

import com.obdevex.machineintuition.controller.AppController;
import com.obdevex.machineintuition.model.ParticipantProfile;
import com.obdevex.machineintuition.persistence.StorageService;
import com.obdevex.machineintuition.service.LinkedinParser;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog containing the participant directory.
 */
public class ContactDirectoryDialog extends JDialog {
    private static final Logger LOG = Logger.getLogger(ContactDirectoryDialog.class.getName());

    private final StorageService storageService;
    private final AppController controller;
    private final DefaultTableModel model;
    private final JTable table;
    private final JTextField searchField;
    /**
     * Shows the soul of the selected row and is disabled while no row is selected.
     */
    private final JTextArea soulArea = new JTextArea();
    /**
     * The last unfiltered list read from storage; editSelected finds the profile to change here by
     * its ID.
     */
    private List<ParticipantProfile> profiles = new ArrayList<>();

    public ContactDirectoryDialog(MainFrame owner, StorageService storageService, AppController controller) {
        super(owner, "Contact Directory", true);
        this.storageService = storageService;
        this.controller = controller;
        // Column 0 (ID) and column 1 (Name) are read back by the selection-based actions, so
        // column order matters.
        this.model = new DefaultTableModel(new String[]{"ID", "Name", "Email", "Style", "Relationship"}, 0);
        this.table = new JTable(model);
        this.searchField = new JTextField(22);

        setLayout(new BorderLayout(8, 8));
        setSize(1100, 520);
        setLocationRelativeTo(owner);

        try {
            // The icon is read from a path relative to the working directory; any failure leaves
            // the default icon.
            setIconImage(ImageIO.read(new File("crystal_ball.png")));
        } catch (Exception ignore) {}

        // --- Setup Selection Listener and UI ---
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(e -> {
            // Skips the intermediate events of a selection change, so the soul is loaded once per
            // settled selection.
            if (!e.getValueIsAdjusting()) loadSelectedSoul();
        });

        soulArea.setLineWrap(true);
        soulArea.setWrapStyleWord(true);
        soulArea.setBorder(BorderFactory.createTitledBorder("Participant Soul (Markdown)"));

        // BUTTON PANEL FOR SIDE AREA
        JPanel sidePanel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JButton saveSoulBtn = new JButton("Save Soul Document");
        JButton fetchLinkedinBtn = new JButton("Paste LinkedIn Profile");

        saveSoulBtn.addActionListener(e -> saveSelectedSoul());
        fetchLinkedinBtn.addActionListener(e -> fetchLinkedInProfile());

        buttonPanel.add(fetchLinkedinBtn);
        buttonPanel.add(saveSoulBtn);

        sidePanel.add(new JScrollPane(soulArea), BorderLayout.CENTER);
        sidePanel.add(buttonPanel, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                new JScrollPane(table), sidePanel);
        split.setDividerLocation(600);

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton searchBtn = new JButton("Search");
        // Filtering runs only when the button is pressed, not while typing.
        searchBtn.addActionListener(e -> refresh(searchField.getText().trim()));
        top.add(new JLabel("Search:"));
        top.add(searchField);
        top.add(searchBtn);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton addBtn = new JButton("Add");
        JButton editBtn = new JButton("Edit");
        JButton deleteBtn = new JButton("Delete");
        JButton importBtn = new JButton("Import CSV");
        JButton closeBtn = new JButton("Close");

        addBtn.addActionListener(e -> addProfile());
        editBtn.addActionListener(e -> editSelected());
        deleteBtn.addActionListener(e -> deleteSelected());
        importBtn.addActionListener(e -> importCsv());
        closeBtn.addActionListener(e -> dispose());

        bottom.add(addBtn);
        bottom.add(editBtn);
        bottom.add(deleteBtn);
        bottom.add(importBtn);
        bottom.add(closeBtn);

        add(top, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);

        try {
            refresh("");
        } catch (Exception e) {
            LOG.warning("Initial refresh failed: " + e.getMessage());
        }
    }

    /**
     * The soul is looked up by the Name cell of the selected row, not by the ID. A load failure
     * puts the error text into the area instead of raising it.
     */
    private void loadSelectedSoul() {
        int row = table.getSelectedRow();
        if (row < 0) {
            soulArea.setText("");
            soulArea.setEnabled(false);
            return;
        }
        soulArea.setEnabled(true);
        String name = String.valueOf(model.getValueAt(row, 1));
        try {
            soulArea.setText(storageService.loadProfileSoul(name));
        } catch (Exception e) {
            soulArea.setText("Error loading soul: " + e.getMessage());
        }
    }

    /**
     * Writes the area's current text under the selected row's name; with no selection it does
     * nothing.
     */
    private void saveSelectedSoul() {
        int row = table.getSelectedRow();
        if (row < 0) return;
        String name = String.valueOf(model.getValueAt(row, 1));
        try {
            storageService.saveProfileSoul(name, soulArea.getText());
            JOptionPane.showMessageDialog(this, "Soul document saved for " + name);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Failed to save soul: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Clears the table and reloads every profile from storage on each call. A non-blank filter
     * keeps rows whose name or email contains it, ignoring case, with null fields treated as
     * empty: filter "ANN" keeps a profile with email "anna@site".
     */
    private void refresh(String filter) {
        try {
            model.setRowCount(0);
            profiles = storageService.loadAllProfiles();
            for (ParticipantProfile p : profiles) {
                if (!filter.isBlank()) {
                    String name = p.getName() == null ? "" : p.getName().toLowerCase();
                    String email = p.getEmail() == null ? "" : p.getEmail().toLowerCase();
                    String f = filter.toLowerCase();
                    if (!name.contains(f) && !email.contains(f)) continue;
                }
                model.addRow(new Object[]{p.getId(), p.getName(), p.getEmail(), p.getSpeakingStyle(), p.getRelationship()});
            }
        } catch (Exception e) {
            LOG.severe("Failed to refresh contact list: " + e.getMessage());
            JOptionPane.showMessageDialog(this, "Refresh failed: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Cancelling or leaving the name blank stops before any other prompt; the other prompts return
     * null on cancel, and that null is set on the profile as given.
     */
    private void addProfile() {
        String name = prompt("Name");
        if (name == null || name.isBlank()) return;
        ParticipantProfile profile = new ParticipantProfile();
        profile.setName(name);
        profile.setEmail(prompt("Email"));
        profile.setRelationship(prompt("Relationship to user"));
        profile.setSpeakingStyle(prompt("Speaking Style (optional)"));
        try {
            storageService.saveProfile(profile);
            // Reapplies the current search text, so the visible filter survives the reload.
            refresh(searchField.getText().trim());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Failed to add profile: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void editSelected() {
        int row = table.getSelectedRow();
        if (row < 0) return;
        // String.valueOf turns the cell into the same string form that profiles' IDs are compared
        // against.
        String id = String.valueOf(model.getValueAt(row, 0));
        ParticipantProfile profile = profiles.stream()
                .filter(p -> p.getId().equals(id)).findFirst().orElse(null);
        if (profile == null) return;
        // Cancelling or blanking the name leaves the profile untouched; the later fields are set
        // on the shared object before it is saved.
        String name = promptWithDefault("Name", profile.getName());
        if (name == null || name.isBlank()) return;
        profile.setName(name);
        profile.setEmail(promptWithDefault("Email", profile.getEmail()));
        profile.setRelationship(promptWithDefault("Relationship", profile.getRelationship()));
        profile.setSpeakingStyle(promptWithDefault("Speaking Style", profile.getSpeakingStyle()));
        try {
            storageService.saveProfile(profile);
            refresh(searchField.getText().trim());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Failed to update profile: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Needs a selected row, but the summary goes only into the soul area; the row just decides
     * where a later Save stores it.
     */
    private void fetchLinkedInProfile() {
        int row = table.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "Please select a profile first.", "Selection Required", JOptionPane.WARNING_MESSAGE);
            return;
        }

        JTextArea pasteArea = new JTextArea(25, 80);
        pasteArea.setLineWrap(true);
        pasteArea.setWrapStyleWord(true);
        pasteArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JScrollPane scroll = new JScrollPane(pasteArea);

        int result = JOptionPane.showConfirmDialog(this, scroll,
                "Paste LinkedIn Profile Content", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        if (result == JOptionPane.OK_OPTION) {
            String rawText = pasteArea.getText();
            // An empty parse result shows a warning and calls no inference service.
            String parsed = LinkedinParser.parseRawProfile(rawText);

            if (!parsed.isEmpty()) {
                // Blocks edits to the area while the summary is pending, since the result is
                // appended to whatever text it then holds.
                soulArea.setEnabled(false);
                JDialog loadDialog = new JDialog(this, "Summarizing...", true);
                loadDialog.setLayout(new BorderLayout(10, 10));
                loadDialog.add(new JLabel("Gemini AI is analyzing the profile...", JLabel.CENTER), BorderLayout.CENTER);
                loadDialog.setSize(320, 100);
                loadDialog.setLocationRelativeTo(this);

                // The worker must be started before setVisible, because showing the modal wait
                // dialog blocks this method until done() disposes it on the event thread.
                SwingWorker<String, Void> worker = new SwingWorker<>() {
                    @Override
                    protected String doInBackground() {
                        // Runs off the event thread, so the dialog stays painted while the service
                        // call is in progress.
                        return controller.getInferenceService().summarizeLinkedInProfile(parsed);
                    }

                    @Override
                    protected void done() {
                        loadDialog.dispose();
                        soulArea.setEnabled(true);
                        try {
                            // get() wraps a failure from doInBackground in an exception whose
                            // cause holds the message shown below.
                            String synthesized = get();
                            String currentText = soulArea.getText();
                            // A blank line separates the summary from existing text, as in "notes"
                            // + "\n\n" + summary; a blank area takes the summary alone.
                            soulArea.setText(currentText + (currentText.isBlank() ? "" : "\n\n") + synthesized);
                            JOptionPane.showMessageDialog(ContactDirectoryDialog.this, "Successfully structured profile summary.", "Success", JOptionPane.INFORMATION_MESSAGE);
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(ContactDirectoryDialog.this, "Failed AI Synthesis: " + ex.getCause().getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                };
                worker.execute();
                loadDialog.setVisible(true);
            } else {
                JOptionPane.showMessageDialog(this, "Failed to extract meaningful data from text.", "Parse Failed", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Deletes by the ID in column 0, and only after a Yes answer.
     */
    private void deleteSelected() {
        int row = table.getSelectedRow();
        if (row < 0) return;
        String id = String.valueOf(model.getValueAt(row, 0));
        int confirm = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete this profile?", "Confirm Delete", JOptionPane.YES_NO_OPTION);
        if (confirm == JOptionPane.YES_OPTION) {
            try {
                storageService.deleteProfile(id);
                refresh(searchField.getText().trim());
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Failed to delete: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Each non-blank line becomes name, email and speaking style by a plain comma split; the -1
     * limit keeps empty trailing fields, so "Ann,,x" gives name "Ann", empty email and style "x".
     * A missing third cell becomes "unknown", and rows with a blank name are dropped.
     */
    private void importCsv() {
        JFileChooser chooser = new JFileChooser();
        int result = chooser.showOpenDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) return;
        Path path = chooser.getSelectedFile().toPath();
        List<ParticipantProfile> imported = new ArrayList<>();
        try {
            // Files.readAllLines reads the file as UTF-8; a read or decode failure stops before
            // anything is saved.
            for (String line : Files.readAllLines(path)) {
                if (line.trim().isBlank()) continue;
                String[] cells = line.split(",", -1);
                ParticipantProfile p = new ParticipantProfile();
                p.setName(cells.length > 0 ? cells[0].trim() : "");
                p.setEmail(cells.length > 1 ? cells[1].trim() : "");
                p.setSpeakingStyle(cells.length > 2 ? cells[2].trim() : "unknown");
                if (!p.getName().isBlank()) imported.add(p);
            }
            // All parsed rows go to storage in one call after the whole file has been read.
            storageService.saveImportedProfiles(imported);
            refresh(searchField.getText().trim());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Failed to import CSV: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private String prompt(String label) {
        // Returns null if the user cancels.
        return JOptionPane.showInputDialog(this, label + ":");
    }

    private String promptWithDefault(String label, String defaultValue) {
        // With no selection values this shows a text field prefilled with the current value; the
        // result is cast to String and is null on cancel.
        return (String) JOptionPane.showInputDialog(
                this, label + ":", "Edit", JOptionPane.PLAIN_MESSAGE, null, null, defaultValue);
    }
}
