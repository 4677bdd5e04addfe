/*
 * Memberless open base class; subclasses add whatever fields they carry.
 */
package com.symelia.ott.events

open class Event
