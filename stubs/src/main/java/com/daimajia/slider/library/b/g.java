/*
 * STAND-IN for the image slider library's (obfuscated) scale type of a slide's image: the served
 * slider is an AAR whose appcompat AARs Maven cannot put on a class path (README, "Stand-ins").
 */
package com.daimajia.slider.library.b;

public enum g {
	/** The image fills the slide. */
	Fit
}
