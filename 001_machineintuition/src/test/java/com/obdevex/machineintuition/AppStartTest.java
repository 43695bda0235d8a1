/*
 * Starts the app in a fresh home folder with no config file, answers the first-run speed dialog,
 * and checks the written config, the created folders and the saved session file. It then restarts
 * to check that the latest session comes back with its human notes and that first run is over.
 */
package com.obdevex.machineintuition;

import com.obdevex.machineintuition.Harness.App;
import com.obdevex.machineintuition.Harness.DialogDriver;
import com.obdevex.machineintuition.model.ConversationState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppStartTest {

    @Test
    void firstStartWritesDefaultsSavesTheSpeedChoiceAndLoadsTheLatestSessionNextTime() throws Exception {
        Path home = Files.createTempDirectory("obdevex-home");
        // user.home must point at the temp folder before App.start, because that is where the
        // config under .obdevex is read and written.
        System.setProperty("user.home", home.toString());
        Path base = home.resolve(".obdevex");

        App app;
        // The driver presses the button with this label in any dialog; leaving the try stops its
        // polling before the checks below.
        try (DialogDriver dialogs = new DialogDriver("Speed (GPT-OSS-20B)")) {
            app = App.start();
            assertTrue(dialogs.saw("How would you like to prioritize your prediction engine?"));
        }
        Properties props = new Properties();
        try (var in = Files.newInputStream(base.resolve("config.properties"))) {
            props.load(in);
        }
        assertEquals("openai/gpt-oss-20b", props.getProperty("GROQ_MODEL"));
        assertEquals("false", props.getProperty("FIRST_RUN"));
        assertEquals("https://relay-gateway.example", props.getProperty("PROXY_BASE_URL"));
        for (String dir : new String[]{"sessions", "profiles", "documents", "traces"}) {
            assertTrue(Files.isDirectory(base.resolve(dir)), dir);
        }
        ConversationState first = app.state();
        assertTrue(Files.exists(base.resolve("sessions").resolve(first.getSessionId() + ".json")));
        app.controller().updateHumanNotes("remember the budget");
        // close runs the controller's exit and shutdown path, which the second start relies on to
        // find the session and its notes saved.
        app.close();

        // No dialog driver here: FIRST_RUN was written as false, so no speed dialog is expected.
        App again = App.start();
        assertEquals(first.getSessionId(), again.state().getSessionId());
        assertEquals("remember the budget", again.state().getHumanNotes());
        assertFalse(again.config().isFirstRun());
        again.close();
    }
}
