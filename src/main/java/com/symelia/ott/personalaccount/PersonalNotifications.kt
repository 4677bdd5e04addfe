/*
 * Shows the notification history as a scrolling list. onViewCreated passes the inflated view to
 * initView, which has NotificationService load the stored notifications and then attaches a
 * NotificationRecyclerAdapter.
 */
package com.symelia.ott.personalaccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.symelia.ott.R
import com.symelia.ott.base.BaseFragment
import com.symelia.ott.services.NotificationService

class PersonalNotifications : BaseFragment() {

    companion object {
        /**
         * Returned by toString, so printing the fragment gives this name.
         */
        const val TAG = "PersonalNotifications"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView(view)
    }

    private fun initView(view: View) {
        val notificationRecycler: RecyclerView = view.findViewById(R.id.notificationRecycler)
        // The adapter is built from the context alone and reads the stored history.
        NotificationService.loadNotifications(requireContext())
        val recyclerAdapter = NotificationRecyclerAdapter(requireContext())
        // LinearLayoutManager built from only a context lays the items out vertically, one per
        // row.
        notificationRecycler.layoutManager = LinearLayoutManager(requireContext())
        notificationRecycler.adapter = recyclerAdapter
    }

    override fun toString(): String {
        return TAG
    }
}
