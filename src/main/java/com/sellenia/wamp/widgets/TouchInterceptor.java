/*
 * A ListView that lets rows be reordered by dragging a grabber view, and lets a tap on a delete
 * view report a removal. On a down touch over the grabber, onInterceptTouchEvent copies the row
 * into a bitmap and shows it as a floating ImageView added through the WindowManager. onTouchEvent
 * then moves that image with the finger, picks the target position, resizes rows to open a gap,
 * and scrolls near the edges. On up or cancel it removes the image and reports the move.
 * Reordering works only while a drag or drop listener is set, and setHasHeader(true) lowers every
 * reported position by one.
 */
package com.sellenia.wamp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sellenia.wamp.R;

public class TouchInterceptor extends ListView {
    
    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DragListener dragListener;
    private DropListener dropListener;
    private RemoveListener removeListener;

    private ImageView dragView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private Bitmap dragBitmap;

    /**
     * Distance from the touched row's top to the finger, fixed at the down event. It keeps the
     * floating image held at the same point.
     */
    private int dragPointYInItem;
    /**
     * Raw screen coordinate minus view-local coordinate. It places the floating window in screen
     * space.
     */
    private int coordinatesXOffset;
    private int coordinatesYOffset;
    
    private int dragItemStartPos; //item start position will not move while dragging
    /**
     * Adapter position where the dragged row would land, updated on each move.
     */
    private int dragItemPos;
    
    private int dragndropBackgroundColor;

    private int itemHeightNormal;
    private int itemHeightExpanded;
    /**
     * Row height measured at the down event. Half of it centres the target hit test, and double it
     * is the height of the gap row.
     */
    private int itemHeightHalf;

    private int deleteButtonId;
    private int reorderGrabberId;

    private final int scaledTouchSlop;

    /**
     * Auto-scroll zones: a finger below lowerBound scrolls down, and a finger above upperBound
     * scrolls up.
     */
    private int upperBound;
    private int lowerBound;
    private int totalHeight;
    
    private boolean hasHeader;
    
    /**
     * Set when a down touch lands in the delete area. While it is set, onTouchEvent ignores all
     * events.
     */
    private boolean isDeleting;
    
    private Context context;
    
    private GestureDetector gestureDetector;
    
    /**
     * Pixels the list shifts per touch event while scrolling during a drag.
     */
    private static final int       SLOW_SPEED_SCROLLING = 8;
    private static final int       FAST_SPEED_SCROLLING = 40; 

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        deleteButtonId = -1;
        reorderGrabberId = -1;
        dragndropBackgroundColor = Color.TRANSPARENT;

        this.isDeleting = false;    

        this.context = context;
        
        scaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        
        // "window" is the value of Context.WINDOW_SERVICE.
        this.windowManager = (WindowManager)context.getSystemService("window");
        
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchInterceptor, 0, 0);

            // The ids are fixed resources, not attributes. Only the drag background color is read,
            // defaulting to transparent. Without attrs the ids stay -1.
            this.deleteButtonId = R.id.deleteButton;
            this.reorderGrabberId = R.id.reorderGrabber;
            this.dragndropBackgroundColor = a.getColor(R.styleable.TouchInterceptor_dragNDropBackground, Color.TRANSPARENT);
            a.recycle();
        }       

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.dragListener == null && this.dropListener == null) {
            return super.onInterceptTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                int x = (int)ev.getX();
                int y = (int)ev.getY();
                
                int itemNumber = pointToPosition(x, y);
                if (itemNumber == AdapterView.INVALID_POSITION) {
                    break;
                }
                
                // Converts the adapter position to a child index among the attached rows.
                View item = getChildAt(itemNumber - getFirstVisiblePosition());

                dragPointYInItem = y - item.getTop();
                coordinatesYOffset = ((int)ev.getRawY()) - y;
                coordinatesXOffset = ((int)ev.getRawX()) - x;
                itemHeightNormal = item.getHeight();
                itemHeightHalf = itemHeightNormal/2;
                itemHeightExpanded = itemHeightNormal*2;
                
                View dragGrabberView = item.findViewById(reorderGrabberId);
                View deleteButtonView = item.findViewById(deleteButtonId);

                if (dragGrabberView != null) {
                    Rect bounds = new Rect();
                    bounds.left = dragGrabberView.getLeft() - dragGrabberView.getPaddingLeft();
                    bounds.right = item.getRight();
                    bounds.top = 0;
                    bounds.bottom = item.getHeight();
                    
                    // Hit test in mixed coordinates: x is list-local and y is relative to the
                    // row's top.
                    if (bounds.contains(x, dragPointYInItem)) {
                        this.isDeleting = false;
                        
                        if (x >= 0 && x < (bounds.right * 2)) {
                            item.setDrawingCacheEnabled(true);
                            // The drawing cache is copied so the bitmap stays valid after the
                            // cache is turned off on the next line.
                            Bitmap bm = Bitmap.createBitmap(item.getDrawingCache());
                            item.setDrawingCacheEnabled(false);
                            
                            startDragging(bm, y);

                            dragItemPos = itemNumber;
                            dragItemStartPos = dragItemPos;
                            
                            this.totalHeight = getHeight();
                            // With height 900, y 200 and slop 16, upper is min(184, 300) = 184 and
                            // lower is max(216, 600) = 600. A drag that starts near an edge
                            // therefore does not scroll at once.
                            upperBound = Math.min(y - scaledTouchSlop, totalHeight/3);
                            lowerBound = Math.max(y + scaledTouchSlop, 2*totalHeight/3);
                            // The event is not intercepted and super is not called, so the list's
                            // own intercept logic is bypassed for this down touch.
                            return false;
                        } else {
                            stopDragging();
                        }
                    }
                    
                    bounds = new Rect();
                    bounds.left = item.getLeft();
                    // The delete area runs from the row's left edge to the delete view's right
                    // edge plus its right padding.
                    bounds.right = deleteButtonView.getRight() + deleteButtonView.getPaddingRight();
                    bounds.top = 0;
                    bounds.bottom = item.getHeight();

                    if (bounds.contains(x, dragPointYInItem)) {
                        this.isDeleting = true;
                        
                        if (removeListener != null) {
                            // The removal position is lowered by one when a header row comes
                            // first.
                            removeListener.remove(hasHeader?itemNumber-1:itemNumber);
                        }
                    }
                }               
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(this.isDeleting) {
            return false;
        }

        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        
        // With no floating image or no reorder listener, the list handles the touch normally.
        if ((dragListener == null && dropListener == null) || (dragView == null)) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDragging();
                
                // Reports the start and final positions, lowered by one when there is a header. A
                // final position outside the adapter count is not reported.
                if (dropListener != null && dragItemPos >= 0 && dragItemPos < getCount()) {                 
                    dropListener.drop(hasHeader?dragItemStartPos-1:dragItemStartPos, hasHeader?dragItemPos-1:dragItemPos);
                }
                                
                // Returns every row to full size and makes it visible after the drop.
                unExpandViews();
                
                break;
                
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int y = (int)ev.getY();
                
                // The floating image follows the finger only while it would stay between the
                // list's top and bottom.
                if ((dragPointYInItem + y < getBottom()) && (y - dragPointYInItem > getTop())) {
                    dragView(y);
                }
                
                int itemnum = getItemForPosition(y);
                if (itemnum >= 0) {
                    // The drag listener is called on the first event and each time the target
                    // changes, before dragItemPos updates, so it receives the old and new
                    // positions.
                    if (ev.getAction() == MotionEvent.ACTION_DOWN || itemnum != dragItemPos) {
                        if (dragListener != null) {
                            dragListener.drag(dragItemPos, itemnum);
                        }
                        
                        dragItemPos = itemnum;
                        
                        expandViews();
                    }
                    
                    int speed = 0;

                    // Once the finger reaches the middle band, the zones widen back to the
                    // standard thirds of the list height.
                    adjustScrollBounds(y);

                    if (y > lowerBound) {
                        // scroll the list down a bit
                        speed = y > (totalHeight + lowerBound) / 2 ? FAST_SPEED_SCROLLING : SLOW_SPEED_SCROLLING;
                    
                    } else if (y < upperBound) {
                        // scroll the list up a bit
                        speed = y < upperBound / 2 ? -FAST_SPEED_SCROLLING : -SLOW_SPEED_SCROLLING;
                    }
                    
                    if (speed != 0) {
                        // Scrolls by placing the row at the list's vertical centre speed pixels
                        // higher (down scroll) or lower (up scroll).
                        int ref = pointToPosition(0, totalHeight / 2);
                        
                        if (ref == AdapterView.INVALID_POSITION) {
                            //we hit a divider or an invisible view, check somewhere else
                            ref = pointToPosition(0, totalHeight / 2 + getDividerHeight() + 64);
                        }
                        
                        View v = getChildAt(ref - getFirstVisiblePosition());
                        
                        if (v != null) {
                            int pos = v.getTop();
                            
                            setSelectionFromTop(ref, pos - speed);
                        }
                    }
                }               
                break;

            default:
                break;
        }
        return true;
    }
    
    /**
     * Finds the item containing the given point without checking whether the point is under a divider.
     * 
     * @param x x coordinate of the point
     * @param y y coordinate of the point
     * @return position of the item which contains the given point or -1 as result if such item doesn't exist.
     */
    private int myPointToPosition(int x, int y) {
        // A point above the list is retried one row lower, and the position found there is reduced
        // by one.
        if (y < 0) {
            int pos = myPointToPosition(x, y + itemHeightNormal);
            if (pos > 0) {
                return pos - 1;
            }
        }
        
        Rect frame = new Rect();

        final int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }
        }
        return INVALID_POSITION;
    }

    private int getItemForPosition(int y) {
        // Tests at the floating image's top edge plus half a row, so the target changes when the
        // image is halfway over the next row.
        int adjustedy = y - dragPointYInItem - itemHeightHalf;
        int pos = myPointToPosition(0, adjustedy);
        if (pos >= 0) {
            // A row found at or before the start position is bumped by one. A row past the start
            // is used as found.
            if (pos <= dragItemStartPos) {
                pos += 1;
            }
        } else if (adjustedy < 0) {
            // Above all rows the target is 0. Otherwise -1 stays, and the caller ignores it.
            pos = 0;
        }
        return pos;
    }
    
    private void adjustScrollBounds(int y) {
        if (y >= totalHeight/3) {
            this.upperBound = totalHeight/3;
        }
        
        if (y <= totalHeight*2/3) {
            this.lowerBound = totalHeight*2/3;
        }
    }

    private void expandViews() {
        /*
         * Always expand the blank cell and shrink the item being dragged 
         */
        int childnum = dragItemPos - getFirstVisiblePosition();
        if (dragItemPos > dragItemStartPos) {
            childnum += 1;
        }

        View first = getChildAt(dragItemStartPos - getFirstVisiblePosition());

        int startingPosition = 0;
        
        if (this.hasHeader) {
            startingPosition += 1;
        }
        
        // Walks every attached child after any header, until getChildAt returns null.
        for (int i=startingPosition;; i++) {
            View vv = getChildAt(i);
            if (vv == null) {
                break;
            }
            int height = itemHeightNormal;
            int visibility = View.VISIBLE;
            if (vv.equals(first)) {
                // processing the item that is being dragged
                if (dragItemPos == dragItemStartPos) {
                    // hovering over the original location
                    visibility = View.INVISIBLE;
                } else {
                    // not hovering over it
                    height = 1;
                }
            } else if (i == childnum) {
                // The target row is doubled in height only when the target lies within the adapter
                // count.
                if (dragItemPos < getCount()) {
                    height = itemHeightExpanded;
                }
            }

            ViewGroup.LayoutParams params = vv.getLayoutParams();
            params.height = height;
            
            vv.setLayoutParams(params);
            vv.setVisibility(visibility);
        }
        // Request re-layout since we changed the items layout params
        layoutChildren();
    }

    private void unExpandViews() {
        int startingPosition = 0;
        
        if (this.hasHeader) {
            startingPosition += 1;
        }
        
        for (int i=startingPosition;; i++) {
            View v = getChildAt(i);
            if (v == null) {
                // When no child exists at this index, a layout pass runs and the check repeats.
                // The loop ends only when a child is still missing after that pass.
                layoutChildren();   // force children to be recreated where needed
                v = getChildAt(i);
                if (v == null) {
                    break;
                }
            }
            
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            v.setLayoutParams(params);
            v.setVisibility(View.VISIBLE);
        }
    }

    private void dragView(int y) {
        // The image is drawn at 80% opacity. Only y changes, so it slides vertically from the x
        // fixed in startDragging.
        windowParams.alpha = 0.8f;
        windowParams.y = y - dragPointYInItem + coordinatesYOffset;
        
        windowManager.updateViewLayout(dragView, windowParams);
    }
    
    private void startDragging(Bitmap bm, int y) {
        windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = coordinatesXOffset;
        windowParams.y = y - dragPointYInItem + coordinatesYOffset;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so touches keep reaching the list. Laid out in screen
        // coordinates to match the raw offsets.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                       WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                       WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                       WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = 0;

        ImageView v = new ImageView(context);
        
        v.setBackgroundColor(this.dragndropBackgroundColor);
        v.setImageBitmap(bm);
        // The bitmap is kept so stopDragging can recycle it.
        this.dragBitmap = bm;

        windowManager.addView(v, windowParams);
        
        this.dragView = v;
    }
        
    private void stopDragging() {
        // Each part is released only if it is still held, so calling this again does nothing.
        if (dragView != null) {
            dragView.setVisibility(View.GONE);
            
            windowManager.removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }
        
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
    }

    public void setDragListener(DragListener drag_listener) {
        dragListener = drag_listener;
    }

    public void setDropListener(DropListener drop_listener) {
        dropListener = drop_listener;
    }

    public void setRemoveListener(RemoveListener remove_listener) {
        this.removeListener = remove_listener;
        
        // Clearing the remove listener also clears the deleting flag.
        if (removeListener == null) {
            this.isDeleting = false;
        }
    }
    
    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }
    
    /**
     * Outside this setter, the deleting flag is cleared only by a later down touch on the grabber
     * or by clearing the remove listener.
     */
    public void setIsDeleting(boolean isDeleting) {
        this.isDeleting = isDeleting;
    }

}
