/*
 * Remote factory whose single method hands out the process-wide TtsImpl singleton, so every
 * delegate request shares one controller and synthesizer.
 */
package com.huawei.hms.mlkit.tts.eagle;

import android.os.RemoteException;

import com.huawei.hms.ml.common.utils.KeepOriginal;
import com.huawei.hms.mlkit.tts.common.IRemoteTtsCreator;
import com.huawei.hms.mlkit.tts.common.IRemoteTtsDelegate;

public class TtsCreator extends IRemoteTtsCreator.Stub {
    @Override
    @KeepOriginal
    public IRemoteTtsDelegate newRemoteTtsDelegate() throws RemoteException {
        return TtsImpl.getInstance();
    }
}
