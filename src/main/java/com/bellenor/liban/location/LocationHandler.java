/*
 * Stores a listener that receives a location task and a state and answers with an int. The handler
 * does nothing else with it.
 */
package com.bellenor.liban.location;

/**
 * Reports location events to its listener. Nothing in the app requests a location yet, so it only
 * keeps the listener.
 */
public class LocationHandler {
	private final LocationHandlerListener listener;

	public LocationHandler(LocationHandlerListener listener) {
		this.listener = listener;
	}

	public interface ILocationTask {
	}

	public interface LocationHandlerListener {
		int onGetLocationEvent(ILocationTask locationTask, int state);
	}
}
