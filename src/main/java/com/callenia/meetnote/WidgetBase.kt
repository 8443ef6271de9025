/*
 * Shared provider of the three recording widgets: each subclass names its layout and whether it
 * shows the timer and the state text; Widgets builds the views and handles the taps.
 */
package com.callenia.meetnote

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

abstract class WidgetBase : AppWidgetProvider() {
    abstract val layoutRes: Int
    open val hasTimer = true
    open val hasState = true

    fun build(context: Context): RemoteViews =
        Widgets.build(context, layoutRes, hasTimer, hasState, javaClass)

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val views = build(context)
        for (id in ids) manager.updateAppWidget(id, views)
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Widgets.ACTION_TOGGLE -> Widgets.toggle(context)
            Widgets.ACTION_REFRESH -> Widgets.refreshAll(context)
            else -> super.onReceive(context, intent)
        }
    }
}
