/*
 * Reason carried by a GxCancelException; because name has the same signature as the enum method,
 * an enum can implement it directly.
 */
package org.tmatesoft.util.error;

public interface GxCancelReason {

    String name();

}
