// Stand-in for the com.sjl.screensaver library, written from its callers in this app.
package com.sjl.screensaver;

/** Names of the transitions between two carousel items. */
public enum AdvAnimationEnum {
    Alpha,
    TranslateFromBottom,
    TranslateFromRight,
    ScaleAlphaFromCenter,
    RotateTranslate,
    Flip,
    Rotate3D
}
