/*
 * Exercises live transcription: turns from a remote meeting bot and from a microphone reach the
 * transcript, speaker tags map to participants, long partial results are split into turns, and
 * stopping a meeting names the session and updates participant souls. Audio is fed through a stub
 * virtual microphone, through a file-backed meeting link, or by calling private controller methods
 * through the harness. Each test polls state with await, because turns arrive through background
 * threads and the event queue. The last test checks that both speech services apply the same turn
 * rule on silence.
 */
package com.obdevex.machineintuition;

import com.obdevex.machineintuition.Harness.App;
import com.obdevex.machineintuition.Harness.DialogDriver;
import com.obdevex.machineintuition.controller.AppController;
import com.obdevex.machineintuition.model.ConversationState;
import com.obdevex.machineintuition.model.ParticipantProfile;
import com.obdevex.machineintuition.model.TranscriptTurn;
import com.obdevex.machineintuition.service.MockSpeechService;
import com.obdevex.machineintuition.service.ProxySpeechService;
import com.obdevex.machineintuition.service.SpeechService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static com.obdevex.machineintuition.Harness.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MeetingTest {

    /**
     * Text of each turn currently in the session, in order.
     */
    private static List<String> texts(App app) {
        return app.state().getTranscriptHistory().stream().map(TranscriptTurn::getText).toList();
    }

    private static List<String> names(App app) {
        return app.state().getParticipants().stream().map(ConversationState.Participant::getDisplayName).toList();
    }

    /** 200 ms of a 440 Hz tone, 16 kHz 16-bit little-endian mono. */
    private static byte[] tone() {
        // 6400 bytes hold 3200 two-byte samples, which at 16000 samples per second is 200 ms, so
        // five chunks make the 1.0 s reported in the speech turns.
        byte[] tone = new byte[6400];
        for (int i = 0; i < tone.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
            // Low byte first, then high byte, for little-endian order.
            tone[2 * i] = (byte) sample;
            tone[2 * i + 1] = (byte) (sample >> 8);
        }
        return tone;
    }

    /**
     * The meeting link is the URI of a local text file whose lines come back as the bot's
     * transcript; the driver picks remote mode and answers OK and No to the prompts.
     */
    @Test
    void remoteMeetingShowsTheBotsTranscriptAndStopNamesTheSessionAndUpdatesSouls() throws Exception {
        Path home = Harness.proxiedHome();
        Path meeting = home.resolve("meeting.txt");
        Files.writeString(meeting, """
                Bob: Thanks for joining today I want to walk through the launch timeline and the budget we agreed on.
                Carol: Sure. The design team needs two more weeks.
                """);
        App app = App.start();
        ParticipantProfile bob = new ParticipantProfile();
        bob.setName("Bob Smith");
        app.storage().saveProfile(bob);

        try (DialogDriver dialogs = new DialogDriver("Remote Meeting (Bot URL)", "OK", "No")) {
            dialogs.inputs.put("Paste meeting link", meeting.toUri().toString());
            SwingUtilities.invokeLater(app.controller()::toggleMicrophone);
            await(() -> texts(app).contains("Sure. The design team needs two more weeks."), 20000);

            // A partial of nine or more words is split after eight; the final line adds only the rest
            assertTrue(texts(app).contains("Thanks for joining today I want to walk"), texts(app).toString());
            assertTrue(texts(app).contains("through the launch timeline and the budget we agreed on."), texts(app).toString());
            // "Bob" is matched to the saved profile "Bob Smith"; "Carol" becomes a new participant
            await(() -> names(app).containsAll(List.of("Bob Smith", "Carol")), 5000);

            // Read before stopping, so the later await can detect that stopping rewrote the new
            // participant's soul.
            String soulBefore = app.storage().loadProfileSoul("Carol");
            SwingUtilities.invokeLater(app.controller()::toggleMicrophone);
            await(() -> dialogs.saw("Would you like to generate a Strategic Intelligence Summary now?"), 5000);
            await(() -> app.state().getSessionName() != null, 10000);
            // The session name must look like number_number_text, for example 12_1_Budget.
            assertTrue(app.state().getSessionName().matches("\\d+_\\d+_.+"), app.state().getSessionName());
            await(() -> !app.storage().loadProfileSoul("Carol").equals(soulBefore), 10000);

            // A link the bot cannot join must produce a failure dialog that includes the failure
            // reason.
            dialogs.inputs.put("Paste meeting link", "https://meet.example/abc");
            SwingUtilities.invokeLater(app.controller()::toggleMicrophone);
            await(() -> dialogs.saw("Meeting bot failed"), 10000);
            assertTrue(dialogs.saw("join_failure"));
        }
        app.close();
    }

    /**
     * The driver answers the speaker-name prompt with Dana; a later session with the same speaker
     * tag must prompt again and reuse that answer.
     */
    @Test
    void inPersonMeetingTranscribesTheMicrophoneAndAsksWhoIsSpeaking() throws Exception {
        Harness.proxiedHome();
        App app = App.start();
        try (DialogDriver dialogs = new DialogDriver("In-Person (Microphone)", "OK", "No")) {
            dialogs.inputs.put("Enter display name for speaker-1", "Dana");
            SwingUtilities.invokeLater(app.controller()::toggleMicrophone);
            // Gives the capture time to open before the stub script plays speech into it.
            Thread.sleep(1500);
            new ProcessBuilder("../stubs/virtual-mic.sh", "say", "We should move the launch to March.")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
            // The turn is a placeholder such as "[speech 3: 1.2 s]", so only its shape is matched.
            await(() -> texts(app).stream().anyMatch(t -> t.matches("\\[speech \\d+: \\d+\\.\\d s]")), 15000);
            await(() -> names(app).contains("Dana"), 5000);
            SwingUtilities.invokeLater(app.controller()::toggleMicrophone);
            await(() -> dialogs.saw("Session ended"), 5000);

            // The next session asks again who speaker-1 is
            TranscriptTurn turn = new TranscriptTurn();
            turn.setSpeakerTag("speaker-1");
            turn.setText("Agreed.");
            SwingUtilities.invokeAndWait(() -> {
                // newSession and the reflective handleNewTurns call run in one event-thread task,
                // so the turn lands in the new session.
                app.controller().newSession();
                Harness.call(app.controller(), "handleNewTurns", new Class<?>[]{List.class}, List.of(turn));
            });
            await(() -> names(app).contains("Dana"), 5000);
        }
        app.close();
    }

    /**
     * The mic flag is set by reflection so onAudioChunk processes chunks without a real capture.
     * The event thread is blocked by a task waiting on release, so any state change the capture
     * thread posts stays queued, and the transcript read while the thread is held must still be
     * empty.
     */
    @Test
    void turnsFromACaptureThreadJoinTheSessionOnTheEventThread() throws Exception {
        Harness.home("FIRST_RUN=false");
        App app = App.start();
        java.lang.reflect.Field micActive = AppController.class.getDeclaredField("micActive");
        micActive.setAccessible(true);
        micActive.set(app.controller(), true);
        Class<?>[] types = {byte[].class, boolean.class};
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        try (DialogDriver dialogs = new DialogDriver("Cancel")) {
            SwingUtilities.invokeLater(() -> {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
            held.await();
            Thread capture = new Thread(() -> {
                // Five 200 ms tone chunks and then three silent ones give 600 ms of quiet, which
                // ends the 1.0 s voiced stretch as one turn.
                for (int i = 0; i < 5; i++) Harness.call(app.controller(), "onAudioChunk", types, tone(), false);
                for (int i = 0; i < 3; i++) Harness.call(app.controller(), "onAudioChunk", types, new byte[6400], false);
            });
            capture.start();
            capture.join();
            List<String> whileHeld = texts(app);
            release.countDown();
            assertEquals(List.of(), whileHeld, "the capture thread leaves the session to the event thread");
            await(() -> texts(app).equals(List.of("[speech 1: 1.0 s]")), 5000);
        }
        app.close();
    }

    /**
     * The text up to the first sentence end becomes a turn at once; the remaining words become a
     * turn only after five seconds pass without a final result.
     */
    @Test
    void aPartialSplitsAtASentenceEndAndItsRestIsFinalizedAfterFiveSecondsWithoutAFinal() throws Exception {
        Harness.home("FIRST_RUN=false");
        App app = App.start();
        try (DialogDriver dialogs = new DialogDriver("Cancel")) {
            SwingUtilities.invokeAndWait(() -> Harness.call(app.controller(), "processPartialSplitting",
                    new Class<?>[]{String.class, String.class}, "Eve", "I think that we all agree. Let us sign"));
            await(() -> texts(app).equals(List.of("I think that we all agree.")), 2000);
            // At about four seconds the rest must still be pending; the next await allows up to
            // three more seconds, which covers the five-second mark.
            Thread.sleep(4000);
            assertEquals(1, texts(app).size(), "the rest waits for the final");
            await(() -> texts(app).equals(List.of("I think that we all agree.", "Let us sign")), 3000);
        }
        app.close();
    }

    /**
     * Both services get 1.0 s of tone and then quiet. Two quiet chunks are only 400 ms, so no turn
     * is due yet; further quiet chunks with 100 ms pauses must then produce exactly one turn.
     */
    @Test
    void speechServicesTurnEachVoicedStretchEndedByHalfASecondOfQuietIntoOneTurn() throws Exception {
        Harness.proxiedHome();
        List<SpeechService> services = List.of(new MockSpeechService(),
                new ProxySpeechService(com.obdevex.machineintuition.config.AppConfig.load()));
        byte[] tone = tone();
        byte[] quiet = new byte[6400];
        for (SpeechService service : services) {
            List<TranscriptTurn> turns = new ArrayList<>();
            for (int i = 0; i < 5; i++) turns.addAll(service.transcribeChunk(tone));
            for (int i = 0; i < 2; i++) turns.addAll(service.transcribeChunk(quiet));
            assertEquals(List.of(), turns, "half a second of quiet has not passed yet");
            // Stops as soon as a turn appears, after at most ten more chunks.
            for (int i = 0; i < 10 && turns.isEmpty(); i++) {
                turns.addAll(service.transcribeChunk(quiet));
                Thread.sleep(100);
            }
            assertEquals(1, turns.size(), service.getClass().getSimpleName());
            assertEquals("[speech 1: 1.0 s]", turns.get(0).getText());
            assertEquals("speaker-1", turns.get(0).getSpeakerTag());
        }
    }
}
