/*
 * Checks that at default scale 1 ZoomImageView centres a bitmap smaller than the view. A 200x100
 * bitmap in a 1000x800 view is offset by (1000-200)/2 = 400 and (800-100)/2 = 350, and translateY
 * holds the same y offset.
 */
package app.garrevio.mirrorlite.storage;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZoomImageViewTest {

    @Test
    public void originalSizeCentresASmallerBitmapBothWays() {
        ZoomImageView view = new ZoomImageView(RuntimeEnvironment.getApplication());
        // Layout comes first, so the view already has its 1000x800 size when the bitmap is set.
        view.layout(0, 0, 1000, 800);
        view.setDefaultScale(1);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));

        float[] values = new float[9];
        view.imageMatrix.getValues(values);
        assertEquals(400f, values[Matrix.MTRANS_X], 0f);
        assertEquals(350f, values[Matrix.MTRANS_Y], 0f);
        assertEquals(350f, view.translateY, 0f);
    }
}
