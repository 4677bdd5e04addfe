/*
 * Event subclass carrying no data, matched only by class.
 */
package com.symelia.ott.events

class ShowControlsEvent : Event()
