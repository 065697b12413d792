/*
 * Base class for Glide library modules whose registerComponents does nothing, so subclasses
 * override it only to add registry components.
 */
package app.glide2;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

import com.bumptech.glide.Registry;

@SuppressWarnings("unused") // Public api.
public abstract class LibraryGlideModule {

  public void registerComponents(
    @NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    // Default empty impl.
  }
}
