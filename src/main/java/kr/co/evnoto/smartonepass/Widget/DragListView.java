/*
 * A ListView whose rows are reordered by dragging from a handle at the left of each row. On
 * ACTION_DOWN near a row's drag handle, onInterceptTouchEvent snapshots the row into a floating
 * ImageView added through the WindowManager and records where the drag started. onTouchEvent then
 * moves that image with the finger, resizes rows to show where it would land, and scrolls near the
 * edges. On release, the beacon list of the drop listener, which must be a
 * LobbySettingListActivity, is reordered and saved as JSON under the widget's key, and both widget
 * providers are asked to update. Dragging only happens while a drag or drop listener is set.
 */
package kr.co.evnoto.smartonepass.Widget;

import app.widget.DoorAreaListWidgetProvider;
import app.widget.OnepassWidgetProvider;

import app.api.PrefsStore;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;

public class DragListView extends ListView {
    /**
     * Set when a drag starts and used to move the floating image on each event.
     */
    public WindowManager windowManager;
    /**
     * Window position of the floating image; only its y changes as the finger moves.
     */
    public WindowManager.LayoutParams dragLayoutParams;
    public DropListener dropListener;
    public DragListener dragListener;
    /**
     * Floating row snapshot; it is non-null only while a drag is in progress, and that is what
     * onTouchEvent checks.
     */
    public ImageView dragView;
    /**
     * Bitmap shown by dragView; it is recycled in removeDragView.
     */
    public Bitmap dragBitmap;
    /**
     * Scratch rectangle reused for the handle's drawing rect and for child hit rects, so that no
     * Rect is allocated per event.
     */
    public final Rect hitRect = new Rect();
    // position the drag started from
    public int dragPosition;
    // position the dragged row would currently be dropped at
    public int dropPosition;
    /**
     * List height captured at drag start; it sets the auto-scroll zones.
     */
    public int listHeight;
    /**
     * Distance from the top of the touched row to the finger, so the image keeps the same grip as
     * the finger moves.
     */
    public int touchOffsetY;
    /**
     * Difference between screen y and view y at drag start; adding it turns a view y into the
     * window y of the floating image.
     */
    public int rawYOffset;
    public final int touchSlop;
    /**
     * The finger must go above autoScrollTop to scroll up, or below autoScrollBottom to scroll
     * down.
     */
    public int autoScrollTop;
    public int autoScrollBottom;
    public final Context context;

    /**
     * Height given to the row where the gap opens while dragging.
     */
    public final int gapHeight;

    /**
     * Normal row height, restored on every visible row after a drop.
     */
    public final int itemHeight;

    /**
     * These are empty marker interfaces: only whether a listener is set matters here, and the drop
     * listener is cast to LobbySettingListActivity on release.
     */
    public interface DragListener {
    }

    public interface DropListener {
    }

