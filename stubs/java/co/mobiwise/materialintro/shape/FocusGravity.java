/*
 * Stand-in for co.mobiwise.materialintro.shape.FocusGravity (the MaterialIntroView library, not
 * served here).
 */
package co.mobiwise.materialintro.shape;

/** Where across the target the clear circle is centred. */
public enum FocusGravity {
    /** The middle of the target's left half. */
    LEFT,
    CENTER,
    /** The middle of the target's right half. */
    RIGHT
}
