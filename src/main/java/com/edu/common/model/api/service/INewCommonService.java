package com.edu.common.model.api.service;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.edu.common.model.entity.Login;
import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.ResultMapLocationInfoBean;
import com.edu.common.model.entity.Update;

import id.a0_2;

import kb.l_2;

import pe.a_2;

/**
 * ARouter provider, so implementations are obtained through ARouter by type or path rather than
 * constructed by callers.
 */
public interface INewCommonService extends IProvider {
    l_2<Resp<String>> loginSmsCode(String region, String phone, String code);

    l_2<Resp<Login>> login(@a_2 a0_2 params);

    l_2<Update> checkUpdate();

    l_2<Resp<ResultMapLocationInfoBean>> getLocationInfo(String destination, String source);

}
