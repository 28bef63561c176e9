package app.widget

/**
 * What a tap on a widget button asks WidgetUpdater.updateAppWidget to do before it redraws the
 * widget.
 */
sealed class WidgetAction {
    /** Marks the entry with this id as a favourite, or takes the mark away again. */
    class ItemAction(val itemId: Int) : WidgetAction()

    /** Moves the widget on to another entry for the rest of the day. */
    object Next : WidgetAction()
}
