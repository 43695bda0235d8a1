/*
 * Builds a modal settings dialog that loads its fields from the given AppConfig, lets the user
 * edit them across four tabs, and on save passes every value back through one updateAndSave call
 * before asking the controller to reload its services. The model, mixer and identity lists come
 * from the controller's inference service, the audio device list and the controller's profile
 * names. While the dialog is open, each mixer combo drives a background MeterThread that captures
 * from the chosen device and posts peak levels to a thin bar on the Swing event thread. Changing
 * the selection or disposing the dialog stops the old thread.
 */
package com.obdevex.machineintuition.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.obdevex.machineintuition.audio.AudioDeviceService;
import com.obdevex.machineintuition.config.AppConfig;
import com.obdevex.machineintuition.controller.AppController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Dialog for editing application settings.
 */
public class SettingsDialog extends JDialog {
    /**
     * Read back with getPassword and turned into a String only when saving.
     */
    private final JPasswordField obdevexApiKeyField = new JPasswordField(30);
    /**
     * The initial text is always replaced by loadConfig before the dialog is shown.
     */
    private final JTextField proxyUrlField = new JTextField("https://mi-proxy.example", 30);
    
    /**
     * All six model combos get the same list from populateModels; modelCombo's model is also
     * shared with a second combo on the Inference tab, so both tabs show and change one selection.
     */
    private final JComboBox<String> modelCombo = new JComboBox<>();
    private final JComboBox<String> modelChatCombo = new JComboBox<>();
    private final JComboBox<String> modelReviewCombo = new JComboBox<>();
    private final JComboBox<String> modelNamingCombo = new JComboBox<>();
    private final JComboBox<String> modelSpecCombo = new JComboBox<>();
    private final JComboBox<String> modelKnowledgeCombo = new JComboBox<>();
    /**
     * Milliseconds from 1000 to 600000 in steps of 1000; the model is built from int arguments, so
     * getValue returns an Integer, which the casts in saveAndClose depend on.
     */
    private final JSpinner intervalSpinner = new JSpinner(new SpinnerNumberModel(10000, 1000, 600000, 1000));
    private final JSpinner historyDepthSpinner = new JSpinner(new SpinnerNumberModel(3, 1, 20, 1));
    private final JCheckBox autoContextCheck = new JCheckBox("Auto-include Previous Session Summary");
    /**
     * Filled by populateIdentities, which always puts "User" and "Anonymous" first.
     */
    private final JComboBox<String> identityCombo = new JComboBox<>(); 
    /**
     * Both mixer combos list the same input devices after a leading blank entry that means no
     * device.
     */
    private final JComboBox<String> inputMixerCombo = new JComboBox<>();
    private final JComboBox<String> systemMixerCombo = new JComboBox<>();
    private final JTextArea userContextArea = new JTextArea(12, 50); 
    /**
     * Width ranges from 1 to 10 and depth from 1 to 5, so the saved values can never leave those
     * bounds.
     */
    private final JSpinner maxWidthSpinner = new JSpinner(new SpinnerNumberModel(3, 1, 10, 1));
    private final JSpinner maxDepthSpinner = new JSpinner(new SpinnerNumberModel(3, 1, 5, 1));
    
    private final MicLevelPanel inputLevelBar = new MicLevelPanel();
    private final MicLevelPanel systemLevelBar = new MicLevelPanel();
    /**
     * At most one live meter per bar: each is replaced on a new mixer selection and interrupted by
     * dispose; null until the first selection.
     */
    private MeterThread inputMeterThread;
    private MeterThread systemMeterThread;
    private final AppController controller;

