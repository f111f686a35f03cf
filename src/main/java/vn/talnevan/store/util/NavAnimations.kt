/*
 * Starts the given intent from an activity with the nav_open enter and exit animations, which are
 * passed as an ActivityOptions bundle.
 */
package vn.talnevan.store.util

import android.app.Activity
import android.content.Intent

import androidx.core.app.ActivityOptionsCompat

import vn.talnevan.store.R

object NavAnimations {
    fun startAppDetail(from: Activity, intent: Intent) {
        val opts = ActivityOptionsCompat.makeCustomAnimation(
            from,
            R.anim.nav_open_enter,
            R.anim.nav_open_exit,
        )
        from.startActivity(intent, opts.toBundle())
    }
}
