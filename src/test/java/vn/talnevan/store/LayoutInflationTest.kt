/*
 * Builds each generated view binding by reflection under the app theme and checks that each yields
 * a root view. The class names come from listing a source directory by relative path, so the test
 * must run from the module root. The exact count of 29 fails the test when a binding is added or
 * removed without changing the number.
 */
package vn.talnevan.store

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Every layout inflates through its binding class, so a missing or mistyped view fails here. */
@RunWith(RobolectricTestRunner::class)
class LayoutInflationTest {
    @Test
    fun everyBindingInflatesItsLayout() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_TalnevanStore_AppCompat)
        val inflater = LayoutInflater.from(context)
        val names = File("src/main/java/vn/talnevan/store/databinding").list()!!.map { it.removeSuffix(".java") }
        check(names.size == 29)
        for (name in names) {
            val cls = Class.forName("vn.talnevan.store.databinding.$name")
            val inflate = cls.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
            // The static inflate is called with a null parent and attach set to false, so each
            // layout is built detached.
            val binding = inflate.invoke(null, inflater, null, false) as ViewBinding
            assertNotNull(name, binding.root)
        }
    }
}
