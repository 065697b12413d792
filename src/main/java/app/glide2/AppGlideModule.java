package app.glide2;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;

/**
 * Both hooks have default bodies, so a subclass overrides only the one it needs.
 */
@SuppressWarnings("unused") // Public api.
public abstract class AppGlideModule extends LibraryGlideModule {
  public void applyOptions(
    @NonNull Context context, @NonNull GlideBuilder builder) {
    // Default empty impl.
  }

  /**
   * Returns whether manifest parsing is enabled; true by default.
   */
  public boolean isManifestParsingEnabled() {
    // Subclasses return false to turn off manifest parsing; this base keeps it on.
    return true;
  }
}
