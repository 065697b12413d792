/*
 * Empty ARouter provider that declares no members beyond those of IProvider.
 */
package com.edu.common.model.api.service;

import com.alibaba.android.arouter.facade.template.IProvider;

public interface IOldCommonService extends IProvider {
}
