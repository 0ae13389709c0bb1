package com.evtavik.evtavik_map;

import android.view.View;
import android.widget.ZoomButtonsController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Robolectric's own shadow skips ZoomButtonsController's constructor, so osmdroid 5.x's MapView.setZoom NPEs; run the real one. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons {
    @RealObject ZoomButtonsController real;

    @Implementation
    protected void __constructor__(View owner) {
        Shadow.invokeConstructor(ZoomButtonsController.class, real, ClassParameter.from(View.class, owner));
    }
}
