/*
 * Base for RecyclerView adapters that gives subclasses a layout inflater and resource lookups tied
 * to an optional context. View holders must implement bind, which takes untyped data.
 */
package com.symelia.ott.base

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<VH: BaseAdapter.BaseViewHolder>(protected val context: Context?): RecyclerView.Adapter<VH>() {

	protected val inflater: LayoutInflater = LayoutInflater.from(context)

	protected fun getDrawable(resId: Int): Drawable? {
		return context?.let { ResourcesCompat.getDrawable(it.resources, resId, null) }
	}

	protected fun getColor(color: Int): Int {
		// With no context this returns color 0, getString returns an empty string, and getDrawable
		// returns null.
		return context?.let { ResourcesCompat.getColor(it.resources, color, null) } ?: 0
	}

	protected fun getString(stringId: Int): String {
		return context?.getString(stringId) ?: ""
	}

	protected fun inflate(layoutId: Int ,container: ViewGroup): View {
		// Passing false for attachToRoot gives the view the parent's layout params but leaves
		// adding it to RecyclerView.
		return inflater.inflate(layoutId, container, false)
	}

	abstract class BaseViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
		abstract fun bind(data: Any?)
	}
}
