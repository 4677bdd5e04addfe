/*
 * Shows the signed-in user's account as tabbed pages and keeps the TabLayout and ViewPager2 in
 * step both ways: choosing a tab moves the pager, and a page change selects the matching tab. The
 * pages are built only when Config.Values.user is set. onStart and onStop have the presenter
 * announce the screen as shown or hidden, and onKeyEvent lets D-pad left and right switch pages.
 */
package com.symelia.ott.personalaccount

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager2.widget.ViewPager2

import com.symelia.ott.Config
import com.symelia.ott.R
import com.symelia.ott.base.BaseFragment
import com.google.android.material.tabs.TabLayout

class PersonalAccountFragment : BaseFragment(), TabLayout.OnTabSelectedListener {

    companion object {
        const val TAG = "PersonalAccountFragment"
    }

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager2: ViewPager2

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_personal_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    fun initView() {
        // With no user, neither view is assigned and no listeners are set.
        val user = Config.Values.user
        if (user != null) {
            // Needs the fragment's view to exist, as it does after onViewCreated, because with no
            // view the cast fails.
            tabLayout = view?.findViewById<TabLayout>(R.id.personalTabLayout) as TabLayout
            viewPager2 = view?.findViewById<ViewPager2>(R.id.personalViewPager) as ViewPager2
            tabLayout.setOnTabSelectedListener(this)
            // The pages belong to this fragment, so they go when it closes.
            viewPager2.adapter = ViewStateAdapter(childFragmentManager, lifecycle, user)
            viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // When a tab tap started the change, that tab is already selected, so this
                    // ends in the empty onTabReselected and the two listeners stop calling each
                    // other.
                    tabLayout.selectTab(tabLayout.getTabAt(position))
                }
            })
        }
    }

    override fun onStart() {
        super.onStart()
        presenter.initialize()
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.let {
            viewPager2.currentItem = tab.position
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onStop() {
        presenter.prepareToDestroy()
        super.onStop()
    }

    fun onKeyEvent(event: KeyEvent) {
        // Without a user (or before the view is made) initView set up no pages to turn.
        if (!::viewPager2.isInitialized) return
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Jumps straight to page 1 or page 0 rather than stepping one page.
            viewPager2.currentItem = 1
        } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            viewPager2.currentItem = 0
        }
    }

    private val presenter = PersonalAccountPresenter(this)

}
