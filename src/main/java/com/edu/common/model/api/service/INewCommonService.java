/*
 * Declares, as an ARouter provider, asynchronous calls for SMS-code login, update checks and
 * location lookup. Each result arrives once through an RxJava Single, and most results come
 * wrapped in Resp.
 */
package com.edu.common.model.api.service;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.edu.common.model.entity.Login;
import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.ResultMapLocationInfoBean;
import com.edu.common.model.entity.Update;

import okhttp3.RequestBody;

import io.reactivex.Single;

import retrofit2.http.Body;

public interface INewCommonService extends IProvider {
    Single<Resp<String>> loginSmsCode(String region, String phone, String code);

    Single<Resp<Login>> login(@Body RequestBody params);

    Single<Update> checkUpdate();

    Single<Resp<ResultMapLocationInfoBean>> getLocationInfo(String destination, String source);

}
