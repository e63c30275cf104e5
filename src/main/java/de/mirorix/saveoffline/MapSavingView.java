/*
 * An overlay view, drawn above a GoogleMap, where the user drags out a rectangle to mark an area
 * for offline saving, and which shows an estimated download size. Touch events clamp each point to
 * the screen and write it into touchValues. onDraw copies those values into savingRect, shades
 * everything outside it, and recounts map tiles either for the rectangle or, when nothing is
 * selected, for the whole visible map. getSavingArea turns the same state into LatLngBounds.
 * setMap must be called before the view draws or is queried, because the count and the area both
 * read mMap directly.
 */
package de.mirorix.saveoffline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.utils.DownloadProgressDialog;

import java.util.List;

public class MapSavingView extends View {
    /**
     * Tiles are counted only while the camera zoom is at least this value; below it the estimate
     * is 0.
     */
    public static final float MINIMUM_ALLOWED_ZOOMLEVEL = 11;
    /**
     * Status bar heights in pixels for each density bucket; they are subtracted from the display
     * height to cap touch y.
     */
    private static final int DENSITY_LOW_STATUSBAR_HEIGHT = 19;
    private static final int DENSITY_MEDIUM_STATUSBAR_HEIGHT = 25;
    private static final int DENSITY_HIGH_STATUSBAR_HEIGHT = 38;

    /**
     * Inclusive range of tile zoom levels: all seven levels from 10 to 16 are added into the
     * count.
     */
    private int zoomMin = 10;
    private int zoomMax = 16;

    private int displayHeight;
    private int strokeWidth;
    private int statusBarHeight;
    /**
     * Touch bounds for clamping; setHeightPadding lowers maxHeight.
     */
    private int maxHeight;
    private int maxWidth;
    private int minHeight;
    private int minWidth;
    private int expectedFileCount;

    /**
     * shouldDrawRect is true while a rectangle is being dragged or shown; isRectDrawn is true once
     * a drag ended with both sides at least 15 px.
     */
    private boolean shouldDrawRect = false;
    private boolean isRectDrawn = false;

    private Rect canvasRect;
    private Rect savingRect;
    /**
     * [0],[1] hold the anchor corner and [2],[3] the corner being dragged; they are not ordered,
     * so the rectangle can be inverted.
     */
    private int[] touchValues;

    private Paint paint;

    private List<MapLayer> mMapLayers;
    private TextView mFileSizeTextView;
    private ActionMode mActionMode;
    private GoogleMap mMap;

    public MapSavingView(Context context) {
        super(context);
        init(context);
    }

    public MapSavingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMapLayers = MapLayerContainer.instance(getContext()).getLayersForMapSaving();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Low density gives a 2 px stroke and a 19 px bar, medium gives 4 and 25, and any other
        // density, including those above high, gives 6 and 38.
        int dens = metrics.densityDpi;
        if (dens == DisplayMetrics.DENSITY_LOW) {
            strokeWidth = 2;
            statusBarHeight = DENSITY_LOW_STATUSBAR_HEIGHT;
        } else if (dens == DisplayMetrics.DENSITY_MEDIUM) {
            strokeWidth = 4;
            statusBarHeight = DENSITY_MEDIUM_STATUSBAR_HEIGHT;
        } else {
            strokeWidth = 6;
            statusBarHeight = DENSITY_HIGH_STATUSBAR_HEIGHT;
        }

        displayHeight = metrics.heightPixels;
        minHeight = 0;
        minWidth = 0;
        maxWidth = metrics.widthPixels;
        // For example, an 800 px tall medium-density screen gives maxHeight 775.
        maxHeight = displayHeight - statusBarHeight;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(strokeWidth);

