/*
 * Builds a UUID-shaped string by joining the hex digits of the current time and three random
 * longs, then splitting the first 32 digits into 8-4-4-4-12 groups with dashes between them.
 */
package com.seldabex.log.util;

import java.util.Random;

/**
 * A simple UUID generating class.
 */
public class SimpleUUIDGen {

	/**
	 * @return a new UUID-formatted string built from the current time and random values.
	 */
	public String nextUUID() {
		Random random = new Random();

		long time = System.currentTimeMillis();

		long rand1 = random.nextLong();
		long rand2 = random.nextLong();
		long rand3 = random.nextLong();

		// Long.toHexString drops leading zeros, so each value adds a varying number of digits, and
		// the dash groups need not line up with where one value ends.
		char[] uuid = new StringBuffer().append(Long.toHexString(time)).append(Long.toHexString(rand1))
				.append(Long.toHexString(rand2)).append(Long.toHexString(rand3)).toString().toCharArray();

		StringBuffer retVal = new StringBuffer();

		for (int i = 0; i < 8; i++) {
			retVal.append(uuid[i]);
		}

		retVal.append("-");

		for (int i = 0; i < 4; i++) {
			retVal.append(uuid[i + 8]);
		}

		retVal.append("-");

		for (int i = 0; i < 4; i++) {
			retVal.append(uuid[i + 12]);
		}

		retVal.append("-");

		for (int i = 0; i < 4; i++) {
			retVal.append(uuid[i + 16]);
		}

		retVal.append("-");

		// The last group takes digits 20 to 31, so the result is 32 digits plus four dashes, 36
		// characters.
		for (int i = 0; i < 12; i++) {
			retVal.append(uuid[i + 20]);
		}

		return retVal.toString();
	}

	public void destroy() {}

	public void init() {}
}
