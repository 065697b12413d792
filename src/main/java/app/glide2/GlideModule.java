package app.glide2;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.b_2;

import u3.e_2;

/**
 * A legacy interface for applying extensions.
 *
 * @see AppGlideModule
 */
@Deprecated
public interface GlideModule {

  /**
   * Unlike AppGlideModule, this interface has no defaults, so implementers must supply both
   * methods.
   */
  public void applyOptions(
    @NonNull Context context, @NonNull b_2 builder);

  public void registerComponents(
    @NonNull Context context,
    @NonNull Glide glide,
    @NonNull e_2 registry);
}
