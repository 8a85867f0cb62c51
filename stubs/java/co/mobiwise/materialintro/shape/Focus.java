/*
 * Stand-in for co.mobiwise.materialintro.shape.Focus (the MaterialIntroView library, not served
 * here).
 */
package co.mobiwise.materialintro.shape;

/** How large the clear circle around the target is. */
public enum Focus {
    /** Covers the whole target. */
    ALL,
    /** Fits the target's shorter side. */
    MINIMUM,
    /** Between the two: the average of the target's sides. */
    NORMAL
}
