/*
 * Lays out children like a RelativeLayout and covers the window-inset strips along its edges with
 * a scrim drawable. The drawable is taken from the ScrimInsetsFrameLayout styleable when the view
 * is built. fitSystemWindows saves the insets and turns drawing on, and draw then paints the four
 * strips after the children.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrim;
    private Rect lastInsets;
    private Rect scrimRect = new Rect();
    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }


    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs,
                                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                                           defStyleAttr, 0);

        if (a != null) {
            scrim = a.getDrawable(0);
            a.recycle();

            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing the children first puts the scrim over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (lastInsets != null && scrim != null) {
            final int sc = canvas.save();

            // Translating by the scroll offset keeps the strips at the visible edges when content
            // is scrolled; the later restoreToCount undoes it.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimRect.set(0, 0, width, lastInsets.top);
            scrim.setBounds(scrimRect);
            scrim.draw(canvas);

            // Bottom
            scrimRect.set(0, height - lastInsets.bottom, width, height);
            scrim.setBounds(scrimRect);
            scrim.draw(canvas);

            // Left
            scrimRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            // Side strips are bounded by the top and bottom strips, so no corner is painted twice.
            // For a 1080x1920 view with insets top 63, bottom 126 and left 48, the left strip is
            // (0, 63, 48, 1794).
            scrim.setBounds(scrimRect);
            scrim.draw(canvas);

            // Right
            scrimRect.set(width - lastInsets.right, lastInsets.top,
                width, height - lastInsets.bottom);
            scrim.setBounds(scrimRect);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Storing a copy keeps the strips fixed if the caller later changes its Rect.
        lastInsets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Binds the drawable to this view so it can request redraws; detaching unbinds it.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }
}
