/*
 * Collects a slot's layout, timing, identity and view-tracking settings into one object through a
 * Builder. Callers chain the Builder's setters in any order and then call build, which hands the
 * Builder to the private constructor to copy every field across. A setter that is never called
 * leaves Java's default of zero, false or null, except the view map, which starts as an empty
 * SparseArray.
 */
package com.bytedance.sdk.openadsdk.core.model;

import android.util.SparseArray;

import com.bytedance.component.base.model.DataModel;
import com.bytedance.sdk.openadsdk.core.tracking.ViewTracker;

import org.json.JSONObject;

/**
 * Slot configuration, created through {@link Builder}.
 */
public class SlotConfig implements DataModel {

    /**
     * Not final, so it can be replaced after build. The constructor keeps the builder's array
     * reference, so the config and builder share one SparseArray.
     */
    public SparseArray<ViewTracker.ViewInfo> viewsByType;    // 成员变量
    public final float bottomOffset;
    public final float rightOffset;
    public final float topOffset;
    public final float leftOffset;
    public final int cornerRadius;
    public final int type;
    public final int widthPx;
    public final int heightPx;
    public final long startTime;
    public final long endTime;
    public final String slotId;
    public final boolean clickable;
    /**
     * Like viewsByType, displayLimit, extras and orientation can still be reassigned after build,
     * while the fields above are final.
     */
    public int displayLimit;
    public JSONObject extras;
    public int orientation;

    /**
     * Private, so only code inside this class can call it; in this code that is Builder.build.
     */
    private SlotConfig(Builder builder) {
        this.leftOffset = builder.leftOffset;
        this.topOffset = builder.topOffset;
        this.rightOffset = builder.rightOffset;
        this.bottomOffset = builder.bottomOffset;
        this.endTime = builder.endTime;
        this.startTime = builder.startTime;
        this.widthPx = builder.widthPx;
        this.heightPx = builder.heightPx;
        this.cornerRadius = builder.cornerRadius;
        this.type = builder.type;
        this.slotId = builder.slotId;
        // Only the reference is copied. Later puts into the builder's array, or a second build
        // from the same builder, act on this same array.
        this.viewsByType = builder.viewsByType;
        this.clickable = builder.clickable;
        this.displayLimit = builder.displayLimit;
        // The same JSONObject is shared with the builder, not copied.
        this.extras = builder.extras;
        this.orientation = builder.orientation;
    }

    public static class Builder {
        private long startTime;
        private long endTime;
        private float bottomOffset;
        private float rightOffset;
        private float topOffset;
        private float leftOffset;
        private int widthPx;
        private int heightPx;
        private int cornerRadius;
        private int type;
        private String slotId;
        private int displayLimit;
        private JSONObject extras;
        private int orientation;
        private boolean clickable;

        /**
         * Starts empty rather than null, so a config built without setViewsByType gets an empty
         * map. Passing null to setViewsByType replaces it with null.
         */
        protected SparseArray<ViewTracker.ViewInfo> viewsByType = new SparseArray<>();

        /**
         * Each setter stores its argument unchecked and returns this for chaining. A negative
         * size, or an endTime before startTime, passes through unchanged.
         */
        public Builder setOrientation(int mOrientation) {
            this.orientation = mOrientation;
            return this;
        }

        public Builder setDisplayLimit(int displayLimit) {
            this.displayLimit = displayLimit;
            return this;
        }

        public Builder setTopOffset(float topOffset) {
            this.topOffset = topOffset;
            return this;
        }

        public Builder setLeftOffset(float leftOffset) {
            this.leftOffset = leftOffset;
            return this;
        }

        public Builder setCornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        public Builder setEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setWidthPx(int widthPx) {
            this.widthPx = widthPx;
            return this;
        }

        public Builder setHeightPx(int heightPx) {
            this.heightPx = heightPx;
            return this;
        }

        public Builder setClickable(boolean clickable) {
            this.clickable = clickable;
            return this;
        }

        public Builder setRightOffset(float rightOffset) {
            this.rightOffset = rightOffset;
            return this;
        }

        public Builder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setBottomOffset(float bottomOffset) {
            this.bottomOffset = bottomOffset;
            return this;
        }

        public Builder setSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder setViewsByType(SparseArray<ViewTracker.ViewInfo> viewsByType) {
            this.viewsByType = viewsByType;
            return this;
        }

        /**
         * Each call makes a new SlotConfig from the builder's current state. One builder can
         * produce several configs, all sharing its viewsByType and extras objects.
         */
        public SlotConfig build() {
            return new SlotConfig(this);
        }
    }

}
