package adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The IMA-ADPCM decoding that .we music goes through before it reaches the AudioTrack, and the
 * eight playback slots that play it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundClipTest {
	static short[] decode(boolean loop, byte[] adpcm, int pairs) {
		byte[] pcm = new byte[pairs * 4];
		new SoundClip.AdpcmDecoder(adpcm, loop).decode(pcm);
		short[] samples = new short[pairs * 2];
		for (int i = 0; i < samples.length; i++) samples[i] = (short) ((pcm[i * 2] & 0xff) | pcm[i * 2 + 1] << 8);
		return samples;
	}

	@Test
	public void decodesHighNibbleFirstFromALittleEndianPredictor() {
		// code 7 at step 7 adds 11 and moves to step 16; code 15 then takes 30
		assertArrayEquals(new short[] {1011, 981}, decode(false, new byte[] {(byte) 0xe8, 0x03, 0x7f}, 1));
		// the predictor stays within 16 bits
		assertArrayEquals(new short[] {32767, 32767}, decode(false, new byte[] {(byte) 0xff, 0x7f, 0x77}, 1));
	}

	@Test
	public void endsInSilenceOrRewindsWhenLooping() {
		byte[] adpcm = {0, 0, 0x7f};
		assertArrayEquals(new short[] {11, -19, 0, 0, 0, 0}, decode(false, adpcm, 3));
		assertArrayEquals(new short[] {11, -19, 0, 0, 11, -19}, decode(true, adpcm, 3));
	}

	/** A paused clip that is destroyed gives its slot back. */
	@Test
	public void destroyingAPausedClipFreesItsSlot() throws Exception {
		SoundClip.initTracks();
		try {
			SoundClip clip = SoundClip.create(22050, new byte[] {0, 0, 0x7f, 0x7f}, true);
			clip.play();
			assertSame(clip, SoundClip.tracks[0].getSound());
			clip.pause();
			for (int i = 0; i < 500 && clip.isActive(); i++) Thread.sleep(10);
			assertFalse(clip.isActive());
			assertSame(clip, SoundClip.tracks[0].getSound()); // kept to resume

			SoundClip.destroy(clip);
			for (int i = 0; i < 500 && SoundClip.tracks[0].getSound() != null; i++) Thread.sleep(10);
			assertNull(SoundClip.tracks[0].getSound());
			assertFalse(clip.isActive());
		} finally {
			SoundClip.reset();
		}
	}
}
