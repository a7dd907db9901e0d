/*
 * Produces a repeatable sequence of non-negative longs from a seed; the same seed always gives the
 * same sequence.
 */
package com.meldedex.sample.cryptochall;

/**
 * Linear congruential generator producing non-negative 63-bit values.
 */
public class LinearCongruentialGenerator {
	static final long MULTIPLIER = 6364136223846793005L;
	static final long INCREMENT = 1442695040888963407L;
	static final long MASK = Long.MAX_VALUE;

	long x;

	public LinearCongruentialGenerator(long seed) {
		x = seed;
	}

	long next() {
		// The multiply and add wrap modulo 2^64, and masking with Long.MAX_VALUE keeps the low 63
		// bits, so results are never negative.
		x = (x * MULTIPLIER + INCREMENT) & MASK;
		return x;
	}
}
