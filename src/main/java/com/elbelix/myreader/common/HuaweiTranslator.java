/*
 * Translates asynchronously on the device. translate builds a local translator for sourceLang and
 * targetLang, asks it to get its model ready, and runs the translation only once that succeeds.
 * Progress, the result and any failure leave through BaseTranslator's sendProgress, sendResult and
 * sendFailure. Every call creates its own translator, which is stopped after either a result or a
 * failure.
 */
package com.elbelix.myreader.common;

import android.app.Activity;
import android.os.Handler;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadListener;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadStrategy;
import com.huawei.hms.mlsdk.translate.MLTranslatorFactory;
import com.huawei.hms.mlsdk.translate.local.MLLocalTranslateSetting;
import com.huawei.hms.mlsdk.translate.local.MLLocalTranslator;

/**
 * The Huawei translator (translator type 2): Huawei ML Kit's on-device translator. The first use
 * of a language pair downloads its model, reported as progress ("NN%"); the result or the failure
 * then goes to the handler, so translate itself returns null.
 */
public class HuaweiTranslator extends BaseTranslator {

	public HuaweiTranslator(String fromLang, String toLang, Handler handler) {
		super(fromLang, toLang, handler);
	}

	public HuaweiTranslator(Activity activity, String fromLang, String toLang, Handler handler) {
		// The activity is not used; only the languages and the handler reach the base class.
		this(fromLang, toLang, handler);
	}

	@Override
	public String translate(final String text) {
		MLLocalTranslateSetting setting = new MLLocalTranslateSetting.Factory()
				.setSourceLangCode(sourceLang).setTargetLangCode(targetLang).create();
		final MLLocalTranslator translator = MLTranslatorFactory.getInstance().getLocalTranslator(setting);
		// One listener serves both the model step and the translation step, so a failure in either
		// one stops the translator and reports its message.
		final OnFailureListener failed = new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				translator.stop();
				sendFailure(e.getLocalizedMessage());
			}
		};
		MLModelDownloadStrategy strategy = new MLModelDownloadStrategy.Factory().create();
		translator.preparedModel(strategy, new MLModelDownloadListener() {
			@Override
			public void onProcess(long alreadyDownLength, long totalLength) {
				// A zero total is skipped, which also avoids dividing by zero. Example: 3 of 8 MB
				// gives 3*100/8 = 37 by integer division, sent as "37%". Multiplying first keeps
				// the precision, and long arithmetic keeps large sizes from overflowing.
				if (totalLength > 0) {
					sendProgress(alreadyDownLength * 100 / totalLength + "%");
				}
			}
		}).addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				// The translation starts only once the model is ready. A second translate call
				// during a download makes a translator of its own.
				translator.asyncTranslate(text).addOnSuccessListener(new OnSuccessListener<String>() {
					@Override
					public void onSuccess(String result) {
						translator.stop();
						sendResult(result);
					}
				}).addOnFailureListener(failed);
			}
		}).addOnFailureListener(failed);
		return null;
	}
}
