/*
 * STAND-IN for the image slider library's (obfuscated) slide click listener: the served slider is
 * an AAR whose appcompat AARs Maven cannot put on a class path (README, "Stand-ins").
 */
package com.daimajia.slider.library.b;

public interface f {

	/** A tap on the slide. */
	void a(a slider);
}
