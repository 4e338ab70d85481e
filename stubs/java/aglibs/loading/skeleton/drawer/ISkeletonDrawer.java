/*
 * Stand-in for the aglibs loading-skeleton library's ISkeletonDrawer: a view that draws a grey
 * placeholder shape (a skeleton) until its content is in. d() ends the skeleton so the view
 * draws its own content; a view without a skeleton has nothing to end.
 */
package aglibs.loading.skeleton.drawer;

public interface ISkeletonDrawer {
    /** Stops drawing the skeleton; the view shows its content from now on. */
    void d();
}
