// Stand-in for the JAI image codec library (com.sun.media.jai.codec.JPEGEncodeParam), which no
// registry serves: JPEG encoding parameters (the quality, 0 to 1).
package com.sun.media.jai.codec;

public class JPEGEncodeParam implements ImageEncodeParam {
	private float quality = 0.75F;

	public void setQuality(float quality) {
		this.quality = quality;
	}

	public float getQuality() {
		return quality;
	}
}
