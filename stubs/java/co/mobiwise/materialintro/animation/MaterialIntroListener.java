/*
 * Stand-in for co.mobiwise.materialintro.animation.MaterialIntroListener (the MaterialIntroView
 * library, not served here).
 */
package co.mobiwise.materialintro.animation;

/** Hears that the user tapped an intro away. */
public interface MaterialIntroListener {

    /** Called once the intro of that usage id is dismissed. */
    void onUserClicked(String materialIntroViewId);
}
