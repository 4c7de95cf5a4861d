package com.elnerex;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Lets the real ZoomButtonsController constructor run, which osmdroid's MapView needs to zoom. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
	@RealObject
	private ZoomButtonsController real;

	@Implementation
	protected void __constructor__(View ownerView) {
		Shadow.invokeConstructor(ZoomButtonsController.class, real, ClassParameter.from(View.class, ownerView));
	}
}
