/*
 * Builds the app's menu screen, which holds a main button panel and a TV button panel and shows
 * one at a time in a single container. Button clicks either swap the panels here or go to a
 * MenuPresenter, which is started in onStart and wound down in onStop. The presenter calls back
 * into the add…Fragment methods to put one content fragment into the child fragment manager, and
 * each of these first clears all children. It can also call showPromoAlert, setListMosaicIcon and
 * refreshClock, which updates the clock text.
 */
package com.symelia.ott.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.symelia.ott.Bus
import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.base.BaseFragment
import com.symelia.ott.events.RefreshChannelsViewEvent
import com.symelia.ott.menu.cameras.CamerasFragment
import com.symelia.ott.menu.cameras.TVCamerasFragment
import com.symelia.ott.menu.cinema.CinemaFragment
import com.symelia.ott.menu.television.BaseMosaicFragment
import com.symelia.ott.menu.television.ListFragment
import com.symelia.ott.menu.television.MosaicFragment
import com.symelia.ott.menu.television.SearchFragment
import com.symelia.ott.menu.television.TVListFragment
import com.symelia.ott.menu.television.TVMosaicFragment
import com.symelia.ott.promo.PromoFragment
import com.symelia.ott.settings.Settings

import java.lang.ref.SoftReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("DEPRECATION")
open class MenuFragment : BaseFragment(), View.OnClickListener {

    protected var allChannels: ImageButton? = null
    protected var favoriteChannels: ImageButton? = null
    protected var mosaicList: ImageButton? = null
    protected var search: ImageButton? = null
    protected var back: ImageButton? = null
    protected var tvMenu: ImageButton? = null
    protected var cinema: ImageButton? = null
    protected var megogo: ImageButton? = null
    protected var settings: ImageButton? = null
    protected var cameras: ImageButton? = null
    protected var ratio: ImageButton? = null
    protected var privateOffice: ImageButton? = null
    protected var exit: ImageButton? = null

    /**
     * Created along with the fragment, before any view exists, so the presenter must not reach for
     * views until onStart calls initialize.
     */
    private val presenter = MenuPresenter(this)
    /**
     * Both panels are inflated once in initViews and kept here, so swapping panels reuses the same
     * views and their listeners instead of inflating again.
     */
    protected var mainMenuView: View? = null
    protected var tvMenuView: View? = null

    /**
     * One Date is reused for every clock tick by resetting its time, so no object is created per
     * refresh.
     */
    private val date = Date()
    /**
     * Pattern "HH:mm" gives a 24-hour clock, e.g. 14:05, and the default locale is read once when
     * the fragment is constructed.
     */
    private val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Starts empty; addChannelsListFragment reuses the referent only while get() returns non-null
     * and otherwise builds a new list fragment.
     */
    private var listFragmentReference = SoftReference<ListFragment>(null)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onStart() {
        super.onStart()
        presenter.initialize()
    }

    /**
     * prepareToDestroy runs before super.onStop, while the fragment is still in its started state.
     */
    override fun onStop() {
        presenter.prepareToDestroy()
        super.onStop()
    }

    /**
     * Matches by reference against the stored buttons. Back and tvMenu only swap panels here,
     * while every other button goes to the presenter. A null view or any unlisted view does
     * nothing.
     */
    override fun onClick(v: View?) {
        if (v == allChannels) {
            presenter.showAllChannels()
        } else if (v == favoriteChannels) {
            presenter.showFavoriteChannels()
        } else if (v == mosaicList) {
            presenter.switchBetweenMosaicAndList()
        } else if (v == search) {
            presenter.showSearch()
        } else if (v == back) {
            showGeneralMenu()
        } else if (v == tvMenu) {
            showTVMenu()
        } else if (v == cinema) {
            presenter.showCinema()
        } else if (v == megogo) {
            presenter.preparePromo()
        } else if (v == settings) {
            presenter.showSettings()
        } else if (v == cameras) {
            presenter.showCameras()
        } else if (v == ratio) {
            presenter.changeRatio()
        } else if (v == privateOffice) {
            presenter.showPersonalAccount()
        } else if (v == exit) {
            presenter.exit()
        }
    }

