// Stand-in for the JAI image codec library (com.sun.media.jai.codecimpl.BMPImageEncoder), which no
// registry serves: writes BMP through javax.imageio (see ImageEncoderImpl).
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.BMPEncodeParam;
import java.io.OutputStream;

public class BMPImageEncoder extends ImageEncoderImpl {
	public BMPImageEncoder(OutputStream output, BMPEncodeParam param) {
		super(output, param, "bmp");
	}
}
