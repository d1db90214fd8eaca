/*
 * Draws a VolumeMeter onto a Canvas that records every bitmap draw: its width, its position and a
 * copy of its matrix. The test checks the order of draws and the rotation. An unrotated mask is
 * drawn first at the origin, then two dials are drawn, each turned by the angle set beforehand.
 */
package au.com.evrevio.tanpurastudio;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolumeMeterTest {

    @Test
    public void drawsMaskThenBothDialsRotatedByTheAngle() {
        VolumeMeter meter = new VolumeMeter(RuntimeEnvironment.getApplication(), null);
        final List<String> drawn = new ArrayList<>();
        final List<Matrix> rotations = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap.getWidth() + " at " + left + "," + top);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                drawn.add(bitmap.getWidth() + " rotated");
                // A copy is kept so the recorded matrix is the one in effect at draw time.
                rotations.add(new Matrix(matrix));
            }
        };

        meter.setAngle(90.0f);
        meter.onDraw(canvas);

        assertEquals(List.of("96 at 0.0,0.0", "96 rotated", "96 rotated"), drawn);
        for (Matrix rotation : rotations) {
            // The top centre of the dial turns a quarter about the centre to the right edge.
            float[] point = {48, 0};
            rotation.mapPoints(point);
            // For a 96-pixel dial the centre is (48, 48); a 90-degree turn moves the top centre
            // (48, 0) to (96, 48).
            assertEquals(96, point[0], 0.001);
            assertEquals(48, point[1], 0.001);
        }
    }
}
