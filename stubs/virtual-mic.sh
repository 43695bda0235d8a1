#!/usr/bin/env bash
# Stand-in for a microphone: a PulseAudio daemon with a null sink whose monitor is the default
# source, so Java Sound's "default" mixer captures whatever is played into the sink.
#   stubs/virtual-mic.sh start              install the packages if missing, start the daemon and the sink
#   stubs/virtual-mic.sh say "a sentence"   speak the sentence into the sink with espeak-ng
#   stubs/virtual-mic.sh stop               stop the daemon
set -euo pipefail

start() {
    local missing=()
    command -v pulseaudio >/dev/null || missing+=(pulseaudio)
    command -v paplay >/dev/null || missing+=(pulseaudio-utils)
    command -v espeak-ng >/dev/null || missing+=(espeak-ng)
    [ -e /usr/share/alsa/alsa.conf.d/pulse.conf ] || missing+=(libasound2-plugins)
    if [ ${#missing[@]} -gt 0 ]; then
        apt-get update -qq
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
    fi
    pulseaudio --check 2>/dev/null || pulseaudio --start --exit-idle-time=-1 2>/dev/null
    pactl list short sinks | grep -q virtual_mic \
        || pactl load-module module-null-sink sink_name=virtual_mic >/dev/null
    pactl set-default-sink virtual_mic
    pactl set-default-source virtual_mic.monitor
}

case "${1:-}" in
    start) start ;;
    say) shift; espeak-ng --stdout "$*" | paplay --device=virtual_mic ;;
    stop) pulseaudio --kill 2>/dev/null || true ;;
    *) echo "usage: $0 start | say \"sentence\" | stop" >&2; exit 2 ;;
esac
