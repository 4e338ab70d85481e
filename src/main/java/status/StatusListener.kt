/*
 * A listener of a screen's status; MultiPublicationFragment holds one (statusListener).
 */
package status

interface StatusListener
