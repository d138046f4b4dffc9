/*
 * Previews a photo before it is accepted as an image question. The launching intent carries
 * another Intent under "selectedPhoto", whose data Uri points to the picture. The picture is
 * decoded scaled down to about 80% of the screen, the same way ImageQuestActivity does it. Confirm
 * returns that same Intent with RESULT_OK, while back finishes without setting a result.
 */
package cn.quavora.android.ese.question;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.quavora.android.R;
import cn.quavora.android.extended.activity.EseBaseActivity;
import cn.quavora.android.utils.CommonUtil;

public class ImageQuestPreviewActivity extends EseBaseActivity implements
		View.OnClickListener {

	private ImageView ivQuestContent;
	private Button btnConfirm;
	private Button btnBack;
	private Intent selectedPhoto;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_image_quest_preview_layout);
		ivQuestContent = (ImageView) findViewById(R.id.iv_image_quest_content);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnBack = (Button) findViewById(R.id.btn_back);

		selectedPhoto = getIntent().getParcelableExtra("selectedPhoto");
		Uri uri = selectedPhoto.getData();

		try {
			Display display = getWindowManager().getDefaultDisplay();
			int displayWidth = (int) Math.ceil((display.getWidth() * 0.8));
			int displayHeight = (int) Math.ceil((display.getHeight() * 0.8));
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// The size-only pass consumes its stream, so the content is opened a second time for
			// the real decode.
			BitmapFactory.decodeStream(getContentResolver().openInputStream(uri),
					null, opt);
			int wr = (int) Math.ceil((double) opt.outWidth / displayWidth);
			int hr = (int) Math.ceil((double) opt.outHeight / displayHeight);
			// Subsamples only when both width and height exceed the target box, using the larger
			// ratio.
			if (wr > 1 && hr > 1) {
				if (hr > wr) {
					opt.inSampleSize = hr;
				} else {
					opt.inSampleSize = wr;
				}
			}
			opt.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeStream(
					getContentResolver().openInputStream(uri), null, opt);
			ivQuestContent.setImageBitmap(bmp);
		} catch (Exception e) {
			CommonUtil.displayToastShort(ImageQuestPreviewActivity.this,
					getString(R.string.image_quest_view_error));
			e.printStackTrace();
		}
		
		btnConfirm.setOnClickListener(this);
		btnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnConfirm) {
			// The caller receives the same photo intent it passed in.
			setResult(RESULT_OK, selectedPhoto);
			finish();
		} else if (v == btnBack) {
			finish();
		}
	}

}