    public SettingsDialog(MainFrame parent, AppConfig config, AppController controller) {
        // Modal, so the call that shows the dialog blocks until it is disposed.
        super(parent, "Settings", true);
        this.controller = controller;
        setSize(850, 750);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        try {
            // The path resolves against the working directory; a missing or unreadable file leaves
            // the default icon.
            setIconImage(ImageIO.read(new File("crystal_ball.png")));
        } catch (Exception ignored) {}

        // Runs before the mixer listeners below are attached, so the selections it makes start no
        // meter; a meter starts only once a selection event reaches a listener.
        loadConfig(config);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Proxy & API", createApiPanel());
        tabs.addTab("Inference Engine", createInferencePanel());
        tabs.addTab("Models", createModelsPanel());
        tabs.addTab("System Prompt / Context", createContextPanel());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton diagBtn = new JButton("Audio Diagnostics");
        JButton saveBtn = new JButton("Save All Settings");
        JButton cancelBtn = new JButton("Cancel");

        diagBtn.addActionListener(e -> showDiagnostics());
        saveBtn.addActionListener(e -> saveAndClose(config, controller));
        cancelBtn.addActionListener(e -> dispose());

        buttonPanel.add(diagBtn);
        buttonPanel.add(saveBtn);
        buttonPanel.add(cancelBtn);

        add(tabs, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // Meter listeners
        inputMixerCombo.addActionListener(e -> {
            // Stopping the old thread first keeps a single reader per bar; the overridden
            // interrupt also sets its stop flag.
            if (inputMeterThread != null) inputMeterThread.interrupt();
            // Cleared so the bar does not keep showing the previous device's last peak.
            inputLevelBar.setLevel(0);
            String name = selectedMixerName(inputMixerCombo);
            // The blank entry, or a null selection mapped to "", means no device, so no thread
            // starts and the bar stays empty.
            if (!name.isBlank()) {
                inputMeterThread = new MeterThread(name, inputLevelBar);
                inputMeterThread.start();
            }
        });

        systemMixerCombo.addActionListener(e -> {
            if (systemMeterThread != null) systemMeterThread.interrupt();
            systemLevelBar.setLevel(0);
            String name = selectedMixerName(systemMixerCombo);
            if (!name.isBlank()) {
                systemMeterThread = new MeterThread(name, systemLevelBar);
                systemMeterThread.start();
            }
        });
    }

    @Override
    public void dispose() {
        // Stops both meters so their capture lines are stopped and closed when each thread leaves
        // its loop.
        if (inputMeterThread != null) inputMeterThread.interrupt();
        if (systemMeterThread != null) systemMeterThread.interrupt();
        super.dispose();
    }

    /**
     * populateModels must run before the setSelectedItem calls, because a non-editable combo
     * ignores a value that is not in its list.
     */
    private void loadConfig(AppConfig config) {
        obdevexApiKeyField.setText(config.getObdevexApiKey());
        proxyUrlField.setText(config.getProxyBaseUrl());
        
        populateModels(); 
        // If the configured model is missing from the list, the combo keeps its first entry, and
        // that entry is what a later save stores.
        modelCombo.setSelectedItem(config.getGroqModel());
        modelChatCombo.setSelectedItem(config.getModelChat());
        modelReviewCombo.setSelectedItem(config.getModelReview());
        modelNamingCombo.setSelectedItem(config.getModelNaming());
        modelSpecCombo.setSelectedItem(config.getModelSpec());
        modelKnowledgeCombo.setSelectedItem(config.getModelKnowledge());
        
        intervalSpinner.setValue(config.getInferenceIntervalMs());
        historyDepthSpinner.setValue(config.getHistoryDepth());
        autoContextCheck.setSelected(config.isAutoIncludePreviousContext());
        userContextArea.setText(config.getUserContext());
        userContextArea.setLineWrap(true);
        userContextArea.setWrapStyleWord(true);
        maxWidthSpinner.setValue(config.getInferenceMaxWidth());
        maxDepthSpinner.setValue(config.getInferenceMaxDepth());
        
        // Both combos get the full input list; each keeps its own saved selection.
        populateInputMixers(inputMixerCombo, config.getAudioInputMixerName());
        populateInputMixers(systemMixerCombo, config.getSystemAudioMixerName());
        populateIdentities(config.getUserIdentity());
    }

    private JPanel createApiPanel() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(10, 10, 10, 10);
        c.fill = GridBagConstraints.HORIZONTAL;

        // addLabel resets weightx to 0, so it is set back to 1.0 here for the key field's cell.
        addLabel(p, "Obdevex API Key:", 0, 0, c);
        c.gridx = 1; c.weightx = 1.0;
        JPanel keyPanel = new JPanel(new BorderLayout(5, 0));
        keyPanel.add(obdevexApiKeyField, BorderLayout.CENTER);
        JButton getKeyBtn = new JButton("Get API Key");
        getKeyBtn.addActionListener(e -> {
            try {
                // Opens the system browser; if the desktop action is unsupported or fails, the
                // exception message is shown instead.
                Desktop.getDesktop().browse(new URI("https://mi-proxy.example"));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Could not open browser: " + ex.getMessage());
            }
        });
        keyPanel.add(getKeyBtn, BorderLayout.EAST);
        p.add(keyPanel, c);

        addLabel(p, "Proxy Base URL:", 0, 1, c);
        c.gridx = 1; p.add(proxyUrlField, c);

        addLabel(p, "Your Identity (Name):", 0, 2, c);
        c.gridx = 1; 
        JPanel identBox = new JPanel(new BorderLayout(5, 0));
        identBox.add(identityCombo, BorderLayout.CENTER);
        JButton refreshIdentBtn = new JButton("Refresh Profiles");
        // Rebuilds the list and reselects the current name when it is still present.
        refreshIdentBtn.addActionListener(e -> populateIdentities((String)identityCombo.getSelectedItem()));
        identBox.add(refreshIdentBtn, BorderLayout.EAST);
        p.add(identBox, c);


        return p;
    }

