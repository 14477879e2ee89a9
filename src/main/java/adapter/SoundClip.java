/*
 * Plays mono 16-bit PCM decoded from a 4-bit ADPCM byte array through a fixed pool of eight
 * playback workers, each running on its own daemon thread with a streaming AudioTrack. create
 * registers a clip under a fresh id, and play hands it to the first worker holding no clip. That
 * worker's run loop then decodes one buffer at a time and writes it to a 22050 Hz or 44100 Hz
 * track. Pause, resume, volume and destroy reach the workers by scanning the pool for slots whose
 * current clip is this one. The static map and pool are shared, so initTracks must run before
 * play, and reset stops every worker.
 */
package adapter;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.HashMap;

public final class SoundClip {
    /**
     * Worker for at most one clip at a time. Its thread waits on this object's monitor until
     * attach or setPaused wakes it, then loops through prepareTrack and writeBuffer until
     * needsSwitch asks it to let go of the clip.
     */
    public static class PlaybackThread implements Runnable {
        /**
         * Buffer length in whole milliseconds is the byte count times 1000 divided by the rate;
         * for example, 4096 bytes at 22050 gives 4096*1000/22050 = 185.
         */
        public static final int minBufferLow = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                                minBufferHigh = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                                bufferMsLow = minBufferLow * 1000 / 22050,
                                bufferMsHigh = minBufferHigh * 1000 / 44100;

        /**
         * Example: a minimum of 4094 bytes gives 4092, which is filled from 1023 input bytes per
         * pass.
         */
        public byte[] bufferLow = new byte[minBufferLow / 4 * 4]; //rounded down to a multiple of 4 bytes: each decoded input byte fills two 16-bit samples
        public byte[] bufferHigh = new byte[minBufferHigh / 4 * 4]; //rounded down to a multiple of 4 bytes: each decoded input byte fills two 16-bit samples
        /**
         * Points at the low or high pair chosen by prepareTrack; a null currentTrack makes the
         * next pass choose again.
         */
        public byte[] currentBuffer;
        public AudioTrack trackLow, trackHigh, currentTrack;
        public Thread thread;
        public SoundClip sound;
        /**
         * running false ends the loop; needsSwitch makes the loop detach the clip after the
         * current pass without writing.
         */
        public boolean paused, running = true, needsSwitch;
        /**
         * targetVolume can be set from any thread; currentVolume is the last value applied to the
         * track, and writeBuffer compares the two.
         */
        public float targetVolume, currentVolume;
        public AdpcmDecoder decoder;

        /**
         * Keeps an existing decoder, so a slot that kept its clip through a pause resumes at the
         * same position, while a fresh slot decodes from the start. It counts the clip active and
         * wakes a run loop that may be waiting.
         */
        public void attach(SoundClip sound) {
            this.sound = sound;
            if (decoder == null) {
                // reset reads data[0] and data[1], so the clip data needs at least two bytes.
                decoder = new AdpcmDecoder(SoundClip.getData(sound), SoundClip.isLoop(sound));
            }
            SoundClip.incrementActive(sound);
            paused = false;
            synchronized (this) {
                notify();
            }
        }

