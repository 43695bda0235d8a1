package com.obdevex.machineintuition.service;

import com.obdevex.machineintuition.audio.MicrophoneCaptureThread;
import com.obdevex.machineintuition.model.TranscriptTurn;

import java.time.Instant;
import java.util.List;

/**
 * Speech service for use without an API key. It recognises no words: each voiced stretch of
 * 16 kHz, 16-bit little-endian mono audio that is followed by half a second of quiet becomes one
 * turn of speaker-1 that names the stretch and its length.
 */
public class MockSpeechService implements SpeechService {
    private static final int BYTES_PER_SECOND = 16000 * 2;
    private static final double VOICE_LEVEL = 0.02;

    private long voicedBytes;
    private long quietBytes;
    private int stretches;

    @Override
    public synchronized List<TranscriptTurn> transcribeChunk(byte[] pcmChunk) {
        if (MicrophoneCaptureThread.rmsLevel(pcmChunk, pcmChunk.length) >= VOICE_LEVEL) {
            voicedBytes += pcmChunk.length;
            quietBytes = 0;
            return List.of();
        }
        if (voicedBytes == 0) return List.of();
        quietBytes += pcmChunk.length;
        if (quietBytes < BYTES_PER_SECOND / 2) return List.of();

        TranscriptTurn turn = new TranscriptTurn();
        turn.setSpeakerTag("speaker-1");
        turn.setSpeakerName("speaker-1");
        turn.setText(String.format("[speech %d: %.1f s]", ++stretches, (double) voicedBytes / BYTES_PER_SECOND));
        turn.setTimestamp(Instant.now());
        turn.setConfidence(0.5);
        voicedBytes = 0;
        quietBytes = 0;
        return List.of(turn);
    }
}
