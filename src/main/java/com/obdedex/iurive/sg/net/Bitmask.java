/*
 * Sets or clears one bit: SetBit(2, true) on 0 gives mask 4, and SetBit(2, false) then gives 0.
 */
package com.obdedex.iurive.sg.net;

/**
 * A set of channel bits: bit n stands for channel n.
 */
public class Bitmask {
	public int mask = 0;

	public void SetBit(int bit, boolean on) {
		if (on) {
			mask |= (1 << bit);
		} else {
			mask &= ~(1 << bit);
		}
	}
}
