/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio. The constructor
 * reads styled attributes once. They choose which dimensions follow the drawable and may name an
 * ancestor whose size, scaled by two ratios, caps the available space. onMeasure first takes the
 * content area left after padding and shrinks it to that ancestor cap. It then passes EXACTLY
 * specs derived from the drawable's proportions to super.onMeasure. Without a drawable, or when
 * the intrinsic sizes it needs are not positive, it measures with the incoming specs.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
   private final boolean matchWidth;
   private final boolean matchHeight;
   /**
    * Id of the ancestor whose size caps this view; it has an effect only when at least one of
    * widthRatio and heightRatio differs from 1.0.
    */
   private final int referenceViewId;
   /**
    * Fractions of the reference ancestor's width and height that this view may fill, 1.0 by
    * default; they scale only the ancestor cap, never the drawable.
    */
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      // aspectMatch is a bit set: bit 1 matches width and bit 2 matches height, so a value of 3
      // sets both.
      this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
      this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
      // View.NO_ID means no reference ancestor, and the ancestor search is skipped.
      this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
      this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
      this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
      a.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
      int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
      // The available content size is the spec size minus padding; the spec mode is not read, so
      // AT_MOST and EXACTLY sizes are treated alike.
      double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
      double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
      if(this.referenceViewId != View.NO_ID && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
         // Limit the available size to a fraction of the ancestor with the reference id
         for(View ancestor = (View)this.getParent(); ancestor != null; ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null) {
            if(ancestor.getId() == this.referenceViewId) {
               ViewGroup.LayoutParams ancestorParams = ancestor.getLayoutParams();
               if(ancestorParams != null) {
                  double cappedHeight;
                  double cappedWidth;
                  // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                  // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                  // instead. Example: width 400, widthRatio 0.5 and padding 20 give cappedWidth
                  // 180.
                  if(ancestorParams.width > 0) {
                     cappedWidth = ancestorParams.width * this.widthRatio;
                     cappedWidth -= horizontalPadding;
                  } else {
                     cappedWidth = ancestor.getMeasuredWidth() * this.widthRatio;
                     cappedWidth -= horizontalPadding;
                  }

                  if(ancestorParams.height > 0) {
                     cappedHeight = ancestorParams.height * this.heightRatio;
                     cappedHeight -= verticalPadding;
                  } else {
                     cappedHeight = ancestor.getMeasuredHeight() * this.heightRatio;
                     cappedHeight -= verticalPadding;
                  }

                  // The cap can only shrink the space, and a cap of zero or less, as from an
                  // ancestor not yet measured, is ignored.
                  if(cappedHeight > 0.0D && maxHeight > cappedHeight) {
                     maxHeight = cappedHeight;
                  }

                  if(cappedWidth > 0.0D && maxWidth > cappedWidth) {
                     maxWidth = cappedWidth;
                  }
               }
               break;
            }
         }
      }

      Drawable drawable = this.getDrawable();
      // Without a drawable there is no ratio to keep, so the incoming specs are used as given.
      if(drawable == null) {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else if(this.matchWidth && this.matchHeight) {
         double intrinsicWidth = drawable.getIntrinsicWidth();
         double intrinsicHeight = drawable.getIntrinsicHeight();
         if(intrinsicWidth > 0.0D && intrinsicHeight > 0.0D) {
            // The smaller scale keeps the whole drawable inside both limits: 300x300 available and
            // a 200x100 drawable give min(1.5, 3) = 1.5, so 300x150.
            double proportion = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
            // The +0.5 rounds to the nearest pixel.
            int scaledWidth = (int)(intrinsicWidth * proportion + 0.5D);
            int scaledHeight = (int)(proportion * intrinsicHeight + 0.5D);
            // The spec is EXACTLY, so the padding is added back to the content size.
            super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight + verticalPadding, MeasureSpec.EXACTLY));
         } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      } else {
         int intrinsicSize;
         if(this.matchWidth) {
            intrinsicSize = drawable.getIntrinsicWidth();
            if(intrinsicSize > 0) {
               double intrinsicHeight = drawable.getIntrinsicHeight();
               // Height follows the available width while the width spec passes through unchanged:
               // maxWidth 300 and a 200x100 drawable give 300*100/200 = 150.
               double exactHeight = maxWidth * intrinsicHeight / intrinsicSize;
               int scaledHeight = (int)(exactHeight + 0.5D);
               super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight + verticalPadding, MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if(this.matchHeight) {
            intrinsicSize = drawable.getIntrinsicHeight();
            if(intrinsicSize > 0) {
               double intrinsicWidth = drawable.getIntrinsicWidth();
               // Mirror of the width case: width is derived from maxHeight, so maxHeight 120 and a
               // 200x100 drawable give 240, and the height spec passes through unchanged.
               double exactWidth = maxHeight * intrinsicWidth / intrinsicSize;
               int scaledWidth = (int)(exactWidth + 0.5D);
               super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else {
            // With neither bit of aspectMatch set, the view measures as a plain ImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }

   }
}
