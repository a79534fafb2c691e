/*
 * Renders a square text avatar: padding and text size are scaled to the requested pixel size, the
 * background is colored and the text set, then the view goes to Ui.renderView at size by size.
 * Build instances with create, since setup needs textView, which onFinishInflate binds, and
 * applies the Droid.ttf asset font.
 */
package com.ralvolio.UCMobile.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.pict.UmPictureLoader;

public class UserpicBuilder extends RelativeLayout implements UmPictureLoader.IUserpicRenderer {

  public static UserpicBuilder create(Context context) {
    return create(LayoutInflater.from(context));
  }

  public static UserpicBuilder create(LayoutInflater inflater) {
    UserpicBuilder result = (UserpicBuilder) inflater.inflate(R.layout.userpic_builder, null, false);
    result.setup();
    return result;
  }

  public UserpicBuilder(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public UserpicBuilder(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public UserpicBuilder(Context context) {
    super(context);
  }

  protected void setup() {
    Typeface type = Typeface.createFromAsset(getContext().getAssets(), "Droid.ttf");
    textView.setTypeface(type);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
  }

  @SuppressLint("NewApi")
  @Override
  public Bitmap render(int size, int bkg, String text) {

    // Outer padding is 3/48 and inner padding 2/48 of the size, at least 1 px each; for size 48
    // that gives 3 and 2.
    int pad = size * 3 / 48;
    if (pad < 1) pad = 1;
    int pad2 = size * 2 / 48;
    if (pad2 < 1) pad2 = 1;
    setPadding(pad, pad, pad, pad);
    middle.setPadding(pad2, pad2, pad2, pad2);

    Context context = getContext();
    Resources res = context != null ? context.getResources() : Resources.getSystem();

    // The text fills what padding leaves: for 48 that is 48 - (3*2 + 2)*2 = 32. A PX
    // applyDimension returns its input, so the ratio is 1 and final_size stays 32.
    float suggestedSize = size - (pad * 2 + pad2) * 2;
    float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, suggestedSize, res.getDisplayMetrics());
    float final_size = suggestedSize / (dp / suggestedSize);

    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, final_size);

    setBackgroundColor(bkg);
    textView.setBackgroundColor(bkg);

    textView.setText(text);

    return Ui.renderView(this, size, size);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Bind views after inflation
    setLayoutParams(new ViewGroup.LayoutParams(48, 48));

    middle = (RelativeLayout) findViewById(R.id.middle);
    textView = (TextView) findViewById(androidx.media.R.id.text);
  }

  protected RelativeLayout middle;
  protected TextView textView;

}
