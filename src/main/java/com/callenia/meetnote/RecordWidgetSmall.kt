/*
 * Compact record widget that turns off the timer and state display.
 */
package com.callenia.meetnote

/** 小号录音小部件：复用 [WidgetBase]。 */
class RecordWidgetSmall : WidgetBase() {
    override val layoutRes = R.layout.widget_record_small
    // 无计时器/状态提示
    override val hasTimer = false
    override val hasState = false
}
