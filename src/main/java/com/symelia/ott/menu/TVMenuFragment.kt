/*
 * Subclasses MenuFragment to set keyboard or remote focus when it starts, is shown again, or
 * switches menus: tvMenu in the general menu, allChannels otherwise.
 */
package com.symelia.ott.menu

class TVMenuFragment : MenuFragment() {

    override fun onStart() {
        super.onStart()
        allChannels?.requestFocus()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) return
        allChannels?.requestFocus()
    }

    override fun showGeneralMenu() {
        super.showGeneralMenu()
        tvMenu?.requestFocus()
    }

    override fun showTVMenu() {
        super.showTVMenu()
        allChannels?.requestFocus()
    }
}