    /**
     * isCancelable = false means back and outside touches do not dismiss the dialog. It lives in
     * the child fragment manager under the tag "PromoDialog", and the caller gets it back to
     * dismiss it later.
     */
    fun showPromoAlert(): DialogFragment {
        var fragment = PromoFragment()
        fragment.isCancelable = false
        fragment.show(childFragmentManager, "PromoDialog")
        return fragment
    }

    /**
     * removeAllViews must come first because a View can have only one parent, and adding a panel
     * that is still attached would throw IllegalStateException. view!! throws if this is called
     * before onCreateView or after the view is destroyed.
     */
    open fun showGeneralMenu() {
        view!!.findViewById<FrameLayout>(R.id.menuContainer).removeAllViews()
        view!!.findViewById<FrameLayout>(R.id.menuContainer).addView(mainMenuView)
    }

    open fun showTVMenu() {
        view!!.findViewById<FrameLayout>(R.id.menuContainer).removeAllViews()
        view!!.findViewById<FrameLayout>(R.id.menuContainer).addView(tvMenuView)
    }

    /**
     * Panels are inflated with attachToRoot false, so they get layout params from menuContainer
     * but are not attached to it. No panel is visible until showGeneralMenu or showTVMenu runs.
     * Each button is looked up only inside its own panel, and a missing id leaves the field null
     * so its listener and icon are skipped.
     */
    private fun initViews() {
        val clock = view!!.findViewById<TextView>(R.id.clock)
        clock.textSize = Settings.scaledFontSize.toFloat()
        mainMenuView = LayoutInflater.from(context).inflate(R.layout.layout_menu_main, view!!.findViewById<FrameLayout>(R.id.menuContainer), false)
        tvMenuView = LayoutInflater.from(context).inflate(R.layout.layout_menu_tv, view!!.findViewById<FrameLayout>(R.id.menuContainer), false)
        allChannels = tvMenuView?.findViewById(R.id.allChannels)
        favoriteChannels = tvMenuView?.findViewById(R.id.favoriteChannels)
        mosaicList = tvMenuView?.findViewById(R.id.mosaicList)
        search = tvMenuView?.findViewById(R.id.search)
        // This id comes from another package's R class, unlike the other buttons.
        back = tvMenuView?.findViewById(net.format_tv.format_player.R.id.close)
        tvMenu = mainMenuView?.findViewById(R.id.tvMenu)
        cinema = mainMenuView?.findViewById(R.id.cinema)
        megogo = mainMenuView?.findViewById(R.id.megogo)
        settings = mainMenuView?.findViewById(R.id.settings)
        cameras = mainMenuView?.findViewById(R.id.cameras)
        ratio = mainMenuView?.findViewById(R.id.ratio)
        privateOffice = mainMenuView?.findViewById(R.id.privateOffice)
        exit = mainMenuView?.findViewById(R.id.exit)

        allChannels?.setOnClickListener(this)
        favoriteChannels?.setOnClickListener(this)
        mosaicList?.setOnClickListener(this)
        search?.setOnClickListener(this)
        back?.setOnClickListener(this)
        tvMenu?.setOnClickListener(this)
        cinema?.setOnClickListener(this)
        megogo?.setOnClickListener(this)
        settings?.setOnClickListener(this)
        cameras?.setOnClickListener(this)
        ratio?.setOnClickListener(this)
        privateOffice?.setOnClickListener(this)
        exit?.setOnClickListener(this)

        //region setting resources
        tvMenu?.setImageBitmap(ResourceKeeper.getGuiIcon("television"))
        back?.setImageBitmap(ResourceKeeper.getGuiIcon("back"))
        search?.setImageBitmap(ResourceKeeper.getGuiIcon("search"))
        allChannels?.setImageBitmap(ResourceKeeper.getGuiIcon("channels"))
        favoriteChannels?.setImageBitmap(ResourceKeeper.getGuiIcon("favorites"))
        mosaicList?.setImageBitmap(ResourceKeeper.getGuiIcon("mosaic_mode"))
        cinema?.setImageBitmap(ResourceKeeper.getGuiIcon("cinema"))
        megogo?.setImageBitmap(ResourceKeeper.getGuiIcon("megogo"))
        settings?.setImageBitmap(ResourceKeeper.getGuiIcon("settings"))
        cameras?.setImageBitmap(ResourceKeeper.getGuiIcon("cameras"))
        ratio?.setImageBitmap(ResourceKeeper.getGuiIcon("ratio"))
        privateOffice?.setImageBitmap(ResourceKeeper.getGuiIcon("format24"))
        exit?.setImageBitmap(ResourceKeeper.getGuiIcon("exit"))
        //endregion
    }

