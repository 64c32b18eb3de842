/*
 * Draws a corner ribbon: a trapezoid band filled with a background color, optionally outlined,
 * with its text centred. Constructors read styled attributes or take explicit values. Then init
 * turns width, height, colors and text into paints, text coordinates and a path, all in unrotated
 * coordinates. onDraw rotates the canvas 45 degrees counterclockwise so the band crosses the
 * view's top-left corner, and each setter rebuilds only what its field feeds.
 */
package pl.brilevio.brilevio.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import pl.brilevio.brilevio.R;

public class RibbonView extends View {

    private static final int DEFAULT_BACKGROUND = 0xFF444444;
    private static final int DEFAULT_BORDER = Color.WHITE;
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    /**
     * getDimensionPixelSize returns these defaults unconverted, so the size, border and
     * width/height defaults are raw pixels, not dp or sp.
     */
    private static final int DEFAULT_TEXT_SIZE = 12;
    private static final int DEFAULT_BORDER_SIZE = 1;
    private static final int DEFAULT_WIDTH = 125;
    private static final int DEFAULT_HEIGHT = 25;

    /**
     * Distance from the view's top to the band's top edge before rotation; the band's bottom edge
     * lies at height + offsetY.
     */
    private int offsetY;

    private String text;
    private int background;
    private int border;
    private int textColor;
    private int textSize;
    private int borderSize;
    private int width;
    private int height;
    private int textX;
    private int textY;

    private Paint backgroundPaint;
    private Paint strokePaint;
    private Paint textPaint;
    private Path path;

    /**
     * With no attributes given, every value takes its default.
     */
    public RibbonView(Context context) {
        this(context, null);
    }

    public RibbonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttributes(context, attrs);
        init();
    }

    public RibbonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttributes(context, attrs);
        init();
    }

    /**
     * Size, text color and text size take their defaults, since no attributes are given.
     */
    public RibbonView(Context context, String text, int background, int border) {
        super(context);
        getAttributes(context, null);
        this.text = text;
        this.background = background;
        this.border = border;
        init();
    }

    private void getAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.RibbonView,
                0, 0);

        try {
            text = (String) a.getText(R.styleable.RibbonView_text);
            textColor = a.getColor(R.styleable.RibbonView_textColor, DEFAULT_BORDER);
            textSize = a.getDimensionPixelSize(R.styleable.RibbonView_textSize, DEFAULT_TEXT_SIZE);
            background = a.getColor(R.styleable.RibbonView_background, DEFAULT_BACKGROUND);
            border = a.getColor(R.styleable.RibbonView_border, DEFAULT_BORDER);
            borderSize = a.getDimensionPixelSize(R.styleable.RibbonView_borderSize, DEFAULT_BORDER_SIZE);
            width = a.getDimensionPixelSize(R.styleable.RibbonView_ribbonWidth, DEFAULT_WIDTH);
            height = a.getDimensionPixelSize(R.styleable.RibbonView_ribbonHeight, DEFAULT_HEIGHT);
        } finally {
            a.recycle();
        }

    }

    /**
     * offsetY uses width/√2, the side of a square whose diagonal is the band's bottom edge. With
     * defaults 125 and 25, 125*125/2 = 7812 in integer math, and its sqrt ≈ 88.4 truncates to 88,
     * so offsetY = 63. initTextPaint must run before calculateTextCoordinates, which measures with
     * textPaint.
     */
    private void init() {

        // Calculate the vertical offset from the top of the view to the top of the ribbon.
        offsetY = (int) Math.sqrt(width * width / 2) - height;

        // Init background paint
        initBackgroundPaint(background);

        // Stroke paint; a transparent border draws none
        if (border != Color.TRANSPARENT) {
            initBorderPaint(border);
        }

        // Text paint
        initTextPaint(textColor, textSize);

        // Text coordinates
        calculateTextCoordinates();


        // Building path from points
        path = new Path();
        // Full-width bottom edge, and a top edge inset by height at each end, so both ends slant
        // at 45 degrees. After the -45 rotation the left end stands on the view's left edge and
        // the right end lies along its top edge.
        path.moveTo(0, height + offsetY);
        path.lineTo(height, offsetY);
        path.lineTo(width - height, offsetY);
        path.lineTo(width, height + offsetY);
        path.lineTo(0, height + offsetY);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's specs: the view is always a square of side offsetY + height, 88 px
        // with the defaults, the extent of the rotated band.
        setMeasuredDimension(offsetY + height, offsetY + height);
    }

    /**
     * The pivot (0, height + offsetY) is the band's and the view's bottom-left corner, so it stays
     * put while the band's far end swings up to the top edge.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // Rotate
        canvas.rotate(-45, 0, height + offsetY);

        if (path != null) {
            canvas.drawPath(path, backgroundPaint);
            // Stroke is drawn after the fill so the border sits on top; strokePaint is null when
            // init saw a transparent border and no setter built one.
            if (strokePaint != null)
                canvas.drawPath(path, strokePaint);
            if (text != null && !text.isEmpty()) {
                canvas.drawText(text, textX, textY, textPaint);
            }
        }
    }

    private void calculateTextCoordinates() {
        if (text != null && !text.isEmpty()) {
            Rect textBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Centres horizontally using the bounds' right edge as text width; e.g. width 125 and
            // right 40 give 62 - 20 = 42.
            textX = (width / 2) - (textBounds.right / 2);
            // Baseline at offsetY + height/2 + ascent/2 with ascent = -top, so glyphs straddle the
            // band's middle; e.g. top -9, height 25, offsetY 63 gives 9 + 12 - 4 + 63 = 80.
            textY = -textBounds.top + height / 2 - (-textBounds.top / 2) + offsetY;
        }
    }

    private void initBackgroundPaint(int color) {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(color);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    private void initBorderPaint(int color) {
        strokePaint = new Paint();
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(borderSize);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    private void initTextPaint(int color, int size) {
        textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(size);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
    }

    public int getRibbonBackground() {
        return background;
    }

    /**
     * Setters below change fields and paints; the size setters rebuild the path and offsetY too.
     */
    public void setRibbonBackground(int background) {
        this.background = background;
        initBackgroundPaint(background);
        invalidate();
        requestLayout();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        calculateTextCoordinates();
        invalidate();
        requestLayout();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        // Color does not change text bounds, so coordinates are not recomputed here.
        initTextPaint(textColor, textSize);
        invalidate();
        requestLayout();
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        initTextPaint(textColor, textSize);
        calculateTextCoordinates();
        invalidate();
        requestLayout();
    }

    public int getBorder() {
        return border;
    }

    public void setBorder(int border) {
        this.border = border;
        // Unlike init, this builds the stroke paint even for a transparent border, and it reads
        // borderSize as it stands now.
        initBorderPaint(border);
        invalidate();
        requestLayout();
    }

    public int getBorderSize() {
        return borderSize;
    }

    public void setBorderSize(int borderSize) {
        this.borderSize = borderSize;
        initBorderPaint(border);
        invalidate();
        requestLayout();
    }

    public int getRibbonWidth() {
        return width;
    }

    public void setRibbonWidth(int width) {
        this.width = width;
        // init rebuilds offsetY, paints, text coordinates and path from current fields, changing
        // the measured size too, hence the relayout.
        init();
        invalidate();
        requestLayout();
    }

    public int getRibbonHeight() {
        return height;
    }

    public void setRibbonHeight(int height) {
        this.height = height;
        init();
        invalidate();
        requestLayout();
    }
}
