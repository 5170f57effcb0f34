/*
 * RecyclerView holder whose item view is a NativeView, kept typed.
 */
package fi.selbenix.ads

import androidx.recyclerview.widget.RecyclerView

internal class NativeViewHolder(val nativeView: NativeView) : RecyclerView.ViewHolder(nativeView)
