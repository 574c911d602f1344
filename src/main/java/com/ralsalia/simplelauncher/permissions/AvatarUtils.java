/*
 * Draws a placeholder avatar as a square bitmap of the contact icon size, filled with a circle or
 * a square. The fill colour is chosen from seven colours by the text's hash. The first character
 * of the trimmed text is drawn in white on top.
 */
package com.ralsalia.simplelauncher.permissions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.ralsalia.simplelauncher.R;

/**
 * Avatars for contacts without a photo: the first letter of a text on a background colour that
 * the text picks, so one contact always gets the same colour.
 */
public class AvatarUtils {
    private static final int[] COLORS = {
            0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFFBA68C8, 0xFF4DB6AC, 0xFF90A4AE
    };

    public static Bitmap createLetterAvatar(Context context, String text, boolean round) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.contacts_app_icon_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Null or whitespace-only text becomes an empty key, and then only the background is
        // drawn.
        String key = text == null ? "" : text.trim();
        // Masking the sign bit keeps the index in 0..6: a hash of -1 becomes 2147483647, and
        // 2147483647 % 7 is 1.
        paint.setColor(COLORS[(key.hashCode() & 0x7fffffff) % COLORS.length]);
        if (round) {
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        } else {
            canvas.drawRect(0, 0, size, size, paint);
        }
        if (!TextUtils.isEmpty(key)) {
            // offsetByCodePoints takes a whole code point, so a letter stored as a surrogate pair
            // is not split.
            String letter = key.substring(0, key.offsetByCodePoints(0, 1)).toUpperCase();
            paint.setColor(Color.WHITE);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(letter, 0, letter.length(), bounds);
            // Align.CENTER centres the letter horizontally; moving the baseline down by half the
            // glyph height centres it vertically.
            canvas.drawText(letter, size / 2f, size / 2f + bounds.height() / 2f, paint);
        }
        return bitmap;
    }
}
