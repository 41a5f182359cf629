package net.quaritor.mobicontrol.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A ribbon across the top-left corner of a catalog icon carrying a short text (the "new" mark).
 */
public class SashText {
    private static final int RIBBON_COLOR = 0xFFD32F2F;

    private String text;
    private float iconSize;
    private Typeface typeface;
    private float textSize;
    private int textColor;
    private float offset;

    /**
     * @param iconSize size in pixels of the square icon the ribbon is drawn on
     * @param offset   distance in pixels of the ribbon's centre line from the corner
     */
    public void addText(final String text, final float iconSize, final Typeface typeface, final float textSize,
                        final int textColor, final float offset) {
        this.text = text;
        this.iconSize = iconSize;
        this.typeface = typeface;
        this.textSize = textSize;
        this.textColor = textColor;
        this.offset = offset;
    }

    /**
     * Returns a copy of the icon, scaled to the icon size, with the ribbon drawn on it.
     */
    public Bitmap apply(final Bitmap icon) {
        final int size = Math.max(1, (int) iconSize);
        final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        if (icon != null) {
            canvas.drawBitmap(Bitmap.createScaledBitmap(icon, size, size, true), 0, 0, null);
        }

        canvas.save();
        canvas.rotate(-45, offset, offset);
        final Paint ribbon = new Paint(Paint.ANTI_ALIAS_FLAG);
        ribbon.setColor(RIBBON_COLOR);
        canvas.drawRect(offset - size, offset - textSize * 0.8f, offset + size, offset + textSize * 0.8f, ribbon);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text == null ? "" : text, offset, offset + textSize / 3, paint);
        canvas.restore();
        return result;
    }
}
