/*
 * ARouter provider that holds and exposes the current OldUser through a getter and setter pair.
 */
package com.edu.common.model.api.service;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.edu.common.model.entity.OldUser;

public interface IOldUser extends IProvider {
    OldUser getUser();

    void setUser(OldUser user);
}
