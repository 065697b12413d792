/*
 * ARouter provider that holds and exposes the current NewUser through a getter and setter pair.
 */
package com.edu.common.model.api.service;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.edu.common.model.entity.NewUser;

public interface INewUser extends IProvider {
    NewUser getUser();

    void setUser(NewUser user);
}
