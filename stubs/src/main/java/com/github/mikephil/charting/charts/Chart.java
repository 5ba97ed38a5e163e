// Stand-in for the chart library, which is not served by the Maven registry here. Written from
// what the app calls; it holds the values given and draws them as plain bars and lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BaseDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A view that draws bar sets and line sets on one scale: value labels over the points, x axis
 * labels under them and the legend at the bottom. A tap on a bar (or near a line point) selects
 * that entry and reports it to the listener.
 */
public abstract class Chart extends View {

    private static final float AXIS_TEXT_DP = 10f;
    private static final int HIGHLIGHT_SHADE = 0x40000000;

    private BarData barData;
    private LineData lineData;
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private OnChartValueSelectedListener listener;
    private Highlight[] highlights;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float xMin, xMax, yMin, yMax;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        listener = l;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Marks the given values as selected; null clears the selection. */
    public void highlightValues(Highlight[] highs) {
        highlights = highs;
        invalidate();
    }

    /** The stand-in neither zooms nor pans, so there is only the full view to go back to. */
    public void fitScreen() {
        invalidate();
    }

    protected void setChartData(BarData bars, LineData lines) {
        barData = bars;
        lineData = lines;
        List<BaseDataSet<? extends Entry>> sets = dataSets();
        LegendEntry[] entries = new LegendEntry[sets.size()];
        for (int i = 0; i < entries.length; i++) {
            BaseDataSet<? extends Entry> set = sets.get(i);
            entries[i] = new LegendEntry(set.getLabel(), Legend.LegendForm.SQUARE, set.getColor());
        }
        legend.setComputedEntries(entries);
        invalidate();
    }

    /** Bar sets first, then line sets; the position in this list is a highlight's data set index. */
    private List<BaseDataSet<? extends Entry>> dataSets() {
        List<BaseDataSet<? extends Entry>> sets = new ArrayList<>();
        if (barData != null) sets.addAll(barData.getDataSets());
        if (lineData != null) sets.addAll(lineData.getDataSets());
        return sets;
    }

    private int barSetCount() {
        return barData == null ? 0 : barData.getDataSets().size();
    }

    private float halfBar() {
        return barData == null ? 0f : barData.getBarWidth() / 2;
    }

    /** Works out the value ranges and the content area; false when there is nothing to draw. */
    private boolean measureContent(List<BaseDataSet<? extends Entry>> sets) {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = 0;
        yMax = 0;
        for (BaseDataSet<? extends Entry> set : sets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) return false;
        // Half an x unit on each side leaves room for the outer bars.
        float margin = Math.max(0.5f, halfBar());
        xMin -= margin;
        xMax += margin;
        if (yMax == yMin) yMax = yMin + 1;
        // Room over the highest value for its label.
        yMax += (yMax - yMin) * 0.1f;

        float d = getResources().getDisplayMetrics().density;
        float row = AXIS_TEXT_DP * d * 1.6f;
        viewPortHandler.getContentRect().set(getPaddingLeft() + 4 * d, getPaddingTop() + 4 * d,
                getWidth() - getPaddingRight() - 4 * d, getHeight() - getPaddingBottom() - 2 * row);
        RectF content = viewPortHandler.getContentRect();
        return content.width() > 0 && content.height() > 0;
    }

