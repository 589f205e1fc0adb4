// Stand-in for the JAI image codec library (com.sun.media.jai.codec.BMPEncodeParam), which no
// registry serves: BMP encoding parameters (none are used).
package com.sun.media.jai.codec;

public class BMPEncodeParam implements ImageEncodeParam {
}
