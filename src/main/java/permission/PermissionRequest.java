package permission;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;

/** Asks for one runtime permission and hands on whether it was granted. */
public class PermissionRequest {

    private final FragmentActivity activity;
    private String permission;

    public PermissionRequest(FragmentActivity activity) {
        this.activity = activity;
    }

    public PermissionRequest permission(String permission) {
        this.permission = permission;
        return this;
    }

    /** Answers at once when the permission is held, else after the system's dialog. */
    public void onResult(Consumer<Boolean> result) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            result.accept(true);
            return;
        }
        // Registered without a lifecycle: the ask comes after the screen has started.
        ActivityResultLauncher<String>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register("permission:" + permission,
                new ActivityResultContracts.RequestPermission(), granted -> {
                    launcher[0].unregister();
                    result.accept(granted);
                });
        launcher[0].launch(permission);
    }
}
