/*
 * Predicate that accepts only regular files whose extension is apk, ignoring case.
 */
package vn.talnevan.store.ui

import java.io.File

internal object ApkFileFilter : (File) -> Boolean {

    override fun invoke(f: File): Boolean = f.isFile && f.extension.equals("apk", ignoreCase = true)
}
