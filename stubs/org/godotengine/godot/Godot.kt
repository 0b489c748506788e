// Stand-in for the Godot engine (a native engine is not rebuilt here): it keeps, in order, the
// signals that its plugins emit, as a game script would receive them.
package org.godotengine.godot

import android.app.Activity

class Godot(val activity: Activity) {
    val signals = mutableListOf<Pair<String, List<Any?>>>()
}
