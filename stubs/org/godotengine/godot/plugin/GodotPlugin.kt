// Stand-in for the Godot engine's plugin API: the base class, signal info and annotation that a
// plugin uses.
package org.godotengine.godot.plugin

import android.app.Activity
import org.godotengine.godot.Godot

abstract class GodotPlugin(private val godot: Godot) {
    val activity: Activity? get() = godot.activity

    abstract fun getPluginName(): String

    open fun getPluginSignals(): Set<SignalInfo> = emptySet()

    /**
     * Checks only the signal name, unlike Godot, which also checks arguments against paramTypes.
     */
    fun emitSignal(signalName: String, vararg signalArgs: Any?) {
        require(getPluginSignals().any { it.name == signalName }) { "Signal $signalName is not registered" }
        godot.signals += signalName to signalArgs.toList()
    }
}

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UsedByGodot
