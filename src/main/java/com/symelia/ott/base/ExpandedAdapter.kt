/*
 * Flattens a list of expandable parents into one row list, putting each expanded parent's children
 * right after it, and serves adapter positions from that list. prepareData builds the list at
 * construction and again in setData. A click on a ParentViewHolder's view reaches onClick through
 * the view tag. expandCollapse then flips that parent's isExpanded, splices its children in or
 * out, and sends the matching range notifications.
 */
package com.symelia.ott.base

import android.content.Context
import android.view.View

abstract class ExpandedAdapter<VH : BaseAdapter.BaseViewHolder>(context: Context, data: List<ExpandedAdapter.Parent>) : BaseAdapter<VH>(context), View.OnClickListener {
    /**
     * Flat rows in display order: each parent, then its children if expanded; every position-based
     * call indexes this list.
     */
    private val generalList: MutableList<Any> = ArrayList()

    interface Parent {
        var isExpanded: Boolean
        var childrenList: List<Any>
    }

    init {
        prepareData(data)
    }

    /**
     * Final, so subclasses bind by row object through the overload below instead of by position.
     */
    final override fun onBindViewHolder(holder: VH, position: Int) {
        onBindViewHolder(holder, generalList[position])
    }

    protected open fun onBindViewHolder(holder: VH, data: Any) {
        holder.bind(data)
    }

    override fun getItemViewType(position: Int): Int {
        return getItemViewType(generalList[position])
    }

    override fun onClick(v: View?) {
        // Only views tagged with a Parent react, which ParentViewHolder arranges; other clicks are
        // ignored.
        if (v == null || v.tag !is Parent) return
        val parent = v.tag as Parent
        expandCollapse(parent)
    }

    fun setData(data: List<Parent>) {
        // The whole list is rebuilt, so a full change notification follows instead of range
        // updates.
        prepareData(data)
        notifyDataSetChanged()
    }

    private fun expandCollapse(parent: Parent) {
        // Removal and insertion both start right after the parent. Example: a parent at 3 with 2
        // children collapses by removing rows 4 and 5 and notifying (4, 2). childrenList must keep
        // its size while expanded, or the wrong rows are cut.
        val index = generalList.indexOf(parent)
        if (parent.isExpanded) {
            parent.isExpanded = false
            // Removal is by place, so equal rows of other parents, such as a day header, stay.
            generalList.subList(index + 1, index + 1 + parent.childrenList.size).clear()
            notifyItemRangeRemoved(index + 1, parent.childrenList.size)
        } else {
            parent.isExpanded = true
            generalList.addAll(index + 1, parent.childrenList)
            notifyItemRangeInserted(index + 1, parent.childrenList.size)
        }
        // Rebinds the parent row itself so it can show its new isExpanded state.
        notifyItemChanged(index)
    }

    /**
     * Parents are added with the children of those already expanded, as expandCollapse would
     * have placed them.
     */
    private fun prepareData(data: List<Parent>) {
        generalList.clear()
        for ((_, parent) in data.withIndex()) {
            generalList.add(parent)
            if (parent.isExpanded) generalList.addAll(parent.childrenList)
        }
    }

    override fun getItemCount(): Int {
        return generalList.size
    }

    /**
     * Default puts every row in view type 0; subclasses split parents and children here.
     */
    protected open fun getItemViewType(`object`: Any): Int {
        return 0
    }

    /**
     * Tags the item view with its parent and sends its clicks to this adapter's onClick.
     */
    abstract inner class ParentViewHolder(itemView: View, parent: Parent) : BaseViewHolder(itemView) {

        init {
            itemView.tag = parent
            itemView.setOnClickListener(this@ExpandedAdapter)
        }

    }

}
