// Stand-in for the JAI image codec library (com.sun.media.jai.codec.ImageEncodeParam), which no
// registry serves: marker type of the encoder parameters.
package com.sun.media.jai.codec;

public interface ImageEncodeParam {
}
