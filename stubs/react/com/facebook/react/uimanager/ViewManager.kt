// Stand-in for React Native's ViewManager, the type of a package's native views.
package com.facebook.react.uimanager

/**
 * Has no type parameters or abstract members, unlike React Native's ViewManager.
 */
abstract class ViewManager