    private float toPixelX(float x) {
        RectF content = viewPortHandler.getContentRect();
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float toPixelY(float y) {
        RectF content = viewPortHandler.getContentRect();
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    private boolean isHighlighted(int dataSetIndex, Entry e) {
        if (highlights == null) return false;
        for (Highlight h : highlights) {
            if (h != null && h.getDataSetIndex() == dataSetIndex && h.getX() == e.getX()) return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<BaseDataSet<? extends Entry>> sets = dataSets();
        // With no entries, or a view of zero size, this draws nothing at all, whereas the
        // library's chart draws its no-data text when it has no data.
        if (!measureContent(sets)) return;
        float d = getResources().getDisplayMetrics().density;
        RectF content = viewPortHandler.getContentRect();
        int barSets = barSetCount();
        float half = halfBar();

        paint.setStyle(Paint.Style.FILL);
        for (int j = 0; j < barSets; j++) {
            BaseDataSet<? extends Entry> set = sets.get(j);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float left = toPixelX(e.getX() - half);
                float right = toPixelX(e.getX() + half);
                float top = toPixelY(Math.max(e.getY(), 0));
                float bottom = toPixelY(Math.min(e.getY(), 0));
                paint.setColor(set.getColor());
                canvas.drawRect(left, top, right, bottom, paint);
                if (isHighlighted(j, e)) {
                    paint.setColor(HIGHLIGHT_SHADE);
                    canvas.drawRect(left, top, right, bottom, paint);
                }
            }
        }

        for (int j = barSets; j < sets.size(); j++) {
            LineDataSet set = (LineDataSet) sets.get(j);
            path.reset();
            float px = 0, py = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = toPixelX(e.getX());
                float y = toPixelY(e.getY());
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    float cx = (px + x) / 2;
                    path.cubicTo(cx, py, cx, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                px = x;
                py = y;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * d);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float radius = set.getCircleRadius() * d * (isHighlighted(j, e) ? 1.6f : 1f);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(toPixelX(e.getX()), toPixelY(e.getY()), radius, paint);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int j = 0; j < sets.size(); j++) {
            BaseDataSet<? extends Entry> set = sets.get(j);
            if (!set.isDrawValuesEnabled()) continue;
            IValueFormatter formatter = set.getValueFormatter();
            paint.setTextSize(set.getValueTextSize() * d);
            paint.setColor(set.getValueTextColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                String text = formatter != null
                        ? formatter.getFormattedValue(e.getY(), e, j, viewPortHandler)
                        : String.valueOf(e.getY());
                float y = e.getY() >= 0
                        ? toPixelY(e.getY()) - 2 * d
                        : toPixelY(e.getY()) + paint.getTextSize();
                canvas.drawText(text, toPixelX(e.getX()), y, paint);
            }
        }

        paint.setColor(0xFF808080);
        paint.setStrokeWidth(d);
        canvas.drawLine(content.left, toPixelY(0), content.right, toPixelY(0), paint);

        // A label under each whole x position, skipping some when they would not fit.
        float textSize = AXIS_TEXT_DP * d;
        paint.setTextSize(textSize);
        int first = (int) Math.ceil(xMin);
        int last = (int) Math.floor(xMax);
        int fit = Math.max(1, (int) (content.width() / (textSize * 3)));
        int step = Math.max(1, (int) Math.ceil((last - first + 1) / (float) fit));
        for (int x = first; x <= last; x += step) {
            String label = xAxis.getValueFormatter() != null
                    ? xAxis.getValueFormatter().getFormattedValue(x, xAxis)
                    : String.valueOf(x);
            canvas.drawText(label, toPixelX(x), content.bottom + textSize * 1.3f, paint);
        }

        paint.setTextAlign(Paint.Align.LEFT);
        float left = content.left;
        float base = content.bottom + textSize * 2.9f;
        for (LegendEntry entry : legend.getEntries()) {
            paint.setColor(entry.formColor);
            float size = textSize * 0.8f;
            if (entry.form == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(left + size / 2, base - size / 2, size / 2, paint);
            } else {
                canvas.drawRect(left, base - size, left + size, base, paint);
            }
            left += size + 4 * d;
            String label = entry.label == null ? "" : entry.label;
            paint.setColor(0xFF000000);
            canvas.drawText(label, left, base, paint);
            left += paint.measureText(label) + 12 * d;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled here; other moves go to View, so there is no drag, pinch zoom or
        // fling, which the library's bar and line charts handle through their touch listener.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                // Any lift of the finger selects, even after movement, and tapping the value
                // already selected keeps it selected. The library instead clears the highlight on
                // a second tap of the same value and calls onNothingSelected.
                selectAt(event.getX());
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Selects the bar under pixel x, else the nearest line point within half an x unit. */
    private void selectAt(float pixelX) {
        List<BaseDataSet<? extends Entry>> sets = dataSets();
        if (!measureContent(sets)) return;
        RectF content = viewPortHandler.getContentRect();
        float x = xMin + (pixelX - content.left) / content.width() * (xMax - xMin);
        int barSets = barSetCount();
        float half = halfBar();

        Entry hit = null;
        int hitSet = -1;
        for (int j = 0; j < barSets && hit == null; j++) {
            BaseDataSet<? extends Entry> set = sets.get(j);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (Math.abs(e.getX() - x) <= half) {
                    hit = e;
                    hitSet = j;
                    break;
                }
            }
        }
        boolean barHit = hit != null;
        float nearest = 0.5f;
        for (int j = barSets; j < sets.size() && !barHit; j++) {
            BaseDataSet<? extends Entry> set = sets.get(j);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float distance = Math.abs(e.getX() - x);
                if (distance <= nearest) {
                    nearest = distance;
                    hit = e;
                    hitSet = j;
                }
            }
        }

        if (hit == null) {
            highlightValues(null);
            if (listener != null) listener.onNothingSelected();
            return;
        }
        Highlight h = new Highlight(hit.getX(), hitSet);
        highlightValues(new Highlight[]{h});
        if (listener != null) listener.onValueSelected(hit, h);
    }
}
