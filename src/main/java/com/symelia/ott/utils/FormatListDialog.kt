/*
 * Shows a non-cancelable dialog with a title, a vertical list and up to two buttons, configured
 * through setters before it is shown. The setters only store values, and onViewCreated reads them
 * to fill the title, wire the buttons, attach the adapter and size the window, so they must be
 * called before the view is created. Each row click and each button click dismisses the dialog and
 * posts a SetFullScreenEvent on Bus. The onShow callback runs in onStart, after the view exists,
 * so it can call scrollListToPosition, which needs the view.
 */
package com.symelia.ott.utils

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.Bus
import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.events.SetFullScreenEvent
import com.symelia.ott.settings.Settings

class FormatListDialog<T> : DialogFragment() {

    private var title: String? = null
    private var list: List<T>? = null
    /**
     * Assigned only in setList and read only when rows bind, which also needs the list from that
     * same call.
     */
    private lateinit var onBind: (View, T, Int) -> Unit
    /**
     * Layout resource inflated for each row; it stays 0 until setList runs.
     */
    private var layout: Int = 0
    /**
     * Receives the clicked item before the dialog dismisses; when null, a row click only
     * dismisses.
     */
    internal var onItemClick: ((T) -> Unit)? = null
    private var positiveTitle: String? = null
    /**
     * A null action still dismisses and posts the event on click, as set up in setButton.
     */
    private var positiveAction: (() -> Unit?)? = null
    private var negativeTitle: String? = null
    private var negativeAction: (() -> Unit?)? = null
    private var onShow: ((FormatListDialog<T>) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_format_list, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().apply {
            // Title and button text use 1.2 times the scaled font size, so a size of 20 becomes
            // 24.
            findViewById<TextView>(R.id.viewTitle).textSize = Settings.scaledFontSize * 1.2f
            findViewById<TextView>(R.id.positive).textSize = Settings.scaledFontSize * 1.2f
            findViewById<TextView>(R.id.negative).textSize = Settings.scaledFontSize * 1.2f
            findViewById<TextView>(R.id.viewTitle).text = title
            findViewById<RecyclerView>(R.id.viewList).apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            }
        }

        // The back key cannot close the dialog, so only a button or row click dismisses it.
        isCancelable = false

        // Must run before requestFocus, which picks its target from the visibility that setButton
        // assigns.
        setButton(requireView().findViewById<TextView>(R.id.positive), positiveTitle, positiveAction)
        setButton(requireView().findViewById<TextView>(R.id.negative), negativeTitle, negativeAction)

        requireView().findViewById<RecyclerView>(R.id.viewList).adapter = Adapter()

        // The dialog is a third of the screen width and the list half its height, so 1920x1080
        // gives a 640-wide dialog and a 540-tall list.
        requireView().findViewById<ConstraintLayout>(R.id.container).layoutParams.width = DeviceSettings.screenWidth / 3
        requireView().findViewById<RecyclerView>(R.id.viewList).layoutParams.height = DeviceSettings.screenHeight / 2

        requestFocus()
    }

    override fun onStart() {
        super.onStart()
        onShow?.invoke(this)
    }

    fun setTitle(title: String?): FormatListDialog<T> {
        this.title = title
        return this
    }

    /**
     * Stores the data, the row layout and the bind callback that the adapter uses; onItemClick
     * defaults to null.
     */
    fun setList(list: List<T>, layout: Int, onBind: (View, T, Int) -> Unit, onItemClick: ((T) -> Unit)? = null) {
        this.list = list
        this.onBind = onBind
        this.onItemClick = onItemClick
        this.layout = layout
    }

    /**
     * The default action calls dismiss, and setButton's listener runs the action and then
     * dismisses.
     */
    fun setPositiveButton(title: String, action: (() -> Unit) = {this.dismiss()}): FormatListDialog<T> {
        this.positiveTitle = title
        this.positiveAction = action
        return this
    }

    fun setNegativeButton(title: String, action: (() -> Unit) = {this.dismiss()}): FormatListDialog<T> {
        this.negativeTitle = title
        this.negativeAction = action
        return this
    }

    /**
     * Does nothing when manager is null; the fragment tag is fixed.
     */
    fun show(manager: FragmentManager?) {
        manager?.let {
            super.show(it, "FormatDialog")
        }
    }

    /**
     * Needs the created view, so call it from onShow or later.
     */
    fun scrollListToPosition(position: Int) {
        requireView().findViewById<RecyclerView>(R.id.viewList).scrollToPosition(position)
    }

    fun setOnShow(onShow: (FormatListDialog<T>) -> Unit) {
        this.onShow = onShow
    }

    /**
     * Focus goes to the negative button first, then the positive one, then the list, skipping any
     * button hidden for having no title.
     */
    private fun requestFocus() {
        if (requireView().findViewById<TextView>(R.id.negative).isVisible()) {
            requireView().findViewById<TextView>(R.id.negative).requestFocus()
        } else if (requireView().findViewById<TextView>(R.id.positive).isVisible()) {
            requireView().findViewById<TextView>(R.id.positive).requestFocus()
        } else {
            requireView().findViewById<RecyclerView>(R.id.viewList).requestFocus()
        }
    }

    /**
     * A null or empty title hides the button and makes it unfocusable. Otherwise the button shows
     * the title, D-pad up moves focus to the list, and a click runs the action, dismisses and
     * posts SetFullScreenEvent. Both branches return this.
     */
    private fun setButton(button: TextView, title: String?, action: (() -> Unit?)?): FormatListDialog<T> {
        return if (title.isNotNullOrEmpty()) {
            button.text = title
            enable(button)
            button.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    requireView().findViewById<RecyclerView>(R.id.viewList).requestFocus()
                    true
                } else {
                    false
                }
            }
            if (action != null) {
                button.setOnClickListener {
                    action.invoke()
                    dismiss()
                    Bus.post(SetFullScreenEvent())
                }
            } else {
                button.setOnClickListener {
                    dismiss()
                    Bus.post(SetFullScreenEvent())
                }
            }
            this
        } else {
            disable(button)
            this
        }
    }

    private fun disable(view: View) {
        view.visibility = View.GONE
        view.isFocusable = false
    }

    private fun enable(view: View) {
        view.visibility = View.VISIBLE
        view.isFocusable = true
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Calls the caller's onBind for the row, then replaces the click listener so it reports
         * this row's item.
         */
        fun bind(data: T, position: Int) {
            onBind(itemView, data, position)
            itemView.setOnClickListener {
                onItemClick?.invoke(data)
                dismiss()
                Bus.post(SetFullScreenEvent())
            }
        }
    }

    private inner class Adapter : RecyclerView.Adapter<VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(context).inflate(layout, parent, false))

        /**
         * Zero rows when setList was never called, so onBindViewHolder is not reached.
         */
        override fun getItemCount() = list?.size ?: 0

        @Suppress("UNCHECKED_CAST")
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(list?.get(position) as T, position)
        }
    }
}
