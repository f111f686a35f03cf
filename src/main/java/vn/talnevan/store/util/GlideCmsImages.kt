/*
 * Shared Glide request options that cap decode size: 1920×1080 for large CMS images, 256 px square
 * for card icons and 512 px square for detail icons.
 */
package vn.talnevan.store.util

import com.bumptech.glide.request.RequestOptions

/** Target decode sizes for CMS images. */
object GlideCmsImages {
    val optionsMax1080p: RequestOptions = RequestOptions().override(1920, 1080)
    val optionsAppCardIcon: RequestOptions = RequestOptions().override(256, 256)
    val optionsDetailIcon: RequestOptions = RequestOptions().override(512, 512)
}
