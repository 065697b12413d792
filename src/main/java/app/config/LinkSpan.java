/*
 * A clickable span whose click handler does nothing when the text is tapped.
 */
package app.config;

import android.text.style.ClickableSpan;
import android.view.View;

class LinkSpan extends ClickableSpan {
  @Override public void onClick(View widget) {
  }
}
