package game.extension;

/**
 * Seeded random numbers for the scripts. The seed is the whole state, so a seed read with getSeed
 * and set again repeats the same sequence.
 */
public class NumericHelper {
	private static final NumericHelper instance = new NumericHelper();
	private int seed = (int) System.currentTimeMillis();

	public static NumericHelper getInstance() {
		return instance;
	}

	public void setSeed(int seed) {
		this.seed = seed;
	}

	public int getSeed() {
		return seed;
	}

	// linear congruential step; the top 24 bits are the result
	private int next() {
		seed = seed * 1103515245 + 12345;
		return seed >>> 8;
	}

	/** In [0, 1). */
	public float nextFloat() {
		return next() / (float) (1 << 24);
	}

	/** In [0, n). */
	public int nextInt(int n) {
		return (int) ((long) next() * n >> 24);
	}

	/** In [min, max], both ends included. */
	public int nextInt(int min, int max) {
		return min + nextInt(max - min + 1);
	}
}
