/*
 * Static helpers over the Java Sound mixers. One lists the names of mixers that can capture audio.
 * The other builds a plain-text report of every mixer and whether it can capture mono 16-bit
 * signed little-endian audio at 16, 44.1 and 48 kHz, the same three formats the capture thread
 * tries.
 */
package com.obdevex.machineintuition.audio;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public final class AudioDeviceService {

    /**
     * Private so the class is used only through its static methods.
     */
    private AudioDeviceService() {
    }

    public static List<String> listInputMixers() {
        List<String> names = new ArrayList<>();
        Mixer.Info[] infos = AudioSystem.getMixerInfo();
        for (Mixer.Info info : infos) {
            Mixer mixer = AudioSystem.getMixer(info);
            DataLine.Info anyTarget = new DataLine.Info(TargetDataLine.class, null);
            // A mixer counts as an input when it accepts a capture line of any format or reports
            // at least one target line. The names returned are Mixer.Info names, the same values
            // the capture thread compares with equals when a preferred mixer is set.
            if (mixer.isLineSupported(anyTarget) || mixer.getTargetLineInfo().length > 0) {
                names.add(info.getName());
            }
        }
        return names;
    }

    public static String diagnosticsText() {
        StringBuilder sb = new StringBuilder();
        sb.append("Detected mixers: ").append(AudioSystem.getMixerInfo().length).append('\n');

        AudioFormat[] probeFormats = new AudioFormat[]{
                new AudioFormat(16000, 16, 1, true, false),
                new AudioFormat(44100, 16, 1, true, false),
                new AudioFormat(48000, 16, 1, true, false)
        };

        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(info);
            sb.append("\n- ").append(info.getName()).append(" [").append(info.getDescription()).append("]\n");
            sb.append("  targetLines=").append(mixer.getTargetLineInfo().length).append('\n');

            for (AudioFormat f : probeFormats) {
                DataLine.Info li = new DataLine.Info(TargetDataLine.class, f);
                sb.append("  supports ").append((int) f.getSampleRate()).append("Hz mono16: ")
                        .append(mixer.isLineSupported(li)).append('\n');
            }
        }

        return sb.toString();
    }
}
