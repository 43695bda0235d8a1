/*
 * Drives the settings dialog end to end through the shared Harness, with every Swing change made
 * on the event dispatch thread and the test thread only waiting on results. The first test fills
 * in the key, proxy and system mixer, runs the audio diagnostics and saves. It then checks the
 * written config.properties, a fresh AppConfig load, the frame's status label and the model list a
 * newly opened dialog gets. The second test starts the input level meter by choosing a mixer and
 * checks that a window-close event ends its thread.
 */
package com.obdevex.machineintuition;

import com.obdevex.machineintuition.Harness.App;
import com.obdevex.machineintuition.Harness.DialogDriver;
import com.obdevex.machineintuition.config.AppConfig;
import com.obdevex.machineintuition.ui.SettingsDialog;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static com.obdevex.machineintuition.Harness.await;
import static com.obdevex.machineintuition.Harness.button;
import static com.obdevex.machineintuition.Harness.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsTest {

    /**
     * Builds the dialog on the event dispatch thread with invokeAndWait, so its components exist
     * before the caller reads them; the one-element array carries the result out of the lambda.
     */
    private static SettingsDialog open(App app) throws Exception {
        SettingsDialog[] dialog = new SettingsDialog[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new SettingsDialog(app.frame(), app.config(), app.controller()));
        return dialog[0];
    }

    /**
     * Copies the entries in index order so they compare directly with a List; an empty combo
     * yields an empty list.
     */
    private static List<String> items(JComboBox<String> combo) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++) items.add(combo.getItemAt(i));
        return items;
    }

    @Test
    void savingAKeyWritesTheConfigReloadsTheServicesAndConnectsToTheProxy() throws Exception {
        Harness.home("FIRST_RUN=false");
        App app = App.start();
        SettingsDialog dialog = open(app);
        JComboBox<String> models = field(dialog, "modelCombo");
        assertEquals(List.of("gemini-3.1-pro-preview", "gemini-3-flash-preview", "openai/gpt-oss-20b"), items(models));

        String proxy = Harness.proxy();
        try (DialogDriver dialogs = new DialogDriver("OK")) {
            // The mixer is added before it is selected because a non-editable JComboBox ignores
            // setSelectedItem for a value not in its list.
            SwingUtilities.invokeAndWait(() -> {
                Harness.findAll(dialog, JPasswordField.class).get(0).setText(Harness.KEY);
                ((JTextField) field(dialog, "proxyUrlField")).setText(proxy);
                JComboBox<String> systemMixer = field(dialog, "systemMixerCombo");
                systemMixer.addItem("System Loopback");
                systemMixer.setSelectedItem("System Loopback");
            });
            // invokeLater keeps the test thread free to await the message, since the click may
            // open a modal dialog that would hold an invokeAndWait call until it closed.
            SwingUtilities.invokeLater(button(dialog, "Audio Diagnostics")::doClick);
            await(() -> dialogs.saw("Proxy-based capture active. Mixer:"), 5000);
            assertTrue(dialogs.saw("supports 16000Hz mono16: "), "every mixer and its capture formats are listed");
            SwingUtilities.invokeLater(button(dialog, "Save All Settings")::doClick);
            await(() -> dialogs.saw("Settings updated successfully."), 5000);
        }
        // The file is read after the driver closes, and the mixer is checked again through
        // AppConfig.load to show it survives a reload.
        String saved = Files.readString(app.config().getBaseDir().resolve("config.properties"));
        assertTrue(saved.contains("OBDEVEX_API_KEY=" + Harness.KEY), saved);
        assertTrue(saved.contains("SYSTEM_AUDIO_MIXER_NAME=System Loopback"), saved);
        assertEquals("System Loopback", AppConfig.load().getSystemAudioMixerName());

        JLabel status = field(app.frame(), "statusLabel");
        // The status label is polled for up to 10 seconds instead of being read once.
        await(() -> "Connected to proxy".equals(status.getText()), 10000);
        assertTrue(items(field(open(app), "modelCombo")).contains("openai/gpt-oss-120b"), "models come from the proxy");
        app.close();
    }

    @Test
    void closingSettingsWithTheWindowButtonStopsTheLevelMeter() throws Exception {
        Harness.home("FIRST_RUN=false");
        App app = App.start();
        SettingsDialog dialog = open(app);
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        await(dialog::isShowing, 5000);
        JComboBox<String> mixers = field(dialog, "inputMixerCombo");
        // setSelectedIndex(1) throws IllegalArgumentException unless the combo holds at least two
        // entries.
        SwingUtilities.invokeAndWait(() -> mixers.setSelectedIndex(1));
        Thread meter = field(dialog, "inputMeterThread");
        // The half-second pause gives the meter thread time to start before its liveness is
        // checked.
        Thread.sleep(500);
        assertTrue(meter.isAlive(), "the meter reads " + mixers.getSelectedItem());

        // Dispatching WINDOW_CLOSING exercises the title-bar close path rather than a direct
        // dispose; join then waits up to 3 seconds for the meter thread to finish.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        meter.join(3000);
        assertFalse(meter.isAlive(), "closing the window stops the meter and frees its line");
        app.close();
    }
}