    private JPanel createInferencePanel() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(10, 10, 10, 10);
        c.fill = GridBagConstraints.HORIZONTAL;

        addLabel(p, "LLM Model:", 0, 0, c);
        c.gridx = 1; c.weightx = 1.0;
        // A separate combo on modelCombo's model: picking here changes the Primary Inference Model
        // on the Models tab too.
        p.add(new JComboBox<>(modelCombo.getModel()), c);

        addLabel(p, "Recording Audio Mixer:", 0, 1, c);
        c.gridx = 1;
        JPanel mixerBox = new JPanel(new BorderLayout(5, 0));
        mixerBox.add(inputMixerCombo, BorderLayout.CENTER);
        JButton refresh = new JButton("Refresh");
        // Reselects the current device after refreshing; if it vanished, the blank entry stays
        // selected.
        refresh.addActionListener(e -> populateInputMixers(inputMixerCombo, (String) inputMixerCombo.getSelectedItem()));
        mixerBox.add(refresh, BorderLayout.EAST);

        // Zero preferred width with a 4-pixel height: BorderLayout's SOUTH slot stretches the bar
        // to the container's width.
        inputLevelBar.setPreferredSize(new Dimension(0, 4));
        inputLevelBar.setBorder(BorderFactory.createLineBorder(Color.GRAY));

        JPanel mixContainer = new JPanel(new BorderLayout());
        mixContainer.add(mixerBox, BorderLayout.CENTER);
        mixContainer.add(inputLevelBar, BorderLayout.SOUTH);
        p.add(mixContainer, c);

        addLabel(p, "Secondary Mixer (System):", 0, 2, c);
        c.gridx = 1;
        JPanel sysMixBox = new JPanel(new BorderLayout(5, 0));
        sysMixBox.add(systemMixerCombo, BorderLayout.CENTER);
        JButton refreshSys = new JButton("Refresh");
        refreshSys.addActionListener(e -> populateInputMixers(systemMixerCombo, (String) systemMixerCombo.getSelectedItem()));
        sysMixBox.add(refreshSys, BorderLayout.EAST);

        systemLevelBar.setPreferredSize(new Dimension(0, 4));
        systemLevelBar.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        JPanel sysContainer = new JPanel(new BorderLayout());
        sysContainer.add(sysMixBox, BorderLayout.CENTER);
        sysContainer.add(systemLevelBar, BorderLayout.SOUTH);
        p.add(sysContainer, c);

        addLabel(p, "Max Prediction Width:", 0, 3, c);
        c.gridx = 1; p.add(maxWidthSpinner, c);

        addLabel(p, "Max Prediction Depth:", 0, 4, c);
        c.gridx = 1; p.add(maxDepthSpinner, c);

