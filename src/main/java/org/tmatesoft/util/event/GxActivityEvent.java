/*
 * Shared contract of activity events: each exposes the activity it concerns.
 */
package org.tmatesoft.util.event;

public interface GxActivityEvent<A extends GxActivity> {

    A getActivity();

}