    /**
     * The view is read with a safe call rather than view!! as in the other methods, so a late tick
     * simply does nothing.
     */
    fun refreshClock() {
        date.time = System.currentTimeMillis()
        // A tick posted before the menu closed may come after its view is gone.
        val clock: TextView? = view?.findViewById(R.id.clock)
        clock?.text = sdf.format(date)
    }

    /**
     * removeAllFragments only schedules the removal. If the reused fragment still reports isAdded,
     * it is told to reload through a RefreshChannelsViewEvent on the Bus instead of being added
     * twice. The TV-box variant is chosen by DeviceSettings.isTVBox.
     */
    fun addChannelsListFragment(isFavoritePlaylist: Boolean, isNeedShowGenres: Boolean) {
        removeAllFragments()
        val fragment: ListFragment = if (listFragmentReference.get() == null)
            if (DeviceSettings.isTVBox) TVListFragment.newInstance(isFavoritePlaylist, isNeedShowGenres) else ListFragment.newInstance(isFavoritePlaylist, isNeedShowGenres)
        else listFragmentReference.get()!!
        if (fragment.isAdded) Bus.post(RefreshChannelsViewEvent(isFavoritePlaylist, isNeedShowGenres))
        else childFragmentManager.beginTransaction().add(com.google.android.material.R.id.container, fragment).commit()
    }

    /**
     * Unlike the list, a fresh mosaic fragment is built every time, and the TV-box check picks the
     * variant.
     */
    fun addMosaicFragment(isFavoritePlaylist: Boolean, isNeedShowGenres: Boolean) {
        removeAllFragments()
        val fragment: BaseMosaicFragment = if (DeviceSettings.isTVBox) TVMosaicFragment.newInstance(isFavoritePlaylist, isNeedShowGenres) else MosaicFragment.newInstance(isFavoritePlaylist, isNeedShowGenres)
        childFragmentManager.beginTransaction().add(com.google.android.material.R.id.container, fragment).commit()
    }

    /**
     * Same removal-then-add pattern as the other content fragments, with the TV-box camera variant
     * picked the same way.
     */
    fun addCamerasFragment(isNeedShowGenres: Boolean) {
        removeAllFragments()
        val fragment: Fragment = if (DeviceSettings.isTVBox) TVCamerasFragment.newInstance(isNeedShowGenres) else CamerasFragment.newInstance(isNeedShowGenres)
        childFragmentManager.beginTransaction().add(com.google.android.material.R.id.container, fragment).commit()
    }

    fun addCinemaFragment() {
        removeAllFragments()
        childFragmentManager.beginTransaction().add(com.google.android.material.R.id.container, CinemaFragment.newInstance()).commit()
    }

    fun addSearchFragment() {
        removeAllFragments()
        childFragmentManager.beginTransaction().add(com.google.android.material.R.id.container, SearchFragment.newInstance()).commit()
    }

    /**
     * A single transaction removes every child fragment, including a shown PromoFragment, because
     * it also lives in childFragmentManager. With no children it commits an empty transaction.
     * Commit is asynchronous, so this removal runs before the add committed right after it.
     */
    private fun removeAllFragments() {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        for (fragment in childFragmentManager.fragments) {
            fragmentTransaction.remove(fragment)
        }
        fragmentTransaction.commit()
    }

    /**
     * true shows the "list_mode" icon and false restores "mosaic_mode", which is the icon set at
     * startup in initViews.
     */
    fun setListMosaicIcon(isMosaicEnabled: Boolean) {
        if (isMosaicEnabled) {
            mosaicList?.setImageBitmap(ResourceKeeper.getGuiIcon("list_mode"))
        } else {
            mosaicList?.setImageBitmap(ResourceKeeper.getGuiIcon("mosaic_mode"))
        }
    }
}
