/*
 * Captures microphone audio on a daemon thread and hands it out through three callbacks: status
 * text, a 0 to 1 loudness level for each read, and byte chunks of about 200 ms. run opens the
 * first of three mono 16-bit formats that a line accepts, preferring a named mixer when one is
 * given. It then reads in a loop until shutdown clears the running flag. A finally block stops and
 * closes the line, resets the level to 0 and sends a stopped status, and every callback runs on
 * this capture thread.
 */
package com.obdevex.machineintuition.audio;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class MicrophoneCaptureThread extends Thread {
    private static final Logger LOG = Logger.getLogger(MicrophoneCaptureThread.class.getName());

    private final Consumer<byte[]> onChunk;
    private final Consumer<String> onStatus;
    private final Consumer<Double> onLevel;
    private final String preferredMixerName;

    /**
     * volatile so the flag cleared by shutdown from another thread is seen by both read loops.
     */
    private volatile boolean running = true;
    /**
     * Set by openLineWithFallback, and stays null when no format could be opened.
     */
    private TargetDataLine line;

    public MicrophoneCaptureThread(Consumer<byte[]> onChunk,
                                   Consumer<String> onStatus,
                                   Consumer<Double> onLevel,
                                   String preferredMixerName) {
        super("microphone-capture-thread");
        this.onChunk = onChunk;
        this.onStatus = onStatus;
        this.onLevel = onLevel;
        // A null name becomes empty, which getTargetDataLine treats as having no preference.
        this.preferredMixerName = preferredMixerName == null ? "" : preferredMixerName.trim();
        // A daemon thread does not keep the JVM alive while capturing.
        setDaemon(true);
    }

    @Override
    public void run() {
        AudioFormat[] candidates = new AudioFormat[]{
                new AudioFormat(16000f, 16, 1, true, false),
                new AudioFormat(44100f, 16, 1, true, false),
                new AudioFormat(48000f, 16, 1, true, false)
        };

        LOG.info("Microphone thread starting. preferredMixer=" + preferredMixerName);
        try {
            AudioFormat chosenFormat = openLineWithFallback(candidates);
            if (chosenFormat == null || line == null) {
                onStatus.accept("No compatible microphone format found.");
                return;
            }

            onStatus.accept("Mic open and capturing audio");
            LOG.info("TargetDataLine opened and started. chosenFormat=" + chosenFormat);
            byte[] buffer = new byte[4096];
            // Each chunk holds roughly 200 ms of audio
            int bytesPerChunk = (int) (chosenFormat.getSampleRate() * chosenFormat.getFrameSize() * 0.2);
            LOG.info("Chunk bytes target=" + bytesPerChunk);
            while (running) {
                ByteArrayOutputStream chunk = new ByteArrayOutputStream(bytesPerChunk);

                while (running && chunk.size() < bytesPerChunk) {
                    int read = line.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        onLevel.accept(rmsLevel(buffer, read));
                        chunk.write(buffer, 0, read);
                    } else {
                        LOG.fine("No bytes read from microphone in this iteration.");
                    }
                }

                // After shutdown the inner loop can stop mid-chunk; a partly filled chunk is still
                // delivered, and an empty one is skipped.
                if (chunk.size() > 0) {
                    LOG.fine("Captured audio chunk bytes=" + chunk.size());
                    onChunk.accept(chunk.toByteArray());
                }
            }
        } catch (LineUnavailableException e) {
            LOG.log(Level.SEVERE, "Microphone line unavailable.", e);
            onStatus.accept("Mic line unavailable: " + e.getMessage());
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Unexpected microphone capture error.", e);
            onStatus.accept("Mic capture error: " + e.getMessage());
        } finally {
            if (line != null) {
                line.stop();
                line.close();
                LOG.info("TargetDataLine closed.");
            }
            onLevel.accept(0.0);
            onStatus.accept("Mic thread stopped");
        }
    }

    public void shutdown() {
        running = false;
        LOG.info("Microphone shutdown requested.");
        interrupt();
    }

    /**
     * Treats data as little-endian signed 16-bit samples and returns the RMS divided by 32768,
     * capped at 1.0. Fewer than 2 bytes gives 0, and a trailing odd byte is ignored. Example:
     * samples that are all 0x4000 (bytes 0x00, 0x40) give 16384 / 32768 = 0.5.
     */
    public static double rmsLevel(byte[] data, int length) {
        if (length < 2) {
            return 0;
        }

        long sum = 0;
        int sampleCount = 0;
        for (int i = 0; i < length - 1; i += 2) {
            // The high byte keeps its sign when shifted and the low byte is masked to 0–255,
            // giving a value from -32768 to 32767.
            int sample = (data[i + 1] << 8) | (data[i] & 0xff);
            sum += (long) sample * sample;
            sampleCount++;
        }

        if (sampleCount == 0) {
            return 0;
        }

        double rms = Math.sqrt((double) sum / sampleCount);
        return Math.min(1.0, rms / 32768.0);
    }

    /**
     * Tries the formats in order and keeps the first line that both opens and starts, storing it
     * in the line field. Unavailable or unsupported formats are logged and skipped, and null means
     * none worked.
     */
    private AudioFormat openLineWithFallback(AudioFormat[] candidates) throws LineUnavailableException {
        for (AudioFormat format : candidates) {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
            try {
                TargetDataLine candidate = getTargetDataLine(info);
                candidate.open(format);
                candidate.start();
                this.line = candidate;
                onStatus.accept("Mic using format " + (int) format.getSampleRate() + "Hz");
                return format;
            } catch (LineUnavailableException e) {
                LOG.warning("Line unavailable for format " + format + ": " + e.getMessage());
            } catch (IllegalArgumentException e) {
                LOG.warning("Format not supported " + format + ": " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * With a preferred name, the first mixer of exactly that name that supports the format
     * supplies the line. Otherwise the system's default line for the format is used.
     */
    private TargetDataLine getTargetDataLine(DataLine.Info info) throws LineUnavailableException {
        if (!preferredMixerName.isBlank()) {
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                if (preferredMixerName.equals(mi.getName())) {
                    Mixer mixer = AudioSystem.getMixer(mi);
                    if (mixer.isLineSupported(info)) {
                        onStatus.accept("Opening selected input: " + preferredMixerName);
                        return (TargetDataLine) mixer.getLine(info);
                    }
                    onStatus.accept("Selected input does not support requested format: " + preferredMixerName);
                }
            }
            onStatus.accept("Selected input not found: " + preferredMixerName);
        }

        return (TargetDataLine) AudioSystem.getLine(info);
    }
}
