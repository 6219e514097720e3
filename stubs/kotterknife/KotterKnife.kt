// Stand-in for the kotterknife view-binding helper, which no registry serves: `by bindView(id)` looks
// the view up in the activity, or in the fragment's view, when the property is read.
package kotterknife

import android.app.Activity
import android.support.v4.app.Fragment
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> = viewFinder { findViewById<V>(id) }

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> = viewFinder { view!!.findViewById<V>(id) }

private fun <T, V : View> viewFinder(find: T.() -> V?) = object : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V =
            thisRef.find() ?: throw IllegalStateException("View for '${property.name}' not found.")
}
