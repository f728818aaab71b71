/*
 * A drawing tool is built from two stacked pieces: a toolbar for choosing a text colour, adding
 * text labels, picking shapes, saving and deleting, and a fixed-height panel below it that holds
 * the items placed so far. Tapping a shape in the toolbar creates a fresh copy that floats over
 * the whole view. The touch interception here moves that copy and drops it into the panel if it is
 * released below the toolbar. Inside the panel, a touch selects the topmost item under the finger
 * and either moves it or resizes it from a corner. Saving renders the panel to a JPEG file in the
 * directory the application settings give.
 */
package com.jaltabex.slidingmenu.demo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltabex.slidingmenu.demo.R;
import com.jaltabex.slidingmenu.demo.crash.CrashApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Owns the toolbar and the draw panel and keeps the state of the shape that is being dragged. The
 * inner classes reach back into these fields and into the drag and click handlers, so they only
 * work as parts of this view.
 */
public class ScrawlView extends FrameLayout {
    private static final boolean D = true;
    private static final String TAG = "ScrawlView";

    private ToolBar toolBar;
    private DrawPanel drawPanel;
    private Context context;

    /**
     * Builds the layout in a fixed order: a vertical LinearLayout with the toolbar on top and the
     * draw panel below it, 300dp tall. The drop code in onInterceptTouchEvent depends on this
     * stacking, because it treats the toolbar's bottom edge as the panel's top edge.
     */
    public ScrawlView(Context context) {
        super(context);

        this.context = context;

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        toolBar = new ToolBar(context);
        linearLayout.addView(toolBar);

        drawPanel = new DrawPanel(context);
        linearLayout.addView(drawPanel, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                (int) convertDpToPixel(300, context)));

        addView(linearLayout, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        setBackgroundColor(Color.BLACK);
    }

    /**
     * The bitmap becomes the draw panel's background, so toBitmap also renders it into the saved
     * image. The call does nothing before the panel exists.
     */
    public void setScrawlBackground(Bitmap background) {
        if (drawPanel == null) {
            return;
        }
        drawPanel.setBackgroundDrawable(new BitmapDrawable(background));
    }