        /**
         * Returns at once while a track is chosen. Otherwise it picks by clip rate, building each
         * rate's track once and reusing it for later clips; any rate other than 22050 takes the
         * 44100 path.
         */
        public final void prepareTrack() {
            if (currentTrack != null) {
                return;
            }
            if (SoundClip.getSampleRate(sound) == 22050) {
                if (trackLow == null) {
                    // API 23 and later use the builders; older levels use the constructor that
                    // takes a stream type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                        AudioFormat af = new AudioFormat.Builder().setSampleRate(22050).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
                        trackLow = new AudioTrack.Builder().setAudioAttributes(aa).setAudioFormat(af).setBufferSizeInBytes(minBufferLow).setTransferMode(AudioTrack.MODE_STREAM).build();
                    } else {
                        trackLow = new android.media.AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferLow, AudioTrack.MODE_STREAM);
                    }
                }
                currentBuffer = bufferLow;
                currentTrack = trackLow;
            } else {
                if (trackHigh == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                        AudioFormat af = new AudioFormat.Builder().setSampleRate(44100).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
                        trackHigh = new AudioTrack.Builder().setAudioAttributes(aa).setAudioFormat(af).setBufferSizeInBytes(minBufferHigh).setTransferMode(AudioTrack.MODE_STREAM).build();
                    } else {
                        trackHigh = new android.media.AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferHigh, AudioTrack.MODE_STREAM);
                    }
                }
                currentBuffer = bufferHigh;
                currentTrack = trackHigh;
            }
            // A track that failed to initialize is never written to: needsSwitch makes writeBuffer
            // return early and run detach the clip.
            if (currentTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                currentTrack.play();
                // Reapplies the last volume, because writeBuffer only sets it when the target
                // changes.
                currentTrack.setStereoVolume(currentVolume, currentVolume);
            } else {
                needsSwitch = true;
            }
        }

        public void start() {
            // Runs with a 16384-byte stack request; as a daemon it does not keep the process
            // alive.
            thread = new Thread(null, this, "PlayThread", 16384);
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Clears running and wakes the thread so it sees the flag, then joins before releasing, so
         * the loop is not writing into a track as it is released.
         */
        public void stop() {
            running = false;
            try {
                synchronized (this) {
                    notify();
                }
                thread.join();
            } catch (Exception x) {
            }
            try {
                releaseTracks();
            } catch (Exception x) {
                x.printStackTrace(System.err);
            }
        }

        /**
         * Frees both tracks and the decoder and drops the buffers, so this worker cannot play
         * again; initTracks builds new ones.
         */
        public final void releaseTracks() {
            currentTrack = null;
            if (trackLow != null) {
                try {
                    trackLow.stop();
                    trackLow.release();
                } catch (Exception x) {
                    x.printStackTrace(System.err);
                }
                trackLow = null;
            }
            if (trackHigh != null) {
                try {
                    trackHigh.stop();
                    trackHigh.release();
                } catch (Exception x) {
                    x.printStackTrace(System.err);
                }
                trackHigh = null;
            }
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            bufferHigh = null;
            bufferLow = null;
            currentBuffer = null;
            sound = null;
            thread = null;
        }

        /**
         * Lowers the active count. A slot detached by a pause keeps its decoder and clip so attach
         * resumes in place; otherwise both are cleared and play can give the slot to another clip.
         */
        public final void detachSound() {
            currentTrack = null;
            SoundClip.decrementActive(sound);
            if (!paused) {
                if (decoder != null) {
                    decoder.release();
                    decoder = null;
                }
                sound = null;
            }
        }

        public SoundClip getSound() {
            return sound;
        }

        @Override
        public void run() {
            while (running) {
                // The unsynchronized test is rechecked under the lock, so a notify sent between
                // the test and wait is not missed; continue rechecks running after waking.
                if (decoder == null || (paused && !needsSwitch)) {
                    try {
                        synchronized (this) {
                            if (decoder == null || (paused && !needsSwitch)) {
                                wait();
                            }
                        }
                    } catch (Exception x) {
                    }
                    continue;
                }
                prepareTrack();
                writeBuffer();
                if (needsSwitch) {
                    needsSwitch = false;
                    detachSound();
                }
            }
        }

        /**
         * Synchronized with run's wait check. needsSwitch is set only when a clip is decoding, so
         * run wakes and detaches; with paused true, detachSound keeps the decoder.
         */
        public synchronized void setPaused(boolean paused) {
            this.paused = paused;
            if (decoder != null) {
                needsSwitch = true;
            }
        }

        public void setVolume(float volume) {
            // Only stored here; writeBuffer applies it after its next write.
            targetVolume = volume;
        }

        public final void writeBuffer() {
            // Sleeping one buffer length gives queued audio time to play before the clip is
            // detached. A looping clip never ends: its decoder rewinds on the next pair.
            if (!decoder.hasMore() && !decoder.loop) {
                try {
                    Thread.sleep(SoundClip.getSampleRate(sound) == 22050 ? bufferMsLow : bufferMsHigh);
                } catch (Exception x) {
                }
                needsSwitch = true;
            }
            if (needsSwitch) {
                return;
            }
            // Each input byte yields four output bytes, so a 4092-byte buffer consumes 1023 input
            // bytes; a stream-mode write blocks until the track accepts the data.
            decoder.decode(currentBuffer);
            currentTrack.write(currentBuffer, 0, currentBuffer.length);
            if (currentVolume != targetVolume) {
                currentTrack.setStereoVolume(targetVolume, targetVolume);
                currentVolume = targetVolume;
            }
        }
    }

    /**
     * IMA ADPCM decoder. Each input byte holds two 4-bit codes, high nibble first. Each code moves
     * the predictor by a fraction of step and shifts the step index through the two tables, and
     * this state carries across decode calls.
     */
    public static class AdpcmDecoder {
        /**
         * 89 entries, indices 0 to 88, matching the clamp in decodeNibble.
         */
        public static int[] stepSizeTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80,
                                             88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598,
                                             658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
                                             3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289,
                                             16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        /**
         * Indexed by the full 4-bit code; the sign bit 8 does not change the adjustment, so both
         * halves match.
         */
        public static int[] indexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};

        public byte[] input;
        public int step, inputPos, predictor, stepIndex;
        public boolean loop;

        public AdpcmDecoder(byte[] adpcm, boolean loop) {
            input = adpcm;
            this.loop = loop;
            reset();
        }

        /**
         * Output length must be a multiple of 4, as both buffers are, or the second writeSample
         * indexes past the end. Once the input is exhausted, a non-looping clip gets zero samples.
         * A looping clip resets but still writes one zero pair before decoding resumes.
         */
        public void decode(byte[] output) {
            for (int i = 0; i < output.length; i += 4) {
                int first = 0, second = 0;
                if (hasMore()) {
                    byte b = input[inputPos++];
                    first = decodeNibble((b & 0xF0) >> 4);
                    second = decodeNibble(b & 0xF);
                } else {
                    if (loop) {
                        reset();
                    }
                }
                writeSample(output, i, first);
                writeSample(output, i + 2, second);
            }
        }

        public void release() {
            input = null;
        }

        public void reset() {
            //the first two bytes hold the initial predictor, little-endian
            inputPos = 2;
            // The short cast sign-extends: bytes 0xFF,0xFF give -1 and 0x00,0x80 give -32768.
            predictor = (short) ((input[0] & 0xFF) | (input[1] & 0xFF) << 8);
            stepIndex = 0;
            step = 7;
        }

        /**
         * Low byte first, matching little-endian 16-bit PCM; for example, -2 becomes 0xFE then
         * 0xFF.
         */
        public final void writeSample(byte[] output, int offset, int sample) {
            output[offset] = (byte) (sample & 0xFF);
            output[offset + 1] = (byte) ((sample & 0xFF00) >> 8);
        }

        public boolean hasMore() {
            return inputPos < input.length;
        }

        /**
         * Builds diff from shifts of step, about (code&7 + 0.5) * step / 4. With step 7 and code
         * 5, diff is 0 + 1 + 7 = 8, the predictor rises by 8, and indexTable[5] = 4 moves
         * stepIndex to 4 and step to 11. Clamping keeps the predictor within 16 bits.
         */
        public final int decodeNibble(int code) {
            int diff = step >> 3;
            if ((code & 2) > 0) {
                diff += (step >> 1);
            }
            if ((code & 1) > 0) {
                diff += (step >> 2);
            }
            if ((code & 4) > 0) {
                diff += step;
            }
            if ((code & 8) > 0) {
                diff = -diff;
            }
            predictor += diff;
            if (predictor < -32768) {
                predictor = -32768;
            }
            if (predictor > 32767) {
                predictor = 32767;
            }
            stepIndex += indexTable[code];
            if (stepIndex > 88) {
                stepIndex = 88;
            }
            if (stepIndex < 0) {
                stepIndex = 0;
            }
            step = stepSizeTable[stepIndex];
            return predictor;
        }
    }

    /**
     * Keyed by id; create adds, destroy removes and reset clears. Ids start at 1 because idCounter
     * is pre-incremented.
     */
    public static HashMap<Integer, SoundClip> sounds = new HashMap<>();
    public static int idCounter;
    /**
     * Slots stay null until initTracks fills them, and play, pause and setVolume dereference every
     * slot.
     */
    public static PlaybackThread[] tracks = new PlaybackThread[8];

    public byte[] data;
    /**
     * activeCount is raised in attach and lowered in detachSound, so one clip played twice can
     * hold several slots.
     */
    public int soundId, sampleRate, activeCount;
    public boolean loop, paused;

    public SoundClip(int id, int sampleRate, byte[] data, boolean loop) {
        this.soundId = id;
        this.sampleRate = sampleRate;
        this.data = data;
        this.loop = loop;
    }

    public static byte[] getData(SoundClip sound) {
        return sound.data;
    }

    public static boolean isLoop(SoundClip sound) {
        return sound.loop;
    }

    /**
     * Synchronized because worker threads and callers both change the count; returns the value
     * before the change.
     */
    public static synchronized int incrementActive(SoundClip sound) {
        return sound.activeCount++;
    }

    public static synchronized int decrementActive(SoundClip sound) {
        return sound.activeCount--;
    }

    public static int getSampleRate(SoundClip sound) {
        return sound.sampleRate;
    }

    /**
     * Every slot holding the clip gets needsSwitch, so the clip is detached on that slot's next
     * pass. A paused clip is first resumed so its slots wake. The clip is then dropped from the map.
     */
    public static void destroy(SoundClip sound) {
        boolean wasPaused = sound.paused;
        sound.syncPaused();
        if (wasPaused) {
            sound.play();
        }
        sounds.remove(sound.getId());
    }

    public int getId() {
        return soundId;
    }

    /**
     * Resuming reattaches every slot still holding this clip. Otherwise the first free slot takes
     * a new playback, and with all eight busy, nothing plays.
     */
    public void play() {
        boolean wasPaused = paused;
        paused = false;
        for (int i = 0; i < tracks.length; ++i) {
            PlaybackThread track = tracks[i];
            if (wasPaused) {
                if (track.getSound() == this) {
                    track.attach(this);
                }
            } else if (track.getSound() == null) {
                track.attach(this);
                break;
            }
        }
    }

    public void syncPaused() {
        for (int i = 0; i < tracks.length; ++i) {
            PlaybackThread track = tracks[i];
            if (track.getSound() == this) {
                track.setPaused(paused);
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isActive() {
        // True while at least one slot is attached; it drops once the clip ends and its slot
        // detaches.
        return activeCount > 0;
    }

    public void pause() {
        paused = true;
        syncPaused();
    }

    public static SoundClip create(int sampleRate, byte[] data, boolean loop) {
        // The rate is checked before an id is used up.
        if (sampleRate != 44100 && sampleRate != 22050) {
            throw new RuntimeException("Don't support rate " + sampleRate);
        }
        int id = ++idCounter;
        SoundClip ret = new SoundClip(id, sampleRate, data, loop);
        sounds.put(id, ret);
        return ret;
    }

    public static void initTracks() {
        for (int i = 0; i < tracks.length; ++i) {
            tracks[i] = new PlaybackThread();
            tracks[i].start();
        }
    }

    /**
     * Every worker is stopped and released, but the pool keeps them until initTracks replaces
     * them.
     */
    public static void reset() {
        idCounter = 0;
        sounds.clear();
        for (int i = 0; i < tracks.length; ++i) {
            tracks[i].stop();
        }
        Runtime.getRuntime().gc();
    }

    public void setVolume(float volume) {
        for (int i = 0; i < tracks.length; ++i) {
            PlaybackThread track = tracks[i];
            if (track.getSound() == this) {
                // Scales the caller's value by 0.010001, so 50 becomes 0.50005 and 100 becomes
                // 1.0001.
                track.setVolume(0.010001f * volume);
            }
        }
    }
}
