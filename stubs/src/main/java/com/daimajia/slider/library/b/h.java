/*
 * STAND-IN for the image slider library's (obfuscated) text slide: the served slider is an AAR
 * whose appcompat AARs Maven cannot put on a class path (README, "Stand-ins"). No description is
 * set, so it shows its image only.
 */
package com.daimajia.slider.library.b;

import android.content.Context;

public class h extends a {

	public h(Context context) {
		super(context);
	}
}
