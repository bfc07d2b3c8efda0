/*
 * Dialog-style screen filled from the launching intent. A missing extra leaves its TextView empty,
 * because getStringExtra returns null and setText(null) shows nothing.
 */
package org.calrorio.livegee;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Shows the "title" and "content" extras until OK is pressed.
 */
public class DialogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);

		((TextView) findViewById(R.id.titleText)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.contentText)).setText(getIntent().getStringExtra("content"));

		ImageButton okImageBtn = (ImageButton) findViewById(R.id.okImageBtn);
		okImageBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing is the only action, and no result goes back.
				finish();
			}
		});
	}
}