    public boolean isToolBarVisible() {
        return toolBar != null && toolBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the toolbar keeps its space. The draw panel
     * therefore does not move up, and toolBar.getBottom() stays valid as the panel's top offset
     * when shapes are dropped.
     */
    public void toogleToolBar(boolean visible) {
        if (toolBar == null) {
            return;
        }
        if (visible) {
            toolBar.setVisibility(View.VISIBLE);
        } else {
            toolBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds the floating copy directly to this FrameLayout, so it draws above both the toolbar and
     * the panel. The margins put its bottom-right corner at the last ACTION_DOWN point. For
     * example, a down at (400, 300) with the 280x160 size gives margins of 120 and 140.
     */
    private void dragInit(View dragTarget) {
        dragView = dragTarget;
        android.widget.FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DRAG_INITIAL_WIDTH, DRAG_INITIAL_HEIGHT);
        lp.gravity = Gravity.START;
        lp.leftMargin = (int) dragStartX - DRAG_INITIAL_WIDTH;
        lp.topMargin = (int) dragStartY - DRAG_INITIAL_HEIGHT;
        addView(dragView, lp);
    }

    /**
     * Opens a dialog with a text field. A non-empty answer becomes a new label in the draw panel,
     * and an empty answer or Cancel changes nothing.
     */
    private void onFontClick(View v) {
        final EditText text = new EditText(context);
        text.setHint(R.string.file_scrawl_text_hint);
        new AlertDialog.Builder(context)
                .setTitle(R.string.file_scrawl_text_hint)
                .setView(text)
                .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String content = text.getText().toString();
                        if (TextUtils.isEmpty(content)) {
                            return;
                        }
                        if (drawPanel == null) {
                            return;
                        }
                        drawPanel.onLabelAdded(content);
                    }
                })
                .setNegativeButton(R.string.main_activity_cancel, null)
                .show();
    }

    /**
     * Opens a drop-down list of colours under the tapped block, with each row the same size as the
     * block. Picking a row updates the toolbar's colour block and closes the popup. Only labels
     * created afterwards use the new colour.
     */
    private void onColorBlockClick(View v) {
        int origianlBlockWidth = v.getWidth();
        int originalBlockHeight = v.getHeight();

        final ColorListView lv = new ColorListView(context);
        // Row sizes must be set before the popup shows the list, because getView reads them when
        // it creates each row.
        lv.blockWidth = origianlBlockWidth;
        lv.blockHeight = originalBlockHeight;
        lv.setActive(toolBar.getColorBarInt());
        // The popup is 300 pixels tall, not dp, and is focusable so that taps outside it can
        // dismiss it.
        final PopupWindow popup = new PopupWindow(lv, origianlBlockWidth, 300, true);
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(v);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Integer color = (Integer) parent.getItemAtPosition(position);
                toolBar.onColorChanged(color);
                popup.dismiss();
            }
        });
    }

    /**
     * Renders the draw panel, compresses it in memory as a JPEG at quality 70, and writes it as
     * scrawl.jpg in the configured directory, replacing any file already there. It returns without
     * a toast if there is no context, no panel, or no usable bitmap.
     */
    public void onOKClick(View v) {

        if (context == null) {
            return;
        }

        if (drawPanel == null) {
            return;
        }

        // toBitmap can return null, for example when the panel has no size yet, so the null and
        // recycled checks come before compress.
        Bitmap bitmap = drawPanel.toBitmap();
        if (null == bitmap || bitmap.isRecycled()) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);

        // Missing directories, including parent directories, are created before the file is
        // opened.
        String dirPath = CrashApplication.getApplication().getSettingConfig().getDirPath();

        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, "scrawl.jpg");
        // Save changes
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(baos.toByteArray());
            out.flush();
            // The success toast is only shown after a successful write. A missing directory or a
            // write error shows the failure toast.
            Toast.makeText(context, context.getString(R.string.file_scrawl_success_message, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the panel child with the highest index. That is the item added most recently, and it
     * is also the one drawn on top. When the panel is empty, a toast is shown instead.
     */
    private void onCancelClick(View v) {
        int count = drawPanel.getChildCount();
        if (count > 0) {
            drawPanel.removeViewAt(count - 1);
        } else {
            Toast.makeText(context, R.string.file_scrawl_no_more_elements_toremove, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The start point holds the most recent ACTION_DOWN position in this view's coordinates, and
     * it is reset to -1 after a drop. The drag size constants are raw pixels and are used both for
     * the floating copy and for items added to the panel.
     */
    private float dragStartX;
    private float dragStartY;
    private static final int DRAG_INITIAL_WIDTH = 280;
    private static final int DRAG_INITIAL_HEIGHT = 160;
    /**
     * Non-null only between a shape tap in the toolbar and the next ACTION_UP or ACTION_CANCEL
     * that this view intercepts.
     */
    private View dragView = null;

    /**
     * Watches every event passed down to the children without consuming any, since it always
     * returns the superclass result. A shape's click fires after the tap's release, so dragInit
     * uses the down point recorded here. Later moves carry the copy along with its bottom-right
     * corner at the finger, and the release drops it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragStartX = x;
                dragStartY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The floating copy is always removed from this view. It is handed to the panel
                // only if its top edge lies below the toolbar; otherwise it is discarded.
                if (dragView != null) {
                    removeView(dragView);
                    dragStartX = -1;
                    dragStartY = -1;
                    // only add to draw panel when released clearly in draw panel
                    if (dragView.getTop() > toolBar.getBottom()) {
                        // Converts from this view's coordinates to the panel's coordinates. The
                        // panel starts at the toolbar's bottom edge, so with the toolbar bottom at
                        // 320 and the copy's top at 500, the copy lands at top margin 180 in the
                        // panel.
                        int left = dragView.getLeft() - toolBar.getLeft();
                        int top = dragView.getTop() - toolBar.getBottom();
                        drawPanel.addDecor(dragView, left, top);
                    }
                    dragView = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragView != null) {
                    // The margins are updated the same way as in dragInit, so the copy's
                    // bottom-right corner stays under the finger while it moves.
                    FrameLayout.LayoutParams lp = (LayoutParams) dragView.getLayoutParams();
                    lp.leftMargin = (int) x - DRAG_INITIAL_WIDTH;
                    lp.topMargin = (int) y - DRAG_INITIAL_HEIGHT;
                    dragView.setLayoutParams(lp);
                }
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Holds the placed shapes and labels as children. It handles its own touches to select one
     * child and then move it or resize it. The corner flags and the touched child hold state from
     * down to up, so the three handlers must run in that order.
     */
    class DrawPanel extends FrameLayout {

        /**
         * Movement is refused when the finger comes within this many pixels of the opposite edge.
         * This stops a corner drag from shrinking an item below about 50 pixels or dragging one
         * edge past the other.
         */
        private static final float TOUCH_THRESHOLD = 50;
        private View touchChildView;

        /**
         * At most one flag is set for each touch, because handleDown chooses the corner with an
         * else-if chain. When none is set, the item is moved rather than resized.
         */
        private boolean dragLeftTop;
        private boolean dragRightTop;
        private boolean dragRightBottom;
        private boolean dragLeftBottom;

        private float touchX;
        private float touchY;

        public DrawPanel(Context context) {
            super(context);
        }

        /**
         * Used for shapes dropped from the toolbar. Clearing clickable and long-clickable lets
         * touches on the item fall through to this panel's onTouchEvent instead of starting a new
         * drag from the copy's own click listener.
         */
        void addDecor(View v, int leftMargin, int topMargin) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DRAG_INITIAL_WIDTH, DRAG_INITIAL_HEIGHT);
            lp.gravity = Gravity.START;
            lp.leftMargin = leftMargin;
            lp.topMargin = topMargin;
            v.setClickable(false);
            v.setLongClickable(false);
            addView(v, lp);
        }

        /**
         * Always returns true, so the panel keeps receiving the move and up events of every
         * gesture that starts on it, even when no child is hit.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    handleDown(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleMove(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handleUpAndCancel(x, y);
                    break;
            }
            return true;
        }

        /**
         * Walks the children from the last to the first, so the item drawn on top wins when items
         * overlap. Within the hit item, the outer quarter of the width and height at each corner
         * selects a resize, and any other point selects a move. For example, on a 280x160 item at
         * (0,0), a touch at (30,20) falls inside 70x40 and sets dragLeftTop.
         */
        private void handleDown(float x, float y) {
            touchX = x;
            touchY = y;
            for (int i = getChildCount() - 1; i >= 0; i--) {
                final View child = getChildAt(i);
                int l = child.getLeft();
                int t = child.getTop();
                int w = child.getWidth();
                int h = child.getHeight();
                int r = l + w;
                int b = t + h;
                if (x >= l && x <= r && y >= t && y <= b) {
                    if (x >= l && x < l + w / 4.0f && y >= t && y < t + h / 4.0f) {
                        dragLeftTop = true;
                    } else if (x > r - w / 4.0f && x <= r && y >= t && y < t + h / 4.0f) {
                        dragRightTop = true;
                    } else if (x > r - w / 4.0f && x <= r && y > b - h / 4.0f && y <= b) {
                        dragRightBottom = true;
                    } else if (x >= l && x < l + w / 4.0f && y > b - h / 4.0f && y <= b) {
                        dragLeftBottom = true;
                    }
                    // Marking the item active draws the corner brackets, which cover the same
                    // quarter zones used for the hit test above.
                    touchChildView = child;
                    if (touchChildView instanceof Shape) {
                        ((Shape) touchChildView).setActive(true);
                    }
                    if (touchChildView instanceof TextViewPlus) {
                        ((TextViewPlus) touchChildView).setActive(true);
                    }
                    break;
                }
            }
        }

        /**
         * Works on the item's layout params. For each event, the change since the previous event
         * is added to or taken from the width and height. The top and left corners also move the
         * item's margins so the opposite edges stay roughly in place.
         */
        private void handleMove(float x, float y) {
            if (touchChildView == null) {
                return;
            }
            // The last touch position is stored before the threshold checks. A move that the
            // threshold rejects is therefore dropped rather than carried into the next event.
            float deltaX = x - touchX;
            float deltaY = y - touchY;
            touchX = x;
            touchY = y;
            int l = touchChildView.getLeft();
            int t = touchChildView.getTop();
            int w = touchChildView.getWidth();
            int h = touchChildView.getHeight();
            int r = l + w;
            int b = t + h;

            FrameLayout.LayoutParams lp = (LayoutParams) touchChildView.getLayoutParams();
            // Moving the finger right or down shrinks the item, and moving it left or up grows it.
            // The top-left corner is then placed at the finger.
            if (dragLeftTop) {
                if (touchX > r - TOUCH_THRESHOLD || touchY > b - TOUCH_THRESHOLD) {
                    return;
                }
                if (deltaX > 0) {
                    lp.width -= Math.abs(deltaX);
                } else {
                    lp.width += Math.abs(deltaX);
                }
                if (deltaY > 0) {
                    lp.height -= Math.abs(deltaY);
                } else {
                    lp.height += Math.abs(deltaY);
                }
                lp.leftMargin = (int) touchX;
                lp.topMargin = (int) touchY;
            } else if (dragRightTop) {
                // Only the top edge follows the finger. Horizontal movement changes the width
                // alone, because the left margin stays fixed.
                if (touchX < l + TOUCH_THRESHOLD || touchY > b - TOUCH_THRESHOLD) {
                    return;
                }
                if (deltaX > 0) {
                    lp.width += Math.abs(deltaX);
                } else {
                    lp.width -= Math.abs(deltaX);
                }
                if (deltaY > 0) {
                    lp.height -= Math.abs(deltaY);
                } else {
                    lp.height += Math.abs(deltaY);
                }
                lp.topMargin = (int) touchY;
            } else if (dragRightBottom) {
                // The bottom-right corner changes only the size, so the top-left position stays
                // fixed.
                if (touchX < l + TOUCH_THRESHOLD || touchY < t + TOUCH_THRESHOLD) {
                    return;
                }
                if (deltaX > 0) {
                    lp.width += Math.abs(deltaX);
                } else {
                    lp.width -= Math.abs(deltaX);
                }
                if (deltaY > 0) {
                    lp.height += Math.abs(deltaY);
                } else {
                    lp.height -= Math.abs(deltaY);
                }
            } else if (dragLeftBottom) {
                if (touchX > r - TOUCH_THRESHOLD || touchY < t + TOUCH_THRESHOLD) {
                    return;
                }

                if (deltaX > 0) {
                    lp.width -= Math.abs(deltaX);
                } else {
                    lp.width += Math.abs(deltaX);
                }
                if (deltaY > 0) {
                    lp.height += Math.abs(deltaY);
                } else {
                    lp.height -= Math.abs(deltaY);
                }
                // As with the top-left corner, the left edge follows the finger.
                lp.leftMargin = (int) touchX;
            } else { // drag position
                // The item is moved by the finger's change since the last event. The int margins
                // take the float deltas through compound assignment, which truncates them.
                lp.leftMargin += deltaX;
                lp.topMargin += deltaY;
            }

            // Keeps the item inside the panel, using the item's width and height from before this
            // change. For example, with a panel 1080 wide and an item 280 wide, a left margin of
            // 900 becomes 800. If the item is wider than the panel, the margin becomes 0.
            lp.leftMargin = Math.max(0, Math.min(lp.leftMargin, getWidth() - touchChildView.getWidth()));
            lp.topMargin = Math.max(0, Math.min(lp.topMargin, getHeight() - touchChildView.getHeight()));
            lp.gravity = Gravity.START;
            touchChildView.setLayoutParams(lp);
        }

        /**
         * Ends the gesture. It removes the selection marks, clears every corner flag and forgets
         * the touched item, so the next down starts from a clean state.
         */
        private void handleUpAndCancel(float x, float y) {
            if (touchChildView == null) {
                return;
            }
            if (touchChildView instanceof Shape) {
                ((Shape) touchChildView).setActive(false);
            }
            if (touchChildView instanceof TextViewPlus) {
                ((TextViewPlus) touchChildView).setActive(false);
            }
            dragLeftTop = false;
            dragRightTop = false;
            dragRightBottom = false;
            dragLeftBottom = false;
            touchChildView = null;
            touchX = touchY = -1;
        }

        /**
         * Places a new label at the panel's top-left at the default drag size, in the colour shown
         * in the toolbar. It is added last, so it is drawn on top and is the first item that a
         * delete removes.
         */
        public void onLabelAdded(String contents) {
            TextViewPlus text = new TextViewPlus(context);
            text.setText(contents);
            text.setTextColor(toolBar.getColorBarInt());
            text.setGravity(Gravity.CENTER);
            text.setPadding(10, 10, 10, 10);
            FrameLayout.LayoutParams lp = new LayoutParams(DRAG_INITIAL_WIDTH, DRAG_INITIAL_HEIGHT);
            lp.gravity = Gravity.START;
            addView(text, lp);
        }

        /**
         * Turning the drawing cache off and then on throws away any older cached image, so the
         * result reflects the panel's current children and background.
         */
        public Bitmap toBitmap() {
            this.setDrawingCacheEnabled(false);
            if (!this.isDrawingCacheEnabled()) {
                this.setDrawingCacheEnabled(true);
            }
            this.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
            return this.getDrawingCache(true);
        }
    }

    /**
     * Builds a grey title row above a 50dp panel with three sections separated by 1dp black lines:
     * text and colour, a grid of shapes, and save and delete. The section weights are 1, 1.2 and
     * 1.
     */
    class ToolBar extends LinearLayout {
        private static final int TITLE_BAR_PADDING_VERTICAL = 10;
        private static final int TITLE_BAR_PADDING_HORIZONTAL = 20;
        private LinearLayout toolPanel;
        private TextView titleBar;
        private ColorBlock colorBar;

        public ToolBar(Context context) {
            super(context);

            titleBar = new TextView(context);
            titleBar.setPadding((int) convertDpToPixel(TITLE_BAR_PADDING_HORIZONTAL, context),
                    (int) convertDpToPixel(TITLE_BAR_PADDING_VERTICAL, context),
                    (int) convertDpToPixel(TITLE_BAR_PADDING_HORIZONTAL, context),
                    (int) convertDpToPixel(TITLE_BAR_PADDING_VERTICAL, context));
            titleBar.setTextColor(Color.GRAY);
            titleBar.setText(R.string.file_tools);

            toolPanel = new LinearLayout(context);
            toolPanel.setOrientation(LinearLayout.HORIZONTAL);
            toolPanel.setBackgroundColor(TOOLBAR_COLOR);

            // The three sections are added to toolPanel before toolPanel itself is added to this
            // toolbar.
            setUpPanel(context, toolPanel);

            setOrientation(LinearLayout.VERTICAL);
            addView(titleBar, new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            addView(toolPanel, new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    (int) convertDpToPixel(50, context)));
        }

        private void setUpPanel(Context context, LinearLayout toolPanel) {

            LinearLayout fontAndColorPanel = new LinearLayout(context);
            fontAndColorPanel.setOrientation(LinearLayout.HORIZONTAL);
            fontAndColorPanel.setPadding((int) convertDpToPixel(20, context), (int) convertDpToPixel(10, context),
                    (int) convertDpToPixel(20, context), (int) convertDpToPixel(10, context));
            setUpFontAndColorPanel(context, fontAndColorPanel);

            LinearLayout shapePanel = new LinearLayout(context);
            shapePanel.setOrientation(LinearLayout.VERTICAL);
            shapePanel.setPadding((int) convertDpToPixel(20, context), (int) convertDpToPixel(8, context),
                    (int) convertDpToPixel(20, context), (int) convertDpToPixel(8, context));
            setUpShapePanel(context, shapePanel);

            LinearLayout okAndCancelPanel = new LinearLayout(context);
            okAndCancelPanel.setOrientation(LinearLayout.HORIZONTAL);
            okAndCancelPanel.setPadding((int) convertDpToPixel(20, context), (int) convertDpToPixel(10, context),
                    (int) convertDpToPixel(20, context), (int) convertDpToPixel(10, context));

            // The same params objects are shared between several views. The save button and the
            // outer sections take weight 1, and the delete button and the shape grid take 1.2.
            LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            LayoutParams shapePanelLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            shapePanelLayoutParams.weight = 1.2f;
            LayoutParams dividerLayoutParams = new LayoutParams(((int) convertDpToPixel(1, context)), LayoutParams.MATCH_PARENT);

            TextView ok = new TextView(context);
            ok.setTextColor(Color.WHITE);
            ok.setGravity(Gravity.CENTER);
            ok.setText(R.string.main_activity_ok);
            ok.setTextSize(8);
            okAndCancelPanel.addView(ok, layoutParams);

            TextView cancel = new TextView(context);
            cancel.setTextColor(Color.WHITE);
            cancel.setGravity(Gravity.CENTER);
            cancel.setText(R.string.file_del);
            cancel.setTextSize(8);
            okAndCancelPanel.addView(cancel, shapePanelLayoutParams);

            toolPanel.addView(fontAndColorPanel, layoutParams);
            View divider = new View(context);
            divider.setBackgroundColor(Color.BLACK);
            toolPanel.addView(divider, dividerLayoutParams);
            toolPanel.addView(shapePanel, shapePanelLayoutParams);
            View divider1 = new View(context);
            divider1.setBackgroundColor(Color.BLACK);
            toolPanel.addView(divider1, dividerLayoutParams);
            toolPanel.addView(okAndCancelPanel, layoutParams);

            ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOKClick(v);
                }
            });
            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClick(v);
                }
            });
        }

        public void onColorChanged(int color) {
            if (colorBar == null) {
                return;
            }
            colorBar.setBlockColor(color);
        }

        /**
         * Falls back to ORANGE until setUpFontAndColorPanel has stored the colour block. That is
         * also the block's own starting colour, so callers see the same value before and after
         * setup.
         */
        public int getColorBarInt() {
            if (colorBar == null) {
                return ORANGE;
            }
            return colorBar.getBlockColor();
        }

        /**
         * Adds the letter icon, which opens the text dialog, and the colour block, which opens the
         * colour popup. The local colorBar shadows the field and is stored in it only at the end.
         */
        private void setUpFontAndColorPanel(Context context, LinearLayout fontAndColorPanel) {

            fontAndColorPanel.setGravity(Gravity.CENTER_VERTICAL);

            FontIcon fontIcon = new FontIcon(context);
            // The icon is a fixed 80x80 pixels, not dp, which suits FontIcon's fixed text size and
            // offsets.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(80, 80);
            fontAndColorPanel.addView(fontIcon, lp);

            fontIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFontClick(v);
                }
            });

            ColorBlock colorBar = new ColorBlock(context);
            LinearLayout.LayoutParams colorBarLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            colorBarLp.leftMargin = (int) convertDpToPixel(10, context);
            fontAndColorPanel.addView(colorBar, colorBarLp);

            colorBar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onColorBlockClick(v);
                }
            });

            this.colorBar = colorBar;
        }

        /**
         * Two rows of equal height, each split into four equal cells. Every shape is its own click
         * listener, so tapping a cell starts a drag of a new copy of that shape.
         */
        private void setUpShapePanel(Context context, LinearLayout shapePanel) {

            LinearLayout line1 = new LinearLayout(context);
            LinearLayout line2 = new LinearLayout(context);

            LayoutParams shapeunitlp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
            shapeunitlp.weight = 1;

            shapePanel.addView(line1, shapeunitlp);
            shapePanel.addView(line2, shapeunitlp);

            LayoutParams line1_lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            line1_lp.weight = 1;
            line1.addView(new LineShape(context), line1_lp);
            line1.addView(new FatArrowShape(context), line1_lp);
            line1.addView(new WindingArrowShape(context), line1_lp);
            line1.addView(new OvalBubbleShape(context), line1_lp);

            LayoutParams line2_lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            line2_lp.weight = 1;
            line2.addView(new ThinArrowShape(context), line2_lp);
            line2.addView(new TriangleShape(context), line2_lp);
            line2.addView(new MarkShape(context), line2_lp);
            line2.addView(new ArcBubbleShape(context), line2_lp);
        }
    }

    /**
     * Draws a white outlined square with a bold "A". The text size and offsets are raw pixels,
     * chosen to fit the 80-pixel icon.
     */
    class FontIcon extends View {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Context context;

        public FontIcon(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void draw(Canvas canvas) {
            float strokeWidth = convertDpToPixel(1, context);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawRect(0, 0,
                    getWidth(), getHeight(), paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(70);
            paint.setFakeBoldText(true);

            // The baseline is 20 pixels above the bottom and the text starts 20 pixels from the
            // left, each shifted by the stroke width.
            canvas.drawText("A", 20 - strokeWidth, getHeight() - 20 + strokeWidth, paint);
        }
    }

    /**
     * A colour swatch drawn as three nested rectangles: a translucent grey base, a white frame
     * inset by outerFrameWidth, and the colour inset by both widths. It serves as the toolbar's
     * colour indicator and as each row of the colour list.
     */
    class ColorBlock extends View {
        float outerFrameWidth;
        float innerFrameWidth;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean active = true;
        int color = ORANGE;
        Context context;

        public ColorBlock(Context context) {
            super(context);
            this.context = context;
            outerFrameWidth = convertDpToPixel(2, context);
            innerFrameWidth = convertDpToPixel(2, context);
        }

        public void setBlockColor(int color) {
            this.color = color;
            invalidate();
        }

        public int getBlockColor() {
            return color;
        }

        public void active(boolean active) {
            this.active = active;
            invalidate();
        }

        /**
         * Overrides draw without calling super, so the view's own background is never drawn. For
         * example, at 160dpi both widths are 2px, so on a 100x50 block the white fills 2..98 by
         * 2..48 and the colour fills 4..96 by 4..46.
         */
        @Override
        public void draw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();

            paint.setColor(Color.GRAY);
            paint.setAlpha(204);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, w, h, paint);

            paint.setColor(Color.WHITE);
            // setAlpha runs after setColor, so the colour's own alpha is replaced: full for the
            // active swatch and 102 of 255 for the others.
            paint.setAlpha(active ? 255 : 102);
            canvas.drawRect(outerFrameWidth, outerFrameWidth,
                    w - outerFrameWidth, h - outerFrameWidth, paint);

            float mixInnerFrameWidth = outerFrameWidth + innerFrameWidth;
            paint.setColor(color);
            paint.setAlpha(active ? 255 : 102);
            canvas.drawRect(
                    mixInnerFrameWidth, mixInnerFrameWidth,
                    w - mixInnerFrameWidth, h - mixInnerFrameWidth,
                    paint);
        }
    }

    /**
     * A list of the seven preset colours, each row a ColorBlock. The caller sets blockWidth and
     * blockHeight so that rows match the tapped block.
     */
    class ColorListView extends ListView {
        int blockWidth;
        int blockHeight;

        InnerAdapter adapter = new InnerAdapter();

        public ColorListView(Context context) {
            super(context);
            adapter.colors.add(ORANGE);
            adapter.colors.add(RED);
            adapter.colors.add(YELLOW);
            adapter.colors.add(WHITE);
            adapter.colors.add(BLUE);
            adapter.colors.add(GREEN);
            adapter.colors.add(PURPLE);

            setAdapter(adapter);
        }

        /**
         * The given colour is the one highlighted. The adapter compares by int value, so a colour
         * not in the list simply leaves every row dimmed.
         */
        public void setActive(Integer active) {
            adapter.active(active);
        }

        class InnerAdapter extends BaseAdapter {

            ArrayList<Integer> colors = new ArrayList<Integer>();
            Integer active;

            public void active(Integer active) {
                this.active = active;
                notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                return colors.size();
            }

            @Override
            public Object getItem(int position) {
                return colors.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            /**
             * New rows are built at the requested block size. Recycled rows are reused as they
             * are, since every row in this list is a ColorBlock. Both kinds of row get their
             * colour and their active state set again.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                ColorBlock block;
                if (view == null) {
                    block = new ColorBlock(context);
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(blockWidth, blockHeight);
                    block.setLayoutParams(lp);
                    view = block;
                } else {
                    block = (ColorBlock) view;
                }
                block.setBlockColor(colors.get(position));
                block.active(active != null && active.compareTo(colors.get(position)) == 0);
                return view;
            }
        }

    }

    /**
     * A toolbar or panel item drawn with a white 1dp stroke. Subclasses draw their figure in
     * drawPlus, and the base class adds corner brackets while the item is active. Clicking it
     * starts a drag of a new copy from dragArchorView.
     */
    abstract class Shape extends View implements OnClickListener {
        protected float strokeWidth;
        protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        protected Context context;
        protected boolean active = false;
        protected Path activePath = new Path();

        public Shape(Context context) {
            super(context);
            this.context = context;
            strokeWidth = convertDpToPixel(1, context);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            setOnClickListener(this);
        }

        /**
         * Replacing draw without calling super skips the background, so only the figure and the
         * brackets appear.
         */
        @Override
        public void draw(Canvas canvas) {
            drawPlus(canvas);
            drawBorderWhenActive(this, canvas);
        }

        abstract void drawPlus(Canvas canvas);

        /**
         * Takes the view to measure as a parameter, so TextViewPlus can reuse it through a
         * MockShape with the text view's own size. Each bracket spans a quarter of the width and a
         * quarter of the height, matching the corner zones that DrawPanel uses for resizing.
         */
        public void drawBorderWhenActive(View view, Canvas canvas) {
            if (!active) {
                return;
            }
            int w = view.getWidth();
            int h = view.getHeight();

            // left top border
            activePath.reset();
            activePath.moveTo(0, h / 4.0f);
            activePath.rLineTo(0, -h / 4.0f);
            activePath.rLineTo(w / 4.0f, 0);
            canvas.drawPath(activePath, paint);

            // right top border
            activePath.reset();
            activePath.moveTo(w * 3 / 4.0f, 0);
            activePath.rLineTo(w / 4.0f, 0);
            activePath.rLineTo(0, h / 4.0f);
            canvas.drawPath(activePath, paint);

            // bottom right border
            activePath.reset();
            activePath.moveTo(w, h * 3 / 4.0f);
            activePath.rLineTo(0, h / 4.0f);
            activePath.rLineTo(-w / 4.0f, 0);
            canvas.drawPath(activePath, paint);

            // bottom left border
            activePath.reset();
            activePath.moveTo(w / 4.0f, h);
            activePath.rLineTo(-w / 4.0f, 0);
            activePath.rLineTo(0, -h / 4.0f);
            canvas.drawPath(activePath, paint);
        }

        /**
         * Calls invalidate so the brackets appear or vanish on the next frame.
         */
        public void setActive(boolean active) {
            this.active = active;
            invalidate();
        }

        /**
         * Gives haptic feedback, logs where the tapped view sits on screen, and hands a new copy
         * to dragInit. The copy, not the toolbar cell, is what gets dragged and dropped.
         */
        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            Rect rect = new Rect();
            v.getGlobalVisibleRect(rect);
            Log.d(TAG, "global visible rect: " + rect);
            View dragTarget = dragArchorView();
            dragTarget.setOnLongClickListener(null);
            dragInit(dragTarget);
        }

        abstract View dragArchorView();
    }

    /**
     * A diagonal line across the largest centred square that fits in the view.
     */
    class LineShape extends Shape {
        public LineShape(Context context) {
            super(context);
        }

        /**
         * For example, at w=100 and h=60 the line runs from (20,0) to (80,60).
         */
        @Override
        void drawPlus(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (w > h) {
                canvas.drawLine(((w - h) / 2), 0, (getWidth() - (w - h) / 2), getHeight(), paint);
            } else {
                canvas.drawLine(0, (h - w) / 2, getWidth(), (getHeight() - (h - w) / 2), paint);
            }
        }

        @Override
        View dragArchorView() {
            return new LineShape(context);
        }
    }

    /**
     * An outlined block arrow pointing right, sized by the shorter side: the shaft is 0.6 of that
     * length and the head 0.4, with thickness one fifth.
     */
    class FatArrowShape extends Shape {

        Path path = new Path();

        public FatArrowShape(Context context) {
            super(context);
        }

        /**
         * When the view is wider than it is tall, the arrow is centred horizontally. For example,
         * at 100x50 the length is 50, the thickness 10 and the shaft 30. The outline runs (25,20),
         * (55,20), (55,10), tip (75,25), (55,40), (55,30), (25,30), then back to the start.
         */
        @Override
        void drawPlus(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            if (width > height) {
                int length = height;
                int thickness = length / 5;
                int lineLength = (int) (0.6f * length);

                path.reset();
                path.moveTo((width - length) / 2, (length - thickness) / 2);
                path.rLineTo(lineLength, 0);
                path.rLineTo(0, -thickness);
                path.rLineTo(length * 0.4f, length * 0.3f);
                path.rLineTo(-length * 0.4f, length * 0.3f);
                path.rLineTo(0, -thickness);
                path.rLineTo(-lineLength, 0);
                path.rLineTo(0, -thickness);
                path.close();

                canvas.drawPath(path, paint);

                return;
            }

            // When the view is not wider than it is tall, the length is the width and the arrow
            // starts at x=0. The extra (height - width)/2 centres it vertically.
            int length = width;
            int thickness = length / 5;
            int lineLength = (int) (0.6f * length);

            path.reset();
            path.moveTo(0, (width - thickness) / 2 + (height - width) / 2);
            path.rLineTo(lineLength, 0);
            path.rLineTo(0, -thickness);
            path.rLineTo(length * 0.4f, length * 0.3f);
            path.rLineTo(-length * 0.4f, length * 0.3f);
            path.rLineTo(0, -thickness);
            path.rLineTo(-lineLength, 0);
            path.rLineTo(0, -thickness);
            path.close();

            canvas.drawPath(path, paint);
        }

        @Override
        View dragArchorView() {
            return new FatArrowShape(context);
        }

    }

    /**
     * A curved arrow. Only the case where the view is wider than it is tall builds a path.
     */
    class WindingArrowShape extends Shape {

        Path path = new Path();
        RectF rect = new RectF();

        public WindingArrowShape(Context context) {
            super(context);
        }

        @Override
        void drawPlus(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            if (width > height) {
                int length = height;
                int thickness = length / 5;

                path.reset();

                path.moveTo((width - length) / 2 + length / 2, length);
                rect.setEmpty();
                rect.set((width - length) / 2, thickness, (width - (width - length) / 2), length);
                // addArc begins a new contour. The arc starts at the bottom of its oval, which is
                // angle -270, the same as 90, and sweeps 180 degrees through the left side to the
                // top. The straight segments after it continue from the arc's end point.
                path.addArc(rect, -270, 180);
                path.rLineTo(0, -thickness);
                path.rLineTo((width - (width - length) / 2) / 2, length * 0.3f);
                path.rLineTo(-(width - (width - length) / 2) / 2, length * 0.3f);
                path.rLineTo(0, -thickness);

                // The closing quadratic curve uses half the length both for its control offset and
                // for its horizontal end offset.
                float controllDelta = length / 2.0f;
                path.rQuadTo(-length / 2.0f, controllDelta, controllDelta, length);

                path.close();

                canvas.drawPath(path, paint);
                return;
            }

            int length = width;
            int thickness = length / 5;
            path.reset();
        }

        @Override
        View dragArchorView() {
            return new WindingArrowShape(context);
        }

    }

    /**
     * A thin open-headed arrow pointing right. The shaft is 0.4 of the shorter side and the head
     * reaches 0.6 further.
     */
    class ThinArrowShape extends Shape {

        Path path = new Path();

        public ThinArrowShape(Context context) {
            super(context);
        }

        /**
         * For example, at 100x50 the length is 50, the thickness 10 and the shaft 20. The outline
         * runs (25,20), (45,20), (35,10), (45,10), tip (75,25), (45,40), (35,40), (45,30),
         * (25,30), then back to the start.
         */
        @Override
        void drawPlus(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            if (width > height) {
                int length = height;
                int thickness = length / 5;
                int lineLength = (int) (0.4f * length);

                path.reset();
                path.moveTo((width - length) / 2, (length - thickness) / 2);
                path.rLineTo(lineLength, 0);
                path.rLineTo(-thickness, -thickness);
                path.rLineTo(thickness, 0);
                path.rLineTo(length * 0.6f, length * 0.3f);
                path.rLineTo(-length * 0.6f, length * 0.3f);
                path.rLineTo(-thickness, 0);
                path.rLineTo(thickness, -thickness);
                path.rLineTo(-lineLength, 0);
                path.rLineTo(0, -thickness);
                path.close();

                canvas.drawPath(path, paint);
            }
        }

        @Override
        View dragArchorView() {
            return new ThinArrowShape(context);
        }

    }

    /**
     * A speech bubble: an oval over the top 80% of the view with a short tail below.
     */
    class OvalBubbleShape extends Shape {
        Path path = new Path();
        RectF rect = new RectF();

        public OvalBubbleShape(Context context) {
            super(context);
        }

        @Override
        void drawPlus(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            float width = paint.getStrokeWidth();
            if (w > h) {
                rect.setEmpty();
                // Insetting by the stroke width keeps the outer half of the stroke inside the view
                // bounds.
                rect.set(width, width, getWidth() - width, getHeight() * 0.8f - width);

                path.reset();
                // The arc starts at 100 degrees, just left of the bottom centre, and sweeps 340
                // degrees to 80 degrees. This leaves a 20-degree gap at the bottom where the tail
                // sits.
                path.addArc(rect, -260, 340);
                path.rQuadTo(0, 0, -h * 0.2f, h * 0.2f);
                path.close();
                canvas.drawPath(path, paint);
                return;
            }

        }

        @Override
        View dragArchorView() {
            return new OvalBubbleShape(context);
        }
    }

    /**
     * An upward triangle inside the centred h-by-h square. Its base is raised by the stroke width
     * so the bottom edge is not cut off.
     */
    class TriangleShape extends Shape {
        Path path = new Path();

        public TriangleShape(Context context) {
            super(context);
        }

        @Override
        void drawPlus(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();

            float strokeWidth = paint.getStrokeWidth();
            if (w > h) {
                float deltaMargin = (w - h) / 2.0f;
                path.reset();
                path.moveTo(deltaMargin, h - strokeWidth);
                path.lineTo(h / 2.0f + deltaMargin, 0);
                path.lineTo(deltaMargin + h, h - strokeWidth);
                path.close();
                canvas.drawPath(path, paint);
                return;
            }
        }

        @Override
        View dragArchorView() {
            return new TriangleShape(context);
        }
    }

    /**
     * A check mark made of two thin closed triangles that share the bottom-centre point: a short
     * left stroke and a long right stroke.
     */
    class MarkShape extends Shape {
        Path path = new Path();

        public MarkShape(Context context) {
            super(context);
        }

        @Override
        void drawPlus(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();

            if (w > h) {

                path.reset();
                // For example, at w=100 and h=60 the left triangle is (50,60), (20,40), (30,30),
                // and the right one is (50,60), (80,20), (80,0).
                path.moveTo(h / 2.0f + (w - h) / 2.0f, h);
                // vector path
                path.rLineTo(-h / 2.0f, -h / 3.0f);
                path.rLineTo(h / 6.0f, -h / 6.0f);
                path.close();

                canvas.drawPath(path, paint);

                path.reset();
                path.moveTo(h / 2.0f + (w - h) / 2.0f, h);
                // vector path
                path.rLineTo(h / 2.0f, -2.0f * h / 3.0f);
                path.rLineTo(0, -h / 3.0f);
                path.close();

                canvas.drawPath(path, paint);

                return;
            }
        }

        @Override
        View dragArchorView() {
            return new MarkShape(context);
        }
    }

    /**
     * A speech bubble made of a rounded rectangle over the top 80% of the view, with a V-shaped
     * tail cut into its bottom edge.
     */
    class ArcBubbleShape extends Shape {

        private static final float RADIUS = 5.0f;
        Path path = new Path();
        RectF rect = new RectF();
        /**
         * SRC_OUT is used for one pass of the tail stroke. It is cleared again straight away so
         * the border brackets and later frames draw in the normal mode.
         */
        private final PorterDuffXfermode MODE = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

        public ArcBubbleShape(Context context) {
            super(context);
        }

        @Override
        void drawPlus(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            float strokeWidth = paint.getStrokeWidth();
            if (w > h) {
                // outer round rect
                path.reset();
                rect.setEmpty();
                rect.set(strokeWidth, strokeWidth, w - strokeWidth, h * 0.8f - strokeWidth);
                path.addRoundRect(rect, RADIUS, RADIUS, Path.Direction.CW);
                path.close();
                canvas.drawPath(path, paint);

                // bubble tail
                canvas.save();
                rect.setEmpty();
                // Clips to a small box straddling the rectangle's bottom edge. For example, at
                // 100x50 with a 2px stroke, the box is x 32..70.5 and y 36..48, and the V runs
                // from (70.5,36) down to (51.25,48) and back up to (32,36).
                rect.set(h * 0.6f + strokeWidth, h * 0.8f - strokeWidth * 2, w - strokeWidth - h * 0.55f, h - strokeWidth);
                canvas.clipRect(rect);

                path.reset();
                path.moveTo(rect.right, rect.top);
                path.rLineTo(-rect.width() / 2.0f, rect.height());
                path.rLineTo(-rect.width() / 2.0f, -rect.height());
                // Xfermode
                paint.setXfermode(MODE);
                canvas.drawPath(path, paint);
                paint.setXfermode(null);

                // drawColor fills only the clipped box, covering that part of the rectangle's
                // bottom edge with the toolbar colour before the tail is stroked again on top.
                canvas.drawColor(TOOLBAR_COLOR);
                canvas.drawPath(path, paint);

                // Restores the clip saved before the tail was drawn, so later drawing, including
                // the active brackets, is not limited to the tail box.
                canvas.restore();
                return;
            }

        }

        @Override
        View dragArchorView() {
            return new ArcBubbleShape(context);
        }

    }

    /**
     * Scales by densityDpi/160, where 160dpi is one pixel per dp. For example, 10dp at 480dpi
     * gives 30 pixels. The result is a float, and callers cast it to int, which truncates it.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * The inverse of convertDpToPixel. For example, 30 pixels at 480dpi gives 10dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * The colours are parsed once as ARGB ints. TOOLBAR_COLOR carries its own alpha, so the tool
     * panel and the bubble tail's fill are translucent.
     */
    private static final int TOOLBAR_COLOR = Color.parseColor("#66ffffff");
    private static final int ORANGE = Color.parseColor("#f28930");
    private static final int RED = Color.parseColor("#e7422c");
    private static final int YELLOW = Color.parseColor("#fddc33");
    private static final int WHITE = Color.parseColor("#ffffff");
    private static final int BLUE = Color.parseColor("#404d8d");
    private static final int GREEN = Color.parseColor("#79b63c");
    private static final int PURPLE = Color.parseColor("#684825");

    /**
     * A figure that draws nothing. It exists so that a text label can borrow the base class's
     * bracket drawing.
     */
    class MockShape extends Shape {

        public MockShape(Context context) {
            super(context);
        }

        @Override
        void drawPlus(Canvas canvas) {

        }

        @Override
        View dragArchorView() {
            return null;
        }

    }

    /**
     * A text label that shows the same corner brackets as shapes while DrawPanel has it selected.
     */
    class TextViewPlus extends TextView {

        MockShape mockShape;

        public TextViewPlus(Context context) {
            super(context);
            mockShape = new MockShape(context);
        }

        /**
         * The MockShape is never attached to a window, so invalidating it does not redraw
         * anything. This view must invalidate itself for the brackets to change.
         */
        public void setActive(boolean active) {
            mockShape.setActive(active);
            invalidate();
        }

        /**
         * The text is drawn first and the brackets over it, measured to this view's size.
         */
        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            mockShape.drawBorderWhenActive(this, canvas);
        }

    }

}
