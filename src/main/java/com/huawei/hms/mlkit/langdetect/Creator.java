/*
 * Binder stub for the remote language-detection creator interface; every request for a delegate
 * returns the shared LangDetectDelegate from getInstance instead of building a new one.
 */
package com.huawei.hms.mlkit.langdetect;

import android.os.RemoteException;

import com.huawei.hms.langdetect.model.impl.LangDetectDelegate;
import com.huawei.hms.ml.common.utils.KeepOriginal;
import com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectCreator;
import com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectDelegate;

@KeepOriginal
public class Creator extends IRemoteLangDetectCreator.Stub {
    @Override
    public IRemoteLangDetectDelegate newRemoteLangDetectDelegate() throws RemoteException {
        return LangDetectDelegate.getInstance();
    }
}
