/*
 * Record widget on the widget_record layout; refreshAll just delegates to Widgets.refreshAll.
 */
package com.callenia.meetnote

import android.content.Context

/** 录音小部件：复用 [WidgetBase]，整体刷新走 [Widgets]。 */
class RecordWidget : WidgetBase() {
    override val layoutRes = R.layout.widget_record

    companion object {
        fun refreshAll(context: Context) = Widgets.refreshAll(context)
    }
}
