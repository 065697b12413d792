/*
 * Shows a user's profile and lets it be edited. onCreate takes a UserInfo from the Intent, fills
 * the views through bindUserInfo and makes each row open an editor: a name dialog, a bottom dialog
 * with two sex options, or separate activities for photo, phone and city. Name and sex edits go to
 * UserViewModel.updateUserInfo. Every onResume calls loadUserInfo, and the observed result passes
 * through onUserInfoLoaded into bindUserInfo, so returning from another screen refreshes the
 * panel. A photo result is stored in avatarPath and drawn into the avatar view.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.UserInfo;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.UiUtils;
import logging.Logger;
import app.viewmodel2.UserViewModel;
import app.remote.NewApiClient;

@Route(path = "/2h/userinfo")
public class UserInfoActivity extends AppCompatActivity {
    /**
     * Current profile. bindUserInfo replaces it whenever a non-null UserInfo arrives, and the
     * phone row's click handler reads it.
     */
    UserInfo user;
    ImageView avatarView;
    TextView nameView;
    TextView idNumberView;
    TextView phoneView;
    TextView sexView;
    TextView cityView;

    private Dialog sexDialog;
    private String avatarPath;
    private OptionAdapter sexAdapter;
    private UserViewModel viewModel;
    /**
     * Registered in a field initializer, which runs while the activity is constructed and so
     * before it starts, as registerForActivityResult requires. Results are delivered to
     * onAvatarResult.
     */
    private ActivityResultLauncher<Intent> photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), UserInfoActivity.this::onAvatarResult);
    private boolean pickerReady = false;

    // 格式化用户信息
    private String formatValue(String original) {
        // Null or empty values return null, so the row shows no text instead of a bare arrow;
        // otherwise "abc" becomes "abc >".
        if (TextUtils.isEmpty(original)) {
            return null;
        }
        return String.format(Locale.CHINA, "%s >", original);
    }

    private void onAvatarResult(ActivityResult path) {
        // Only RESULT_OK is handled, so a cancelled pick leaves avatarPath and the image
        // unchanged. The returned "path" extra is stored even when null. A non-null name is
        // appended to the NewApiClient.fileHost base before Glide loads it.
        if (path.getResultCode() == RESULT_OK)  {
            Intent picData = path.getData();
            if (picData != null) {
                String file = picData.getStringExtra("path");
                Logger.debug("TAKE_AVATAR->%s", file);
                avatarPath = file;
                if (file != null) {
                    Glide.with(this).load(NewApiClient.fileHost("https://assets.example/") + file).into(avatarView);
                } else {
                    UiUtils.showToast("读取图片失败");
                }
            } else {
                UiUtils.showToast("读取图片失败");
            }
        }
    }

    /**
     * Labels of the sex picker. In OptionViewHolder.onClick, index 0 maps to the value "1" and any
     * other index to "2".
     */
    private String[] sexOptions = new String[]{"男", "女"};

    /**
     * Row of the sex picker. bind records the adapter position, and a tap sends the matching code
     * to updateUserInfo with null as the first argument, then closes sexDialog.
     */
    class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView label;
        private int selectedIndex = 0;

        public OptionViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.label);
            itemView.setOnClickListener(this);
        }

        public void bind(int position) {
            selectedIndex = position;
            label.setText(sexOptions[position]);
        }

        @Override
        public void onClick(View v) {
            viewModel.updateUserInfo(null, selectedIndex == 0 ? "1" : "2");
            sexDialog.dismiss();
        }
    }

    /**
     * Supplies one row per entry in sexOptions, inflating item_var_op_select_panel and binding
     * each holder by its position.
     */
    private class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public OptionAdapter() {

        }

        @Override
        public int getItemCount() {
            return sexOptions.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            OptionViewHolder h = (OptionViewHolder) holder;
            h.bind(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_var_op_select_panel, parent, false);
            return new OptionViewHolder(view);
        }
    }

    private void onAvatarClick(View v) {
        startActivity(new Intent(this, ChangeIdPhotoActivity.class));
    }

    private void onCityClick(View v) {
        startActivity(new Intent(this, ChangeUserCityActivity.class));
    }

    /**
     * A null response is ignored. A failed one shows its message as a toast and leaves the views
     * as they are.
     */
    private void onUserInfoLoaded(Resp resp) {
        if (resp != null) {
            if (resp.success) {
                bindUserInfo((UserInfo) resp.data);
            } else {
                UiUtils.showToast(resp.message);
            }
        }
    }

    private void showNameDialog() {
        // Starts the input with the name currently shown; the watcher below strips characters as
        // they are typed.
        final EditText nameInput = new EditText(this);
        nameInput.setMaxEms(20);
        nameInput.setHint("请输入真实姓名");
        nameInput.setText(nameView.getText().toString());
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Pattern patter = Pattern.compile("[^a-zA-Z0-9\u4e00-\u9fa5]");
                Matcher matcher = patter.matcher(s.toString());
                String destStr = matcher.replaceAll("").trim();
                if (nameInput.length() != destStr.length()) {        //当有非法字符出现时
                    nameInput.setText(destStr);
                    nameInput.setSelection(destStr.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("修改姓名").setView(nameInput);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A name that is blank after trimming only shows a toast and sends nothing.
                // Otherwise the trimmed name goes to updateUserInfo with a null second argument.
                if (nameInput.getText().toString().trim().length() != 0) {
                    viewModel.updateUserInfo(nameInput.getText().toString().trim(), null);
                    dialog.dismiss();
                } else {
                    Toast.makeText(UserInfoActivity.this, "请输入真实姓名", Toast.LENGTH_SHORT).show();
                }
            }
        }).show();
    }

    private void showSexDialog() {
        // The dialog and its adapter are built on the first tap and reused on later taps.
        if (sexDialog == null) {
            final View view = View.inflate(this, R.layout.operate_select_panel, null);
            sexAdapter = new OptionAdapter();
            RecyclerView sexList = view.findViewById(R.id.options);
            sexList.setLayoutManager(new LinearLayoutManager(this));
            sexList.setAdapter(sexAdapter);
            sexDialog = new AlertDialog.Builder(this, R.style.mAlertDialog).setView(view).setCancelable(true).create();
        }
        sexDialog.show();
        // Bottom gravity and full width are applied after show on every call, placing the dialog
        // along the bottom edge across the screen.
        Window win = sexDialog.getWindow();
        win.setGravity(Gravity.BOTTOM); //此处可以设置dialog显示的位置
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;                //宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
    }

    private void bindUserInfo(UserInfo userInfo) {
        // A null user leaves the current user and views untouched.
        if (userInfo != null) {
            // The text views are written from the new user, and the avatar is loaded from
            // headPhotoPath with circleCrop.
            user = userInfo;
            nameView.setText(user.userRealName);
            idNumberView.setText(formatValue(user.idNumber));
            phoneView.setText(formatValue(user.linkPhone));
            sexView.setText(formatValue(user.sex));
            cityView.setText(formatValue(user.city));
            ((RequestBuilder) Glide.with(this).load(user.headPhotoPath).circleCrop()).into(avatarView);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info2);

        Intent intent = getIntent();
        // Looks for the user first as a direct Parcelable extra, then in the extras Bundle. If
        // both are missing, a toast is shown and finish is called.
        if (intent != null) {
            user = intent.getParcelableExtra("user");
            if (user == null && intent.getExtras() != null) {
                user = intent.getExtras().getParcelable("user");
            }
            if (user == null) {
                Toast.makeText(getApplicationContext(), "未获取用户信息", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        nameView = findViewById(R.id.name);
        idNumberView = findViewById(R.id.id_number);
        phoneView = findViewById(R.id.phone);
        sexView = findViewById(R.id.sex);
        cityView = findViewById(R.id.city);
        avatarView = findViewById(R.id.photoId);
        // The parent of each text view receives the tap, so the whole row is clickable.
        avatarView.setOnClickListener(this::onAvatarClick);
        ((View) nameView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showNameDialog();
            }
        });

        ((View) sexView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSexDialog();
            }
        });

        ((View) phoneView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current linkPhone to the phone-check screen under the "phone" extra.
                startActivity(new Intent(UserInfoActivity.this, CheckUserPhoneActivity.class).putExtra("phone", user.linkPhone));
            }
        });
        ((View) cityView.getParent()).setOnClickListener(this::onCityClick);

        // The views are filled from the Intent's user right away. The ViewModel is created and
        // observed afterwards, and the first load from it happens in onResume, which runs after
        // onCreate.
        bindUserInfo(user);
        viewModel = new ViewModelProvider(this).get(UserViewModel.class);
        viewModel.getUserInfo().observe(this, this::onUserInfoLoaded);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including returns from the photo, phone and city screens, so
        // edits made there show up through onUserInfoLoaded.
        viewModel.loadUserInfo();
    }
}
