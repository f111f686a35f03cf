/*
 * Key is false only for base.apk, so ascending sorts place it first.
 */
package vn.talnevan.store.ui

import java.io.File

internal object NotBaseApkKey : (File) -> Comparable<*> {

    override fun invoke(f: File): Comparable<*> = !f.name.equals("base.apk", ignoreCase = true)
}