    public DragListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.context = context;
        Resources resources = getResources();
        this.itemHeight = resources.getDimensionPixelSize(R.dimen.widget_door_list_item_height);
        this.gapHeight = resources.getDimensionPixelSize(R.dimen.widget_door_list_item_gap_height);
    }

    /**
     * Takes the floating image out of the window and recycles its bitmap; each step is skipped
     * when its field is already null.
     */
    public final void removeDragView() {
        if (this.dragView != null) {
            ((WindowManager) this.context.getSystemService("window")).removeView(this.dragView);
            this.dragView.setImageDrawable(null);
            this.dragView = null;
        }
        Bitmap bitmap = this.dragBitmap;
        if (bitmap != null) {
            bitmap.recycle();
            this.dragBitmap = null;
        }
    }

    @Override // android.widget.AbsListView, android.view.ViewGroup
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Only an ACTION_DOWN with a listener set can begin a drag; every other event gets the
        // default handling.
        if ((this.dragListener != null || this.dropListener != null) && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            int pointToPosition = pointToPosition(x, y);
            if (pointToPosition != -1) {
                // Converts the adapter position into a child index, because getChildAt counts only
                // the visible rows.
                ViewGroup viewGroup = (ViewGroup) getChildAt(pointToPosition - getFirstVisiblePosition());
                this.touchOffsetY = y - viewGroup.getTop();
                this.rawYOffset = ((int) motionEvent.getRawY()) - y;
                View view = viewGroup.findViewById(R.id.widget_door_list_item_drag_handle);
                Rect rect = this.hitRect;
                view.getDrawingRect(rect);
                // The drawing rect is in the handle's own coordinates, so a drag starts only when
                // x is less than twice the handle's width; for example, a 40 px handle accepts x
                // below 80.
                if (x < rect.right * 2) {
                    viewGroup.setDrawingCacheEnabled(true);
                    // The row's rendered image becomes the floating snapshot.
                    Bitmap createBitmap = Bitmap.createBitmap(viewGroup.getDrawingCache());
                    // Any earlier floating image is removed first, so that only one is in the
                    // window.
                    removeDragView();
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    this.dragLayoutParams = layoutParams;
                    layoutParams.gravity = Gravity.TOP;
                    layoutParams.x = 0;
                    // Places the image at the row's top in screen coordinates: the row's top in
                    // the view plus rawYOffset.
                    layoutParams.y = (y - this.touchOffsetY) + this.rawYOffset;
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.flags = 408;
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    layoutParams.windowAnimations = 0;
                    ImageView imageView = new ImageView(this.context);
                    imageView.setBackgroundColor(Color.parseColor("#e0103010"));
                    imageView.setImageBitmap(createBitmap);
                    this.dragBitmap = createBitmap;
                    WindowManager windowManager = (WindowManager) this.context.getSystemService("window");
                    this.windowManager = windowManager;
                    windowManager.addView(imageView, this.dragLayoutParams);
                    this.dragView = imageView;
                    // Drag and drop both start at the touched row, so a release without movement
                    // puts the beacon back at its own index.
                    this.dropPosition = pointToPosition;
                    this.dragPosition = pointToPosition;
                    int height = getHeight();
                    this.listHeight = height;
                    int slop = this.touchSlop;
                    // The auto-scroll bounds start at least a touch slop away from the finger, so
                    // a drag begun in the top or bottom third does not scroll at once; for
                    // example, height 900, slop 16 and y 100 give a top of 84 and a bottom of 600.
                    this.autoScrollTop = Math.min(y - slop, height / 3);
                    this.autoScrollBottom = Math.max(y + slop, (this.listHeight * 2) / 3);
                    // The event is not intercepted; onTouchEvent carries the drag for as long as
                    // dragView is set.
                    return false;
                }
                // A touch away from the handle clears dragView, so onTouchEvent falls back to
                // normal list handling.
                this.dragView = null;
            }
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override // android.widget.ListView, android.widget.AbsListView, android.view.View
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // Without a listener or an active drag, the list behaves normally.
        if ((this.dragListener == null && this.dropListener == null) || this.dragView == null) {
            return super.onTouchEvent(motionEvent);
        }
        int action = motionEvent.getAction();
        int itemHeight = this.itemHeight;
        Rect rect = this.hitRect;
        // ACTION_DOWN and ACTION_MOVE fall through to the drag handling below
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            // During a drag, actions other than down, move, up and cancel are consumed and
            // ignored.
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return true;
            }
            this.dragView.getDrawingRect(rect);
            // Both release and cancel remove the floating image and apply the drop below.
            removeDragView();
            if (this.dropListener != null) {
                int target = this.dropPosition;
                // The move is only applied when the drop position is a valid adapter index.
                if (target >= 0 && target < getCount()) {
                    int from = this.dragPosition;
                    int to = this.dropPosition;
                    // The drop listener is used directly as a LobbySettingListActivity, for its
                    // beacons, gson, appWidgetId and adapter.
                    LobbySettingListActivity lobbySettingListActivity = (LobbySettingListActivity) this.dropListener;
                    Log.d("LobbySettingListActivity", "drop form : " + from + " / to : " + to);
                    Beacon beacon = lobbySettingListActivity.beacons.get(from);
                    // Removing and then inserting moves the beacon: for [A, B, C] from 0 to 2, the
                    // removal gives [B, C] and inserting at 2 gives [B, C, A].
                    lobbySettingListActivity.beacons.remove(from);
                    lobbySettingListActivity.beacons.add(to, beacon);
                    JsonArray jsonArray = new JsonArray();
                    // Every beacon is written as name, ipAddr and newId in its new order, under
                    // the same key that LobbyAddListActivity saves to.
                    for (int index = 0; lobbySettingListActivity.beacons.size() > index; index++) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("name", lobbySettingListActivity.beacons.get(index).getName());
                        jsonObject.addProperty("ipAddr", lobbySettingListActivity.beacons.get(index).getIpAddr());
                        jsonObject.addProperty("newId", lobbySettingListActivity.beacons.get(index).getNewId());
                        jsonArray.add(jsonObject);
                    }
                    PrefsStore.putString("door_area_list" + lobbySettingListActivity.appWidgetId, lobbySettingListActivity.gson.toJson(jsonArray));
                    // Both widget providers get an APPWIDGET_UPDATE broadcast only after the new
                    // order is stored.
                    Intent intent = new Intent(lobbySettingListActivity, DoorAreaListWidgetProvider.class);
                    intent.setPackage(lobbySettingListActivity.getPackageName());
                    intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                    lobbySettingListActivity.sendBroadcast(intent);
                    Intent intent2 = new Intent(lobbySettingListActivity, OnepassWidgetProvider.class);
                    intent2.setPackage(lobbySettingListActivity.getPackageName());
                    intent2.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                    lobbySettingListActivity.sendBroadcast(intent2);
                    lobbySettingListActivity.adapter.notifyDataSetInvalidated();
                }
            }
            // restore every row to its normal height, laying out again when the rows run out
            for (int index = 0; ; index++) {
                View childAt = getChildAt(index);
                // When the visible rows run out, one layout pass is forced in case the adapter
                // change produced more children; the loop ends only when that pass still gives
                // none.
                if (childAt == null) {
                    layoutChildren();
                    childAt = getChildAt(index);
                    if (childAt == null) {
                        return true;
                    }
                }
                ViewGroup.LayoutParams layoutParams = childAt.getLayoutParams();
                layoutParams.height = itemHeight;
                childAt.setLayoutParams(layoutParams);
                childAt.setVisibility(View.VISIBLE);
            }
        }
        motionEvent.getX();
        int y = (int) motionEvent.getY();
        WindowManager.LayoutParams layoutParams = this.dragLayoutParams;
        // The floating image follows the finger and keeps the grip offset recorded at drag start.
        layoutParams.y = (y - this.touchOffsetY) + this.rawYOffset;
        this.windowManager.updateViewLayout(this.dragView, layoutParams);
        // The hit test uses a point 32 px above the image's top edge, so the row found is the one
        // the image is sliding under.
        int targetY = (y - this.touchOffsetY) - 32;
        int position = -1;
        // Visible children are scanned from the last one upward; the first whose hit rect contains
        // x 0 and targetY names the row under that point.
        int childIndex = getChildCount() - 1;
        while (true) {
            if (childIndex < 0) {
                break;
            }
            View childAt = getChildAt(childIndex);
            childAt.getHitRect(rect);
            if (rect.contains(0, targetY)) {
                position = getFirstVisiblePosition() + childIndex;
                break;
            }
            childIndex--;
        }
        if (position >= 0) {
            // A hit at or above the drag origin targets the slot after that row; for example, with
            // dragPosition 3, hitting row 1 gives 2. Below the origin no shift is needed, because
            // once the dragged beacon is removed, the hit row's index already names the slot after
            // it.
            if (position <= this.dragPosition) {
                position++;
            }
        } else if (targetY < 0) {
            // Above the list top the target is the first visible row (the row above it, moved down
            // one as above), not the first row of a scrolled list.
            position = getFirstVisiblePosition();
        }
        // When no row is hit and the point is not above the list, position stays -1 and this event
        // changes nothing.
        if (position >= 0) {
            // Rows are only resized on ACTION_DOWN and when the target slot changes.
            if (action == MotionEvent.ACTION_DOWN || position != this.dropPosition) {
                if (this.dragListener != null) {
                    Log.d("LobbySettingListActivity", "drag form : " + this.dropPosition + " / to : " + position);
                }
                this.dropPosition = position;
                // gapIndex is the child index of the row that takes the gap height; for drops
                // below the origin it moves one child further down, matching the shift above.
                int gapIndex = position - getFirstVisiblePosition();
                if (this.dropPosition > this.dragPosition) {
                    gapIndex++;
                }
                // If the dragged row has scrolled off screen, this is null, and no child matches
                // it in the loop.
                View draggedChild = getChildAt(this.dragPosition - getFirstVisiblePosition());
                for (int index = 0; getChildAt(index) != null; index++) {
                    if (getChildAt(index).equals(draggedChild)) {
                        int height = 1;
                        int visibility = View.VISIBLE;
                        // The dragged row shrinks to 1 px while the target is elsewhere; over its
                        // own slot it keeps full height but is hidden, leaving an empty space
                        // where it was.
                        if (this.dropPosition == this.dragPosition) {
                            height = itemHeight;
                            visibility = View.INVISIBLE;
                        }
                        getChildAt(index).getLayoutParams().height = height;
                        getChildAt(index).setLayoutParams(getChildAt(index).getLayoutParams());
                        getChildAt(index).setVisibility(visibility);
                    } else {
                        int height = itemHeight;
                        // The gap row takes gapHeight unless the target is the last position.
                        if (index == gapIndex && this.dropPosition < getCount() - 1) {
                            height = this.gapHeight;
                        }
                        getChildAt(index).getLayoutParams().height = height;
                        getChildAt(index).setLayoutParams(getChildAt(index).getLayoutParams());
                        getChildAt(index).setVisibility(View.VISIBLE);
                    }
                }
            }
            int height = this.listHeight;
            int upperThird = height / 3;
            // Once the finger leaves the start zones, the bounds fall back to the list's upper and
            // lower thirds.
            if (y >= upperThird) {
                this.autoScrollTop = upperThird;
            }
            int lowerThird = (height * 2) / 3;
            if (y <= lowerThird) {
                this.autoScrollBottom = lowerThird;
            }
            int scrollStep = 0;
            // Below the lower bound, the list scrolls 4 px per event, or 16 px past halfway to the
            // bottom; for example, with height 900 and a bound of 600, y 700 gives 4 and y 800
            // gives 16. Above the top bound the steps are -4, or -16 below top / 2.
            if (y > this.autoScrollBottom) {
                if (y > (this.autoScrollBottom + this.listHeight) / 2) {
                    scrollStep = 16;
                } else {
                    scrollStep = 4;
                }
            } else {
                int top = this.autoScrollTop;
                if (y < top) {
                    if (y < top / 2) {
                        scrollStep = -16;
                    } else {
                        scrollStep = -4;
                    }
                }
            }
            if (scrollStep != 0) {
                // Scrolling is anchored on the row at the list's vertical middle; if that point
                // falls between rows, a point 64 px plus the divider height lower is tried.
                int pointToPosition = pointToPosition(0, this.listHeight / 2);
                if (pointToPosition == -1) {
                    pointToPosition = pointToPosition(0, (this.listHeight / 2) + getDividerHeight() + 64);
                }
                View childAt = getChildAt(pointToPosition - getFirstVisiblePosition());
                // If neither point finds a row, there is no scroll on this event.
                if (childAt != null) {
                    // Moving the anchor row's top up by a positive step scrolls the content up; a
                    // negative step scrolls it down.
                    setSelectionFromTop(pointToPosition, childAt.getTop() - scrollStep);
                }
            }
        }
        // Every event during a drag is consumed.
        return true;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }
}