        initView();
    }

    /**
     * Replaces the rectangles and the touch array and clears both flags, which discards any
     * selection.
     */
    public void initView() {
        canvasRect = new Rect();
        savingRect = new Rect();
        touchValues = new int[4];
        shouldDrawRect = false;
        isRectDrawn = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shouldDrawRect) {
            // When dragged up or left, left > right or top > bottom, so width and height come out
            // negative.
            savingRect.set(touchValues[0], touchValues[1], touchValues[2], touchValues[3]);
            // DIFFERENCE clipping lets the 70-alpha black fill shade only the area outside the
            // selection; REPLACE then restores the full canvas so the handles can be drawn
            // anywhere.
            canvas.clipRect(savingRect, Region.Op.DIFFERENCE);
            canvas.drawARGB(70, 0, 0, 0);
            canvasRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.clipRect(canvasRect, Region.Op.REPLACE);
            // A fresh tap has zero size, so no corner handles are drawn until the finger moves.
            if (savingRect.width() != 0 && savingRect.height() != 0) {
                canvas.drawCircle(touchValues[0], touchValues[1], 10, paint);
                canvas.drawCircle(touchValues[0], touchValues[3], 10, paint);
                canvas.drawCircle(touchValues[2], touchValues[1], 10, paint);
                canvas.drawCircle(touchValues[2], touchValues[3], 10, paint);
            }
            expectedFileCount = getExpectedFileCountForSavingRect();
        } else {
            // With a kept rectangle but drawing switched off, the frame draws nothing and leaves
            // the count and labels unchanged.
            if (isRectDrawn)
                return;
            else
                expectedFileCount = getExpectedFileCountForMap();
        }

        // The text view is updated even for a count of 0; the action mode title only when the
        // count is positive.
        if (mFileSizeTextView != null || (mActionMode != null && expectedFileCount > 0)) {
            // Fixed estimate of 35480 bytes per tile: for example, 100 tiles give 3,548,000 bytes.
            long fileSize = 35480L * expectedFileCount;
            if (mFileSizeTextView != null) {
                mFileSizeTextView.setText("~ " + DownloadProgressDialog.bytesToString(fileSize));
            }
            if (mActionMode != null) {
                mActionMode.setTitle("~ " + DownloadProgressDialog.bytesToString(fileSize));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are truncated to int, then clamped to 0..maxWidth and 0..maxHeight.
        int x = (int) event.getX();
        int y = (int) event.getY();

        if (x > maxWidth)
            x = maxWidth;
        if (x < minWidth)
            x = minWidth;
        if (y > maxHeight)
            y = maxHeight;
        if (y < minHeight)
            y = minHeight;

        switch (event.getAction()) {

            // On a kept rectangle, touching within 25 px of a corner reorders touchValues so the
            // touched corner becomes the moving point [2],[3] and the opposite corner becomes the
            // anchor. Later MOVE events then drag that corner. The checks run in this order, so
            // when corner windows overlap on a small rectangle, the earlier match wins.
            case MotionEvent.ACTION_DOWN:
                // If we already have a rect drawn
                if (isRectDrawn) {
                    // If the user touches the left top corner
                    if (isOnLeftTopCorner(x, y)) {
                        // Example: (100,200,300,400) becomes (300,400,100,200), so the old anchor
                        // now moves.
                        int saveX = touchValues[0];
                        int saveY = touchValues[1];
                        touchValues[0] = touchValues[2];
                        touchValues[1] = touchValues[3];
                        touchValues[2] = saveX;
                        touchValues[3] = saveY;

                        // allow drawing
                        shouldDrawRect = true;

                    }
                    // If the user touches the left bottom corner
                    else if (isOnLeftBottomCorner(x, y)) {
                        // Touched (anchor x, moving y): swapping x gives anchor (old moving x,
                        // anchor y) and moving point equal to the touched corner.
                        int saveX = touchValues[0];
                        touchValues[0] = touchValues[2];
                        touchValues[2] = saveX;
                        // allow drawing
                        shouldDrawRect = true;

                    }
                    // If the user touches the right top corner
                    else if (isOnRightTopCorner(x, y)) {
                        // Touched (moving x, anchor y): swapping y makes it the moving point.
                        int saveY = touchValues[1];
                        touchValues[1] = touchValues[3];
                        touchValues[3] = saveY;
                        // allow drawing
                        shouldDrawRect = true;

                    }
                    // If the user touches the right bottom corner
                    else if (isOnRightBottomCorner(x, y)) {
                        // allow drawing
                        shouldDrawRect = true;

                    }

                    else {
                        // A touch away from every corner starts a new zero-size rectangle and
                        // drops the kept state.
                        touchValues[0] = x;
                        touchValues[1] = y;
                        touchValues[2] = x;
                        touchValues[3] = y;
                        savingRect.set(x, y, x, y);
                        shouldDrawRect = true;
                        isRectDrawn = false;
                    }
                } else {
                    touchValues[0] = x;
                    touchValues[1] = y;
                    touchValues[2] = x;
                    touchValues[3] = y;
                    savingRect.set(x, y, x, y);
                    shouldDrawRect = true;
                }
                break;

            case MotionEvent.ACTION_UP:

                // savingRect is refreshed in onDraw, so this test uses the size from the last
                // drawn frame; abs handles inverted rectangles. A kept rectangle leaves
                // shouldDrawRect true, so it keeps being drawn.
                if (Math.abs(savingRect.width()) >= 15 && Math.abs(savingRect.height()) >= 15) {
                    isRectDrawn = true;
                } else {
                    isRectDrawn = false;
                    shouldDrawRect = false;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Only the moving corner changes; the anchor stays fixed.
                if (shouldDrawRect) {
                    touchValues[2] = x;
                    touchValues[3] = y;
                    invalidate();
                }
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Hit test over an inclusive 51 by 51 px square. Since savingRect mirrors touchValues, "left
     * top" means the anchor point, not always the geometric corner.
     */
    private boolean isOnLeftTopCorner(int x, int y) {
        if ((x >= savingRect.left - 25 && x <= savingRect.left + 25)
                && (y >= savingRect.top - 25 && y <= savingRect.top + 25))
            return true;
        else
            return false;
    }

    private boolean isOnLeftBottomCorner(int x, int y) {
        if ((x >= savingRect.left - 25 && x <= savingRect.left + 25)
                && (y >= savingRect.bottom - 25 && y <= savingRect.bottom + 25))
            return true;
        else
            return false;
    }

    private boolean isOnRightTopCorner(int x, int y) {
        if ((x >= savingRect.right - 25 && x <= savingRect.right + 25)
                && (y >= savingRect.top - 25 && y <= savingRect.top + 25))
            return true;
        else
            return false;
    }

    private boolean isOnRightBottomCorner(int x, int y) {
        if ((x >= savingRect.right - 25 && x <= savingRect.right + 25)
                && (y >= savingRect.bottom - 25 && y <= savingRect.bottom + 25))
            return true;
        else
            return false;
    }

    public void setFileSizeTextView(TextView tv) {
        mFileSizeTextView = tv;
    }

    public void setActionMode(ActionMode ac) {
        mActionMode = ac;
    }

    public void setMap(GoogleMap map) {
        mMap = map;
    }

    /**
     * With no selection the whole visible map region is returned; otherwise the selected pixels
     * are converted to coordinates.
     */
    public LatLngBounds getSavingArea() {
        LatLngBounds savingArea;

        if (!shouldDrawRect && !isRectDrawn) {
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
            savingArea = visibleRegion.latLngBounds;
        } else {
            // Sorts the corners so [0],[1] is the screen top-left and [2],[3] the bottom-right,
            // whatever the drag direction.
            int[] neededTouchValues = new int[touchValues.length];
            if (touchValues[0] > touchValues[2]) {
                neededTouchValues[0] = touchValues[2];
                neededTouchValues[2] = touchValues[0];
            } else {
                neededTouchValues[0] = touchValues[0];
                neededTouchValues[2] = touchValues[2];
            }

            if (touchValues[1] > touchValues[3]) {
                neededTouchValues[1] = touchValues[3];
                neededTouchValues[3] = touchValues[1];
            } else {
                neededTouchValues[1] = touchValues[1];
                neededTouchValues[3] = touchValues[3];
            }

            Point leftUpPixel = new Point(neededTouchValues[0], neededTouchValues[1]);
            Point rightDownPixel = new Point(neededTouchValues[2], neededTouchValues[3]);

            final LatLng leftUpPoint = mMap.getProjection().fromScreenLocation(leftUpPixel);
            final LatLng rightDownPoint = mMap.getProjection().fromScreenLocation(rightDownPixel);

            // Screen y grows downward, so the top pixel has the higher latitude: southwest is
            // (bottom latitude, left longitude) and northeast is (top latitude, right longitude).
            savingArea = new LatLngBounds(new LatLng(rightDownPoint.latitude, leftUpPoint.longitude),
                    new LatLng(leftUpPoint.latitude, rightDownPoint.longitude));
        }

        return savingArea;
    }

    private int getExpectedFileCountForSavingRect() {
        int left;
        int right;
        int top;
        int bottom;
        // The same normalisation as getSavingArea, using the signs of width and height instead of
        // comparing touchValues.
        if (savingRect.width() < 0) {
            left = savingRect.right;
            right = savingRect.left;
        } else {
            left = savingRect.left;
            right = savingRect.right;
        }

        if (savingRect.height() < 0) {
            top = savingRect.bottom;
            bottom = savingRect.top;
        } else {
            top = savingRect.top;
            bottom = savingRect.bottom;
        }

        Point leftUp = new Point(left, top);
        Point rightDown = new Point(right, bottom);
        LatLng loLeftUp = mMap.getProjection().fromScreenLocation(leftUp);
        LatLng loRightDown = mMap.getProjection().fromScreenLocation(rightDown);
        // Argument order is north, west, east, south.
        return getExpectedFileCount(loLeftUp.latitude, loLeftUp.longitude, loRightDown.longitude,
                loRightDown.latitude);
    }

    private int getExpectedFileCountForMap() {
        final LatLngBounds visibleRegion = mMap.getProjection().getVisibleRegion().latLngBounds;
        return getExpectedFileCount(visibleRegion.northeast.latitude, visibleRegion.southwest.longitude,
                visibleRegion.northeast.longitude, visibleRegion.southwest.latitude);
    }

    /**
     * For each zoom from zoomMin to zoomMax, walks every tile between the north-west and
     * south-east tiles inclusive and adds one per layer that can serve it. For example, a 2 by 3
     * tile block at one zoom, served by two layers, adds 12. If the lower-right index is below the
     * upper-left one, that axis adds nothing.
     */
    private int getExpectedFileCount(final double lat_north, final double lon_west, final double lon_east,
            final double lat_south) {
        int fileCnt = 0;

        // Uses the live camera zoom, not the tile zoom being counted.
        if (mMap.getCameraPosition().zoom >= MINIMUM_ALLOWED_ZOOMLEVEL) {
            for (int zoom = zoomMin; zoom <= zoomMax; zoom++) {
                final TileInfo upperLeftTileInfo = TileUtils.getMapTileFromCoordinates(lat_north, lon_west, zoom);
                final TileInfo lowerRightTileInfo = TileUtils.getMapTileFromCoordinates(lat_south, lon_east, zoom);

                for (int i = upperLeftTileInfo.x; i <= lowerRightTileInfo.x; i++) {
                    for (int j = upperLeftTileInfo.y; j <= lowerRightTileInfo.y; j++) {
                        for (MapLayer layer : mMapLayers) {
                            if (layer.canServeTile(i, j, zoom)) {
                                fileCnt++;
                            }
                        }
                    }
                }
            }
        }
        return fileCnt;
    }

    public void setHeightPadding(int heightPadding) {
        // Computed from displayHeight each time, so repeated calls replace the padding instead of
        // stacking it: 800 - 25 - 100 gives 675.
        maxHeight = displayHeight - statusBarHeight - heightPadding;
    }

    /**
     * touchValues are kept, but with both flags false the next onDraw recounts for the whole
     * visible map.
     */
    public void clearView() {
        isRectDrawn = false;
        shouldDrawRect = false;
        invalidate();
    }
}
