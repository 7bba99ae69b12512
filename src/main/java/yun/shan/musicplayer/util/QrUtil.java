/*
 * Encodes text as a QR code with the ZXing QRCodeWriter and copies its BitMatrix into a boolean
 * grid indexed [y][x].
 */
package yun.shan.musicplayer.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** 二维码编码。 */
public final class QrUtil {
    private QrUtil() {}

    /** 每个模块一格，含标准的 4 格白边（静区）；true 为黑。 */
    public static boolean[][] matrixOf(String content) {
        try {
            // A requested size of 0×0 leaves the size to the encoder, one cell per module. A
            // WriterException is rethrown as an unchecked IllegalArgumentException.
            BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0);
            boolean[][] out = new boolean[m.getHeight()][m.getWidth()];
            for (int y = 0; y < out.length; y++)
                for (int x = 0; x < out[y].length; x++) out[y][x] = m.get(x, y);
            return out;
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
