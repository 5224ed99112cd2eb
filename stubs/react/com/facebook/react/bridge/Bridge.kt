// Stand-in for React Native's bridge between native modules and JS, with only the members that the
// module calls. The host gives the JS side as the handler of every JavaScriptModule call.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/** A module that JS looks up by its name. */
interface NativeModule {
    fun getName(): String
}

/** An interface whose calls run on the JS side. */
interface JavaScriptModule

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) : NativeModule

/**
 * Unlike React Native's, this takes a handler that gets every call made to JS.
 */
class ReactApplicationContext(base: Context, private val javaScript: InvocationHandler) : ContextWrapper(base) {
    fun <T : JavaScriptModule> getJSModule(moduleInterface: Class<T>): T =
        moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.classLoader, arrayOf(moduleInterface), javaScript))
}

object Arguments {
    @JvmStatic
    fun createMap() = WritableMap()
}

/** A map handed to JS; the host reads it as a Map. */
class WritableMap : HashMap<String, Any?>() {
    fun putString(key: String, value: String?) {
        put(key, value)
    }
}

/** A JS function that native code calls back. */
fun interface Callback {
    fun invoke(vararg args: Any?)
}

/** Marks the module methods that JS may call. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
