/*
 * Sort key function that maps a file to its path string.
 */
package vn.talnevan.store.ui

import java.io.File

internal object FilePathKey : (File) -> Comparable<*> {

    override fun invoke(f: File): Comparable<*> = f.path
}
