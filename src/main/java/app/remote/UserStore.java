package app.remote;

import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.edu.common.model.api.service.INewUser;
import com.edu.common.model.entity.NewUser;
import com.google.gson.Gson;

import app.config.SpUtils;

/**
 * The signed-in new-style student, kept in preferences. The "/2h/newUser" provider and
 * getInstance() read and write the same entry.
 */
@Route(path = "/2h/newUser")
public class UserStore implements INewUser {

    private static final String KEY = "newUser";
    private static final UserStore INSTANCE = new UserStore();

    public static UserStore getInstance() {
        return INSTANCE;
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public NewUser getUser() {
        String json = SpUtils.getDefault().getString(KEY, null);
        return json == null ? null : new Gson().fromJson(json, NewUser.class);
    }

    @Override
    public void setUser(NewUser user) {
        // A null value removes the entry.
        SpUtils.getDefault().putString(KEY, user == null ? null : new Gson().toJson(user));
    }

    /** Forgets the signed-in student. */
    public void clear() {
        setUser(null);
    }
}
