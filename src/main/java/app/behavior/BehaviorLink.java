/*
 * Holds one untyped owner reference in a public field, and nothing more.
 */
package app.behavior;

/** The other end of WebViewController.setBehaviorCallback: the controller it is linked to. */
public final class BehaviorLink {
    public Object owner;
}
