package app.ui.handlers;

import kotlin.jvm.functions.Function2;

/**
 * Receives an app row's new excluded state as b(AppItem, Boolean). Its one method is inherited,
 * so a Kotlin lambda converts to it.
 */
public interface AppSelectionHandler extends Function2 {
}
