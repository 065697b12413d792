/*
 * Declares the two callbacks of the legacy Glide extension interface. One adjusts GlideBuilder
 * options, and the other registers components on the Registry of a Glide instance.
 */
package app.glide2;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import com.bumptech.glide.Registry;

/**
 * A legacy interface for applying extensions.
 *
 * @see AppGlideModule
 */
@Deprecated
public interface GlideModule {

  public void applyOptions(
    @NonNull Context context, @NonNull GlideBuilder builder);

  public void registerComponents(
    @NonNull Context context,
    @NonNull Glide glide,
    @NonNull Registry registry);
}
