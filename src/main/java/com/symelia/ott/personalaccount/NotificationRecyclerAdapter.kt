/*
 * Fills RecyclerView rows with a title and body taken straight from
 * NotificationService.notifications by adapter position. The adapter keeps no copy, so the row
 * count and contents follow that shared list, and changes show once the adapter is notified.
 */
package com.symelia.ott.personalaccount

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.symelia.ott.R
import com.symelia.ott.models.Notification
import com.symelia.ott.services.NotificationService

class NotificationRecyclerAdapter(val context: Context) : RecyclerView.Adapter<NotificationRecyclerAdapter.ViewHolder>() {


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        lateinit var title: TextView
        lateinit var body: TextView

        init {
            // Views are looked up once per holder and reused each time the holder is rebound.
            title = view.findViewById(R.id.notificationTitle)
            body = view.findViewById(R.id.notificationBody)
        }

        fun bind(notification: Notification) {
            title.text = notification.title
            body.text = notification.body
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself, and parent only supplies
        // the layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.recycler_notification_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(NotificationService.notifications[position])
    }

    override fun getItemCount(): Int {
        return NotificationService.notifications.size
    }
}