        return p;
    }

    private JPanel createContextPanel() {
        JPanel p = new JPanel(new BorderLayout(10, 10));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JLabel label = new JLabel("Global System Context (Machine Intuition Backbone):");
        p.add(label, BorderLayout.NORTH);
        
        JScrollPane scroll = new JScrollPane(userContextArea);
        scroll.setPreferredSize(new Dimension(700, 350));
        p.add(scroll, BorderLayout.CENTER);
        
        JLabel info = new JLabel("<html><i>Describe how the AI should behave, common knowledge, and general negotiation strategy.</i></html>");
        p.add(info, BorderLayout.SOUTH);

        return p;
    }

    /**
     * Clears all six combos, then fills them from the field names of the "models" object; only a
     * null result or one without "models" falls back to the defaults.
     */
    private void populateModels() {
        modelCombo.removeAllItems();
        modelChatCombo.removeAllItems();
        modelReviewCombo.removeAllItems();
        modelNamingCombo.removeAllItems();
        modelSpecCombo.removeAllItems();
        modelKnowledgeCombo.removeAllItems();
        
        JsonNode root = controller.getInferenceService().getAvailableModels();
        if (root != null && root.has("models")) {
            // fields() on a non-object node yields nothing, so a "models" array or string leaves
            // every combo empty rather than falling back.
            Iterator<Map.Entry<String, JsonNode>> fields = root.get("models").fields();
            while (fields.hasNext()) {
                String modelId = fields.next().getKey();
                modelCombo.addItem(modelId);
                modelChatCombo.addItem(modelId);
                modelReviewCombo.addItem(modelId);
                modelNamingCombo.addItem(modelId);
                modelSpecCombo.addItem(modelId);
                modelKnowledgeCombo.addItem(modelId);
            }
        } else {
            // Fallback list
            String[] defaults = {
                "gemini-3.1-pro-preview", "gemini-3-flash-preview", "openai/gpt-oss-20b"
            };
            // Each default goes into all six combos so every role has the same choices.
            for (String m : defaults) {
                modelCombo.addItem(m);
                modelChatCombo.addItem(m);
                modelReviewCombo.addItem(m);
                modelNamingCombo.addItem(m);
                modelSpecCombo.addItem(m);
                modelKnowledgeCombo.addItem(m);
            }
        }
    }

    private JPanel createModelsPanel() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(10, 10, 10, 10);
        c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0;

        addLabel(p, "Primary Inference Model:", 0, 0, c);
        c.gridx = 1; p.add(modelCombo, c);
        
        addLabel(p, "AI Chat Model:", 0, 1, c);
        c.gridx = 1; p.add(modelChatCombo, c);
        
        addLabel(p, "Strategic Review Model:", 0, 2, c);
        c.gridx = 1; p.add(modelReviewCombo, c);

        addLabel(p, "Session Naming Model:", 0, 3, c);
        c.gridx = 1; p.add(modelNamingCombo, c);

        addLabel(p, "Report Specification Model:", 0, 4, c);
        c.gridx = 1; p.add(modelSpecCombo, c);

        addLabel(p, "Knowledge Summarization Model:", 0, 5, c);
        c.gridx = 1; p.add(modelKnowledgeCombo, c);

        addLabel(p, "Inference Interval (ms):", 0, 6, c);
        c.gridx = 1; p.add(intervalSpinner, c);

        addLabel(p, "Historical Context (Auto):", 0, 7, c);
        c.gridx = 1; p.add(autoContextCheck, c);

        addLabel(p, "History Depth (Sessions):", 0, 8, c);
        c.gridx = 1; p.add(historyDepthSpinner, c);

        return p;
    }

    /**
     * Mutates the shared constraints: the caller's next gridx = 1 lands on this same row because
     * gridy is kept.
     */
    private void addLabel(JPanel p, String text, int x, int y, GridBagConstraints c) {
        c.gridx = x; c.gridy = y; c.weightx = 0;
        p.add(new JLabel(text), c);
    }

    /**
     * Arguments are positional and must match updateAndSave's parameter order; on any exception
     * the dialog stays open with the user's entries intact.
     */
    private void saveAndClose(AppConfig config, AppController controller) {
        try {
            // Mixer names go through selectedMixerName so a null selection is saved as "".
            config.updateAndSave(
                    new String(obdevexApiKeyField.getPassword()),
                    proxyUrlField.getText(),
                    (String) modelCombo.getSelectedItem(),
                    (String) modelChatCombo.getSelectedItem(),
                    (String) modelReviewCombo.getSelectedItem(),
                    (String) modelNamingCombo.getSelectedItem(),
                    (String) modelSpecCombo.getSelectedItem(),
                    (String) modelKnowledgeCombo.getSelectedItem(),
                    (Integer) intervalSpinner.getValue(),
                    (Integer) historyDepthSpinner.getValue(),
                    autoContextCheck.isSelected(),
                    selectedMixerName(inputMixerCombo),
                    selectedMixerName(systemMixerCombo),
                    userContextArea.getText(),
                    (String) identityCombo.getSelectedItem(),
                    (Integer) maxWidthSpinner.getValue(),
                    (Integer) maxDepthSpinner.getValue()
            );
            
            // Called only after a successful save, so reloaded services read the new values.
            controller.reloadServicesFromConfig();
            JOptionPane.showMessageDialog(this, "Settings updated successfully.");
            dispose();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error saving settings: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Rebuilds one mixer combo; a saved name that is no longer listed is ignored, so an unplugged
     * device comes back as the blank entry.
     */
    private void populateInputMixers(JComboBox<String> combo, String selectedName) {
        combo.removeAllItems();
        // As the first item added to an empty combo it becomes the selection, so "no device" is
        // the default.
        combo.addItem(""); 
        for (String name : AudioDeviceService.listInputMixers()) {
            combo.addItem(name);
        }
        if (selectedName != null) combo.setSelectedItem(selectedName);
    }

    private String selectedMixerName(JComboBox<String> combo) {
        Object selected = combo.getSelectedItem();
        // getSelectedItem is null when the combo is empty.
        return selected == null ? "" : String.valueOf(selected);
    }

    /**
     * Keeps "User" and "Anonymous" as the first two entries and skips them among profile names; a
     * selection that is not listed leaves "User" selected.
     */
    private void populateIdentities(String selected) {
        identityCombo.removeAllItems();
        identityCombo.addItem("User");
        identityCombo.addItem("Anonymous");
        
        for (String name : controller.getAllProfileNames()) {
            if (!name.equals("User") && !name.equals("Anonymous")) {
                identityCombo.addItem(name);
            }
        }
        if (selected != null) identityCombo.setSelectedItem(selected);
    }

    private void showDiagnostics() {
        JTextArea area = new JTextArea(24, 90);
        area.setText(controller.getAudioEnvironmentSummary());
        area.setEditable(false);
        // Caret at 0 so the scroll pane opens at the top of the summary.
        area.setCaretPosition(0);
        JOptionPane.showMessageDialog(this, new JScrollPane(area), "Audio Diagnostics", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Paints a green bar whose width is the level's fraction of the panel width; level is expected
     * in 0..1.
     */
    private static class MicLevelPanel extends JPanel {
        private double level = 0;
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(new Color(50, 255, 100));
            // Example: width 200 and level 0.5 give a 100-pixel bar from the left edge; level 1.0
            // fills the panel.
            int w = (int)(getWidth() * level);
            g.fillRect(0, 0, w, getHeight());
        }
        /**
         * Reached on the event thread, either from the combo listeners or through invokeLater in
         * MeterThread.
         */
        public void setLevel(double l) { this.level = l; repaint(); }
    }

    /**
     * Reads from one named mixer in a loop and reports each buffer's peak to its bar until a stop
     * is requested.
     */
    private static class MeterThread extends Thread {
        private final String mixerName;
        private final MicLevelPanel panel;
        // The line's read swallows interrupts, so a stop request is also kept here
        private volatile boolean stopRequested;

        public MeterThread(String mixerName, MicLevelPanel panel) {
            this.mixerName = mixerName;
            this.panel = panel;
            // Daemon, so a meter left running cannot keep the JVM alive.
            setDaemon(true);
        }

        @Override
        public void interrupt() {
            // The flag is set before the interrupt so the loop stops at its next check even if the
            // read swallowed the interrupt.
            stopRequested = true;
            super.interrupt();
        }

        @Override
        public void run() {
            TargetDataLine line = null;
            try {
                // 16000 Hz, 16-bit, mono, signed, little-endian: two bytes per frame, matching the
                // decoding below.
                AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
                DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
                
                Mixer mixer = null;
                // The first mixer whose name matches exactly is used; with no match the thread
                // returns without opening anything and the bar stays at 0.
                for (Mixer.Info m : AudioSystem.getMixerInfo()) {
                    if (m.getName().equals(mixerName)) {
                        mixer = AudioSystem.getMixer(m);
                        break;
                    }
                }
                if (mixer == null) return;

                // Throws if the mixer cannot supply this format; the catch below then ends the
                // thread quietly.
                line = (TargetDataLine) mixer.getLine(info);
                line.open(format);
                line.start();

                // 1024 bytes hold 512 samples, about 32 ms at 16000 Hz, so the bar updates roughly
                // 31 times a second.
                byte[] buffer = new byte[1024];
                while (!stopRequested) {
                    int read = line.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        // Peak of the little-endian 16-bit samples, scaled to 0..1
                        double maxAmp = 0;
                        for (int i = 0; i < read; i += 2) {
                            // Example: low byte 0x00 and high byte 0x40 give 16384, which
                            // normalizes to 0.5.
                            short sample = (short) ((buffer[i + 1] << 8) | (buffer[i] & 0xFF));
                            maxAmp = Math.max(maxAmp, Math.abs(sample));
                        }
                        // Math.abs works on the int value, so -32768 becomes 32768 and maps to
                        // exactly 1.0.
                        double normalized = maxAmp / 32768.0;
                        // Swing components must be touched on the event thread, so the update is
                        // queued rather than applied here.
                        SwingUtilities.invokeLater(() -> panel.setLevel(normalized));
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Runs however the loop ends, a stop request or an exception, so the capture
                // device is released.
                if (line != null) {
                    line.stop();
                    line.close();
                }
            }
        }
    }
}
