// Stand-in for the maker's closed canvas library (com.niimbot.canvas.image): draws a label JSON (as the
// jcimagesdk board writes it) at the given dots per mm, turned by the orientation, and returns the page.
package com.niimbot.canvas.image;

import com.jingchen.jcimagesdk.ImageParam;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import org.json.JSONException;
import org.json.JSONObject;

public class NBCanvasImageApi {

    /**
     * Margins are left to the caller, which whitens them; offsets (mm, vertical then horizontal)
     * move the drawing.
     */
    public static NBCanvasImage nPrintDrawMargin(int orientation, String json, float xDotsPerMm, float yDotsPerMm,
                                                 boolean mirror, float[] margins, float[] offsets, int[] color) {
        NBCanvasImage image = new NBCanvasImage();
        ImageParam drawn;
        try {
            JSONObject label = new JSONObject(json);
            drawn = JcImageSdkApi.generatePrintPreviewImage(json, (float) label.optDouble("width"),
                    (float) label.optDouble("height"), Math.round(xDotsPerMm * 25.4f));
        } catch (JSONException e) {
            // no data: the caller reports the page as not drawn
            return image;
        }
        if (drawn.errorCode != 0 || drawn.width <= 0 || drawn.height <= 0) {
            return image;
        }
        int dx = offsets != null && offsets.length > 1 ? Math.round(offsets[1] * xDotsPerMm) : 0;
        int dy = offsets != null && offsets.length > 0 ? Math.round(offsets[0] * yDotsPerMm) : 0;
        boolean turned = orientation == 90 || orientation == 270;
        image.width = turned ? drawn.height : drawn.width;
        image.height = turned ? drawn.width : drawn.height;
        image.data = new byte[image.width * image.height * 4];
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                // the source pixel that lands on (x, y) after the turn and the offset
                int sx, sy;
                if (orientation == 90) {
                    sx = y; sy = drawn.height - 1 - x;
                } else if (orientation == 180) {
                    sx = drawn.width - 1 - x; sy = drawn.height - 1 - y;
                } else if (orientation == 270) {
                    sx = drawn.width - 1 - y; sy = x;
                } else {
                    sx = x; sy = y;
                }
                sx -= dx;
                sy -= dy;
                boolean black = sx >= 0 && sy >= 0 && sx < drawn.width && sy < drawn.height
                        && drawn.data[sy * drawn.width + sx] == 0;
                int i = (y * image.width + x) * 4;
                image.data[i] = (byte) 0xFF;
                image.data[i + 1] = image.data[i + 2] = image.data[i + 3] = black ? 0 : (byte) 0xFF;
            }
        }
        return image;
    }
}
