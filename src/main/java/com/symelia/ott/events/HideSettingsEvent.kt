/*
 * Event holding one read-only flag, isNeedUnlogin, set when created.
 */
package com.symelia.ott.events

class HideSettingsEvent(val isNeedUnlogin: Boolean) : Event()
