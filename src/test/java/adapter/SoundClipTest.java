package adapter;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The IMA-ADPCM decoding that .we music goes through before it reaches the AudioTrack. */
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
}
