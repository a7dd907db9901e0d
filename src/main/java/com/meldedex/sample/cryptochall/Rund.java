package com.meldedex.sample.cryptochall;

/**
 * Linear congruential generator producing non-negative 63-bit values.
 */
public class Rund {
	static final long MULTIPLIER = 6364136223846793005L;
	static final long INCREMENT = 1442695040888963407L;
	static final long MASK = (1L << 63) - 1;

	long x;

	public Rund(long seed) {
		x = seed;
	}

	long next() {
		x = (x * MULTIPLIER + INCREMENT) & MASK;
		return x;
	}
}
