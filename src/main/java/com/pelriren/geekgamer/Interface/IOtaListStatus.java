package com.pelriren.geekgamer.Interface;

import com.pelriren.geekgamer.bean.OTAListBean;

/**
 * The end of a firmware version list download.
 */
public interface IOtaListStatus {
    void downloadSuccess(OTAListBean bean);

    void downloadFailed(Throwable throwable);
}
