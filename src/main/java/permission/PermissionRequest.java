package permission;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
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
        activity.getSupportFragmentManager().beginTransaction()
                .add(new AskFragment(permission, result), "permission:" + permission)
                .commitAllowingStateLoss();
    }

    /** A fragment with no view that asks the system and removes itself with the answer. */
    public static class AskFragment extends Fragment {
        private final String permission;
        private final Consumer<Boolean> result;
        private final ActivityResultLauncher<String> launcher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onAnswer);

        public AskFragment() {
            this(null, null);
        }

        AskFragment(String permission, Consumer<Boolean> result) {
            this.permission = permission;
            this.result = result;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permission == null) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } else if (savedInstanceState == null) {
                launcher.launch(permission);
            }
        }

        private void onAnswer(Boolean granted) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            result.accept(granted);
        }
    }
}
