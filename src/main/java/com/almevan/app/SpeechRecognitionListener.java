/*
 * Turns Android speech-recognition callbacks into a single StringCallback outcome. onResults
 * passes the first recognized string, trimmed, to onSuccess, while recognizer errors and blank
 * results go to onError with a message. Both paths release the recognizer through UiHelper before
 * reporting, and the other callbacks do nothing.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.speech.RecognitionListener;

import java.util.ArrayList;

public final class SpeechRecognitionListener implements RecognitionListener {
	public final Activity activity;
	public final StringCallback callback;
	public SpeechRecognitionListener(Activity activity, StringCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}
	@Override
	public final void onBeginningOfSpeech() {
	}
	@Override
	public final void onBufferReceived(byte[] buffer) {
	}
	@Override
	public final void onEndOfSpeech() {
	}
	@Override
	public final void onError(int error) {
		UiHelper.releaseRecognizer();
		UiHelper.logVoiceError(this.activity, "onError", null, error);
		String message;
		// Codes follow the SpeechRecognizer constants: 7 no match, 6 speech timeout, 2 network, 9
		// insufficient permissions. Any other code gets the generic message.
		if (error == 7) {
			message = "\u6ca1\u542c\u6e05\uff0c\u518d\u8bf4\u4e00\u6b21";
		} else if (error == 6) {
			message = "\u6ca1\u6709\u542c\u5230\u58f0\u97f3\uff0c\u518d\u8bd5\u4e00\u6b21";
		} else if (error == 2) {
			message = "\u8bed\u97f3\u8bc6\u522b\u9700\u8981\u7f51\u7edc\uff0c\u68c0\u67e5\u4e00\u4e0b\u7f51\u7edc\u518d\u8bd5";
		} else if (error == 9) {
			message = "\u6ca1\u6709\u9ea6\u514b\u98ce\u6743\u9650\uff0c\u5141\u8bb8\u540e\u518d\u8bd5";
		} else {
			message = "\u8bed\u97f3\u8bc6\u522b\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
		}
		this.callback.onError(message);
	}
	@Override
	public final void onEvent(int eventType, Bundle params) {
	}
	@Override
	public final void onPartialResults(Bundle partialResults) {
	}
	@Override
	public final void onReadyForSpeech(Bundle params) {
	}
	@Override
	public final void onResults(Bundle results) {
		ArrayList<String> list;
		if (results == null) {
			list = null;
		} else {
			list = results.getStringArrayList("results_recognition");
		}
		UiHelper.releaseRecognizer();
		// Only the top candidate is used. A null bundle or an empty list gives "", which then goes
		// to onError.
		String text = list != null && !list.isEmpty() ? list.get(0) : "";
		StringCallback callback = this.callback;
		if (text != null && text.trim().length() != 0) {
			callback.onSuccess(text.trim());
			return;
		}
		callback.onError("\u6ca1\u542c\u6e05\uff0c\u518d\u8bf4\u4e00\u6b21");
	}
	@Override
	public final void onRmsChanged(float rmsdB) {
	}
}
