package app.glide2;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

import u3.e_2;

@SuppressWarnings("unused") // Public api.
public abstract class LibraryGlideModule {

  /**
   * No-op by default; subclasses override this to add components to the registry.
   */
  public void registerComponents(
    @NonNull Context context, @NonNull Glide glide, @NonNull e_2 registry) {
    // Default empty impl.
  }
}
