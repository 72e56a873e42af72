package com.pelriren.geekgamer.Interface;

import com.pelriren.geekgamer.bean.OTAListBean;

/**
 * A firmware version chosen for update.
 */
public interface IOtaUdate {
    void update(OTAListBean.OtaBean bean);
}
