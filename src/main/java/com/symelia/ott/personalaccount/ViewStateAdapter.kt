/*
 * Supplies a two-page pager: position 0 builds a PersonalInformationFragment for the given user,
 * and every other position builds PersonalNotifications.
 */
package com.symelia.ott.personalaccount

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class ViewStateAdapter(val fragmentManager: FragmentManager,
                       val lifecycle: Lifecycle,
                       val user: User) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) {
            PersonalInformationFragment(user)
        } else {
            PersonalNotifications()
        }
    }

    override fun getItemCount(): Int {
        // Must agree with createFragment, which tells apart only position 0 and the rest.
        return 2;
    }

}
