/*
 * Checks that SpringAnim steps by real elapsed time: a first animate(1.0) returns 0.0, a second of
 * repeated calls settles it on 1.0, and a 300 ms gap between calls moves it only as far as one 50
 * ms step would.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpringAnimTest {

    @Test
    void settlesOnTargetOverRealTime() throws InterruptedException {
        SpringAnim s = new SpringAnim(1.0, 21.5, 300);
        assertEquals(0.0, s.animate(1.0));          // the first call has no elapsed time
        long end = System.nanoTime() + 1_000_000_000L;
        // About 200 calls with 5 ms sleeps; the no-argument animate() keeps heading for the target
        // set by animate(1.0).
        while (System.nanoTime() < end) {
            s.animate();
            Thread.sleep(5);
        }
        assertEquals(1.0, s.getValue(), 1e-3);
    }

    @Test
    void stepsByElapsedTimeCappedAt50Ms() throws InterruptedException {
        SpringAnim s = new SpringAnim(1.0, 6.0, 30.0);
        s.animate(100);
        assertTrue(s.animate(100) < 0.1, "two quick calls barely move");
        Thread.sleep(300);
        // 300 ms uncapped would carry it past 50; one 50 ms step moves about 3.
        double v = s.animate(100);
        assertTrue(v > 1 && v < 5, "moved " + v);
    }
}
