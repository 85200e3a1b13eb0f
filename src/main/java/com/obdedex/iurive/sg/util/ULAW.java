package com.obdedex.iurive.sg.util;

/**
 * Converts between 16-bit linear PCM and 8-bit G.711 mu-law codes.
 */
public class ULAW {
	  static final short BIAS = 0x84;		/* define the add-in bias for 16 bit samples */
	  static final short CLIP = 8159;

	  static short[] seg_uend = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};
	  static int[] exp_lut = {0, 132, 396, 924, 1980, 4092, 8316, 16764};

	  public static short ulaw2linear(byte ulawbyte) {
	      byte bb = (byte)~ulawbyte;

	      /* Get the sign, exponent and mantissa bits, and stick them together */
	      short sign = (short)(bb & 0x80);
	      short exponent = (short) ((bb >> 4) & 0x07);
	      short mantissa = (short) (bb & 0x0F);
	      // exp_lut[e] is (132 << e) - 132. Code 0x00 inverts to 0xFF, giving 16764 + (15 << 10) =
	      // 32124, which is then negated to -32124.
	      short sample = (short) (exp_lut[exponent] + (mantissa << (exponent + 3)));
	      if (sign != 0)
	    	  sample = (short) -sample;
	      return sample;
	  }

	  
	  // 16 bit linear 입력을
		// 8bit ULAW로 압축하는 루틴..
		//
	  
	  /** 
	   * linear2ulaw() accepts a 14-bit signed integer and encodes it as ULAW.
	   * @param pcm_val 2's complement (16-bit range)
	   */
	  public static byte linear2ulaw(short pcm_val /* 2's complement (16-bit range) */ ) {
	      short mask;
	      short[] seg_uend = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};
	      short seg;
	      byte uval;

	      /* Get the sign and the magnitude of the value. */
	      pcm_val = (short)(pcm_val >> 2);
	      // After the shift, -32768 is -8192, so negating it still fits in a short.
	      if (pcm_val < 0) {
	          pcm_val = (short)-pcm_val;
	          mask = 0x7F;
	      } else {
	          mask = (short)0xFF;
	      }
	      if (pcm_val > CLIP) 
	    	  pcm_val = CLIP;	/* clip the magnitude */
	      // BIAS >> 2 is 33. The clipped maximum 8159 + 33 = 8192 lies above 0x1FFF, so search
	      // returns 8 and the maximum code is used.
	      pcm_val = (short)(pcm_val + (BIAS >> 2));

	      /* Convert the scaled magnitude to segment number. */
	      seg = search(pcm_val, seg_uend, (short)8);
	      /*
	       * Combine the sign, segment, quantization bits;
	       * and complement the code word.
	       */
	      if (seg >= 8)		/* out of range, return maximum value. */
	    	  return (byte) (0x7F ^ mask);
	      else {
	    	  // For zero input, 33 falls in segment 0 and (33 >> 1) & 0xF is 0, so 0 ^ 0xFF gives
	    	  // 0xFF.
	    	  uval = (byte) ((seg << 4) | ((pcm_val >> (seg + 1)) & 0xF));
	    	  return (byte) (uval ^ mask);
	      }
	  }
	  
	  /**
	   * Returns the first index whose entry is at least val, or size if there is none.
	   */
	  static short search(
	    short val,
	    short[] table,
	    short size)
	  {
	    short i;
	    for (i = 0; i < size; i++)
	    {
	      if (val <= table[i])
		 return (i);
	    }
	    return (i);
	  }
}
