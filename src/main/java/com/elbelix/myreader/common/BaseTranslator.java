/*
 * Base for translators that report back through an Android Handler. Subclasses implement translate
 * and post progress, result or failure messages, each a new Message carrying a Bundle. Every send
 * is skipped when the handler is null. Language codes are kept in static fields, so all instances
 * share the codes set by the most recent constructor.
 */
package com.elbelix.myreader.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class BaseTranslator {
	protected Handler handler;
	protected static String sourceLang = "en";
	protected static String targetLang = "zh";
	/**
	 * Both codes are lowercased and the source is cut at its first hyphen, so "EN-us" becomes
	 * "en"; the target keeps any suffix, and a null code throws.
	 */
	public BaseTranslator(String fromLang, String toLang, Handler handler) {
		fromLang = fromLang.toLowerCase();
		String targetFromLang = fromLang;
		if (fromLang.contains("-")) {
			targetFromLang = fromLang.substring(0, fromLang.indexOf('-'));
		}
		String targetToLang = toLang.toLowerCase();
		BaseTranslator.sourceLang = targetFromLang;
		BaseTranslator.targetLang = targetToLang;
		this.handler = handler;
	}
	
	public abstract String translate(String text);
	
    /**
     * what=-1 marks progress; the text travels under the "Progress" key, while a result uses
     * what=0 and the "Result" key.
     */
    protected void sendProgress(String progress) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = -1;
			Bundle data = new Bundle();
			data.putString("Progress", progress);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
	
	protected void sendResult(String result) {
		if (handler != null) {
    			Message msg = new Message();
    			msg.what = 0;
    			Bundle data = new Bundle();
    			data.putString("Result", result);
    			msg.setData(data);
    			handler.sendMessage(msg);
    		}
		
	}

	/** what=1 carries the failure text under "Result"; receivers treat any code but 0 and -1 as failure. */
	protected void sendFailure(String reason) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = 1;
			Bundle data = new Bundle();
			data.putString("Result", reason);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
