/*
 * Gives the JDK's MIDI system one synthesizer, created anew by getDevice for the single info it
 * lists. It has no channels, voices or instruments, and every receiver it hands out drops what it
 * is sent.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Stand-in for a phone's sound device, for machines that have none: a silent MIDI synthesizer
 * that takes every message and drops it. The JDK's own sequencer still plays a file to its end in
 * real time, so MicroEmulator's MIDI player reports endOfMedia. Not part of the game's jar; chosen
 * with -Djavax.sound.midi.Synthesizer=stubs.SilentSynthesizerProvider#Silent Synthesizer.
 */
public final class SilentSynthesizerProvider extends MidiDeviceProvider
{
    static final MidiDevice.Info INFO = new MidiDevice.Info("Silent Synthesizer", "stubs",
            "drops every MIDI message", "1.0") {};

    public MidiDevice.Info[] getDeviceInfo()
    {
        return new MidiDevice.Info[] {INFO};
    }

    public MidiDevice getDevice(MidiDevice.Info info)
    {
        if (info != INFO)
            throw new IllegalArgumentException("not a device of this provider: " + info);
        return new SilentSynthesizer();
    }

    /** A synthesizer with no voices, channels or instruments. */
    static final class SilentSynthesizer implements Synthesizer
    {
        private boolean open = false;
        private final List<Receiver> receivers = new ArrayList<Receiver>();

        public MidiDevice.Info getDeviceInfo() { return INFO; }
        public void open() { open = true; }
        public boolean isOpen() { return open; }
        public long getMicrosecondPosition() { return -1; }
        public int getMaxReceivers() { return -1; }
        public int getMaxTransmitters() { return 0; }
        public List<Receiver> getReceivers() { return new ArrayList<Receiver>(receivers); }
        public List<Transmitter> getTransmitters() { return new ArrayList<Transmitter>(); }

        public void close()
        {
            open = false;
            receivers.clear();
        }

        public Receiver getReceiver()
        {
            Receiver receiver = new Receiver()
            {
                // A real synthesizer sounds each message; this one ignores both message and time
                // stamp.
                public void send(MidiMessage message, long timeStamp) { }
                public void close() { receivers.remove(this); }
            };
            receivers.add(receiver);
            return receiver;
        }

        public Transmitter getTransmitter() throws javax.sound.midi.MidiUnavailableException
        {
            throw new javax.sound.midi.MidiUnavailableException("a synthesizer has no transmitter");
        }

        public int getMaxPolyphony() { return 0; }
        public long getLatency() { return 0; }
        public MidiChannel[] getChannels() { return new MidiChannel[0]; }
        public VoiceStatus[] getVoiceStatus() { return new VoiceStatus[0]; }
        public boolean isSoundbankSupported(Soundbank soundbank) { return false; }
        public boolean loadInstrument(Instrument instrument) { return false; }
        public void unloadInstrument(Instrument instrument) { }
        public boolean remapInstrument(Instrument from, Instrument to) { return false; }
        public Soundbank getDefaultSoundbank() { return null; }
        public Instrument[] getAvailableInstruments() { return new Instrument[0]; }
        public Instrument[] getLoadedInstruments() { return new Instrument[0]; }
        public boolean loadAllInstruments(Soundbank soundbank) { return false; }
        public void unloadAllInstruments(Soundbank soundbank) { }
        public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) { return false; }
        public void unloadInstruments(Soundbank soundbank, Patch[] patchList) { }
    }
}
