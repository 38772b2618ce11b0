package com.talvilin.library.classes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvilin.library.R;

/**
 * One-field text entry dialog. OK hands the entered text to the ReadyListener and closes the
 * dialog; Cancel only closes it.
 *
 * The input kind picks the keyboard: INPUT_PHONE (1) a phone/number pad, INPUT_LINE (2) one line
 * of text (e-mail addresses, names), INPUT_MULTI_LINE (3) several lines (receipt header/footer).
 */
public class MyCustomDialog extends Dialog {

	public static final int INPUT_PHONE = 1;
	public static final int INPUT_LINE = 2;
	public static final int INPUT_MULTI_LINE = 3;

	/** Receives the entered text when OK is pressed. */
	public interface ReadyListener {
		void ready(String text);
	}

	/** Receives a tip value and its kind (percent or amount). */
	public interface TipReadyListener {
		void ready(String value, int type);
	}

	private final String mTitle;
	private final String mInitialText;
	private final int mInputKind;
	private final ReadyListener mReadyListener;

	private EditText mInput;

	/**
	 * @param title dialog title
	 * @param initialText text the field starts with (null for none)
	 * @param inputKind INPUT_PHONE, INPUT_LINE or INPUT_MULTI_LINE
	 * @param readyListener told the text when OK is pressed
	 */
	public MyCustomDialog(Context context, String title, String initialText, int inputKind,
			ReadyListener readyListener) {
		super(context);
		mTitle = title;
		mInitialText = (initialText == null) ? "" : initialText;
		mInputKind = inputKind;
		mReadyListener = readyListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_custom_dialog);
		setTitle(mTitle);

		mInput = (EditText) findViewById(R.id.custom_dialog_input);
		switch (mInputKind) {
		case INPUT_PHONE:
			mInput.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case INPUT_MULTI_LINE:
			mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
					| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			mInput.setSingleLine(false);
			mInput.setMinLines(3);
			break;
		default:
			mInput.setInputType(InputType.TYPE_CLASS_TEXT);
			mInput.setSingleLine(true);
			mInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
			mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						done();
						return true;
					}
					return false;
				}
			});
			break;
		}
		mInput.setText(mInitialText);
		mInput.setSelection(mInput.getText().length());

		Button ok = (Button) findViewById(R.id.custom_dialog_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
		Button cancel = (Button) findViewById(R.id.custom_dialog_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void done() {
		if (mReadyListener != null) {
			mReadyListener.ready(mInput.getText().toString());
		}
		dismiss();
	}
}
