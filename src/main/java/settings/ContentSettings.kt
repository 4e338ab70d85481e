/*
 * Settings the home screen hands to its Editions tab with the publications: whether the archives
 * show their editions in a grid.
 */
package settings

class ContentSettings(val useGrid: Boolean = true)
