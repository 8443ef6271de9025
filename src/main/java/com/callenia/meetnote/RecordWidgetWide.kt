/*
 * Wide record widget differing from WidgetBase only by its layout.
 */
package com.callenia.meetnote

/** 宽版录音小部件：复用 [WidgetBase]。 */
class RecordWidgetWide : WidgetBase() {
    override val layoutRes = R.layout.widget_record_wide
}
