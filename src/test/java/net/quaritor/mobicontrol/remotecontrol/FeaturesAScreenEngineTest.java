/*
 * Drives NativeScreenEngine through start, scale, acknowledgement, pause and stop, and records
 * only the length of each frame passed to the OnScreenData callback. The start frame must have the
 * full display size. One acknowledgement after setScale(2) must yield a half-size frame, and the
 * acknowledgement after pause must yield none.
 */
package net.quaritor.mobicontrol.remotecontrol;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The screen engine hands the frames of its (stand-in) native library to its callback.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturesAScreenEngineTest {

    @Test
    public void startDeliversAFrameAndEachAckTheNextScaledOne() {
        final List<Integer> frames = new ArrayList<Integer>();
        final NativeScreenEngine engine = new NativeScreenEngine(new OnScreenData() {
            @Override
            public void onData(final byte[] data, final int length, final int base) {
                frames.add(length);
            }
        });

        engine.start();
        final int width = NativeScreenEngine.Display.getWidth();
        final int height = NativeScreenEngine.Display.getHeight();
        final int bytes = NativeScreenEngine.Display.getBpp() / 8;
        assertEquals(1, frames.size());
        // A full frame is width × height × bytes per pixel; for example, 480 × 800 at 32 bpp gives
        // 480 * 800 * 4 = 1536000.
        assertEquals(width * height * bytes, (int) frames.get(0));

        engine.setScale(2);
        engine.ackReceived();
        // Once paused, the next acknowledgement must produce no frame, so only two frames are
        // recorded in total.
        engine.pause();
        engine.ackReceived();
        engine.stop();

        assertEquals(2, frames.size());
        // Scale 2 halves each side with integer division, so for example 480 × 800 becomes 240 *
        // 400 * 4 = 384000 bytes.
        assertEquals((width / 2) * (height / 2) * bytes, (int) frames.get(1));
    }
}
