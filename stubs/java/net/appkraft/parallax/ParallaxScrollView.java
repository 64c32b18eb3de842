// Stand-in for the ParallaxScrollView library (served by no registry reachable here): a ScrollView
// whose header image follows the scroll at half speed, stretches up to its max height when pulled down
// at the top, and springs back to its normal height on release.
package net.appkraft.parallax;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;

public class ParallaxScrollView extends ScrollView {

    private ImageView _imageView;
    private int _imageViewHeight;
    private int _imageViewMaxHeight;

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageViewToParallax(ImageView imageView) {
        _imageView = imageView;
    }

    public void setImageViewHeight(int height) {
        _imageViewHeight = height;
    }

    public void setImageViewMaxHeight(int height) {
        _imageViewMaxHeight = height;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (_imageView != null) {
            _imageView.setTranslationY(t / 2f);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (_imageView != null && isTouchEvent && deltaY < 0 && scrollY == 0
                && _imageView.getLayoutParams().height < _imageViewMaxHeight) {
            setImageHeight(Math.min(_imageViewMaxHeight, _imageView.getLayoutParams().height - deltaY / 2));
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (_imageView != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && _imageView.getLayoutParams().height > _imageViewHeight) {
            ValueAnimator animator = ValueAnimator.ofInt(_imageView.getLayoutParams().height, _imageViewHeight);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setImageHeight((Integer) animation.getAnimatedValue());
                }
            });
            animator.setDuration(300).start();
        }
        return super.onTouchEvent(ev);
    }

    private void setImageHeight(int height) {
        _imageView.getLayoutParams().height = height;
        _imageView.requestLayout();
    }
}
