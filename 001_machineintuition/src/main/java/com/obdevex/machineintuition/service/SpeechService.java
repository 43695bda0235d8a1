package com.obdevex.machineintuition.service;

import com.obdevex.machineintuition.model.TranscriptTurn;

import java.util.List;

public interface SpeechService {
    /**
     * Transcribe an audio chunk into speaker-tagged transcript turns.
     */
    List<TranscriptTurn> transcribeChunk(byte[] pcmChunk);
}
