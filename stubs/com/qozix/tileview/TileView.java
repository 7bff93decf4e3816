/*
 * Stand-in for the TileView tiled-map library, which no package registry serves. It is written from
 * what RealMapTileViewActivity calls and holds only those members: a scrollable, zoomable View
 * that draws the map's tiles from the app's assets and places markers in the map's own units.
 */
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TileView extends ViewGroup {

    private static final int TILE_SIZE = 256;

    private int mapWidth;
    private int mapHeight;
    private float scale = 1;
    private float minScale = 0;
    private float maxScale = 1;
    private int viewportPadding;
    private double left = 0, top = 0, right = 1, bottom = 1;
    private float anchorX, anchorY;
    /** Detail levels by their scale, each a path pattern filled with column and row. */
    private final TreeMap<Float, String> detailLevels = new TreeMap<>();
    /** Each marker's x, y in the bounds' units and its anchor offsets. */
    private final Map<View, double[]> markers = new HashMap<>();
    /** Tiles read for the last frame, by asset path; a null value is a tile that is missing. */
    private Map<String, Bitmap> tiles = new HashMap<>();
    private final GestureDetector panDetector;
    private final ScaleGestureDetector zoomDetector;

    public TileView(Context context) {
        super(context);
        setWillNotDraw(false);
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollBy((int) dx, (int) dy);
                return true;
            }
        });
        zoomDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float focusX = detector.getFocusX(), focusY = detector.getFocusY();
                float mapX = (getScrollX() + focusX) / scale, mapY = (getScrollY() + focusY) / scale;
                setScale(scale * detector.getScaleFactor());
                scrollTo(Math.round(mapX * scale - focusX), Math.round(mapY * scale - focusY));
                return true;
            }
        });
    }

    /** The whole map in pixels at scale 1. */
    public void setSize(int width, int height) {
        mapWidth = width;
        mapHeight = height;
        setScale(scale);
    }

    public void addDetailLevel(float levelScale, String pattern) {
        detailLevels.put(levelScale, pattern);
        invalidate();
    }

    /** Anchors of markers added with null offsets. */
    public void setMarkerAnchorPoints(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    /** Coordinates of the map's edges: x runs from left to right, y from top to bottom. */
    public void defineBounds(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        requestLayout();
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    /** Keeps the scale within the limits and never below the one at which the map fills the view. */
    public void setScale(float newScale) {
        float fill = getWidth() == 0 || mapWidth == 0 ? 0
                : Math.max((float) getWidth() / mapWidth, (float) getHeight() / mapHeight);
        scale = Math.max(Math.min(Math.max(newScale, minScale), maxScale), fill);
        scrollTo(getScrollX(), getScrollY());
        requestLayout();
        invalidate();
    }

    /** Tiles this many pixels outside the view are read too. */
    public void setViewportPadding(int padding) {
        viewportPadding = padding;
    }

    /** This stand-in always draws while panning. */
    public void setShouldRenderWhilePanning(boolean shouldRender) {
    }

    /** Places the view so that (x, y) lies at its anchor, given as fractions of its size. */
    public void addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        markers.put(view, new double[]{x, y,
                anchorX == null ? this.anchorX : anchorX, anchorY == null ? this.anchorY : anchorY});
        addView(view);
    }

    public void moveMarker(View view, double x, double y) {
        double[] marker = markers.get(view);
        marker[0] = x;
        marker[1] = y;
        requestLayout();
    }

    /** Sets the scale and scrolls so that (x, y) is at the centre of the view, as the edges allow. */
    public void slideToAndCenterWithScale(double x, double y, float newScale) {
        setScale(newScale);
        scrollTo((int) Math.round(pixelX(x) - getWidth() / 2.0), (int) Math.round(pixelY(y) - getHeight() / 2.0));
    }

    private double pixelX(double x) {
        return (x - left) / (right - left) * mapWidth * scale;
    }

    private double pixelY(double y) {
        return (y - top) / (bottom - top) * mapHeight * scale;
    }

    /** Keeps the view within the map's edges. */
    @Override
    public void scrollTo(int x, int y) {
        int maxX = Math.max(0, Math.round(mapWidth * scale) - getWidth());
        int maxY = Math.max(0, Math.round(mapHeight * scale) - getHeight());
        super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        zoomDetector.onTouchEvent(event);
        if (!zoomDetector.isInProgress()) {
            panDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScale(scale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (Map.Entry<View, double[]> entry : markers.entrySet()) {
            View view = entry.getKey();
            double[] marker = entry.getValue();
            int x = (int) Math.round(pixelX(marker[0]) + marker[2] * view.getMeasuredWidth());
            int y = (int) Math.round(pixelY(marker[1]) + marker[3] * view.getMeasuredHeight());
            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        }
    }

    /** Draws the tiles in view of the smallest level whose scale is at least the current one, else the largest. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (detailLevels.isEmpty()) {
            return;
        }
        Float levelScale = detailLevels.ceilingKey(scale);
        if (levelScale == null) {
            levelScale = detailLevels.lastKey();
        }
        String pattern = detailLevels.get(levelScale);
        float stretch = scale / levelScale, tileSize = TILE_SIZE * stretch;
        int lastColumn = (int) Math.ceil(mapWidth * levelScale / TILE_SIZE) - 1;
        int lastRow = (int) Math.ceil(mapHeight * levelScale / TILE_SIZE) - 1;
        int firstColumn = Math.max(0, (int) ((getScrollX() - viewportPadding) / tileSize));
        int firstRow = Math.max(0, (int) ((getScrollY() - viewportPadding) / tileSize));
        lastColumn = Math.min(lastColumn, (int) ((getScrollX() + getWidth() + viewportPadding) / tileSize));
        lastRow = Math.min(lastRow, (int) ((getScrollY() + getHeight() + viewportPadding) / tileSize));
        Map<String, Bitmap> inView = new HashMap<>();
        for (int column = firstColumn; column <= lastColumn; column++) {
            for (int row = firstRow; row <= lastRow; row++) {
                String path = String.format(pattern, column, row);
                Bitmap tile = tiles.containsKey(path) ? tiles.get(path) : readTile(path);
                inView.put(path, tile);
                if (tile != null) {
                    float x = column * tileSize, y = row * tileSize;
                    canvas.drawBitmap(tile, null,
                            new RectF(x, y, x + tile.getWidth() * stretch, y + tile.getHeight() * stretch), null);
                }
            }
        }
        tiles = inView;
    }

    private Bitmap readTile(String path) {
        try (InputStream in = getContext().getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
