/*
 * STAND-IN for the image slider library's text slide (TextSliderView): the served slider is an AAR
 * whose appcompat AARs Maven cannot put on a class path (README, "Stand-ins"). No description is
 * set, so it shows its image only.
 */
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;

public class TextSliderView extends BaseSliderView {

	public TextSliderView(Context context) {
		super(context);
	}
}
