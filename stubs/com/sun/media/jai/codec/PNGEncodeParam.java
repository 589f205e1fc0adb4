// Stand-in for the JAI image codec library (com.sun.media.jai.codec.PNGEncodeParam), which no
// registry serves: PNG encoding parameters; RGB is the colour kind the callers use.
package com.sun.media.jai.codec;

public abstract class PNGEncodeParam implements ImageEncodeParam {
	public static class RGB extends PNGEncodeParam {
	}
}
