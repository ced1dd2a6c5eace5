/*
 * Base for helper widgets that hold child widgets and measure them with the measurer of the
 * enclosing ConstraintWidgetContainer. Both measuring paths fill one reusable Measure object, call
 * the measurer, then copy the measured size and baseline back onto the widget. It also stores
 * padding, margins and size hints for subclasses, plus a validity flag, and subclasses lay
 * children out through layoutChildren.
 */
package constraint;

import java.util.HashSet;

import measure.BasicMeasure;

public abstract class HelperWidget extends WidgetContainer {
    private int startMargin = 0;
    private int endMargin = 0;
    private int topPadding = 0;
    private int bottomPadding = 0;
    private int leftPadding = 0;
    private int rightPadding = 0;
    private int horizontalPadding = 0;
    private int verticalPadding = 0;
    private boolean validFlag = false;
    private int widthHint = 0;
    private int heightHint = 0;
    /**
     * Reused for every measurement, so results must be read before the next measure call
     * overwrites them.
     */
    protected BasicMeasure.Measure measureResult;
    BasicMeasure.Measurer measurer;

    public HelperWidget() {
        this.measureResult = new BasicMeasure.Measure();
        this.measurer = null;
    }

    public int getHeightHint() {
        return this.heightHint;
    }

    public int getWidthHint() {
        return this.widthHint;
    }

    public int getRightPadding() {
        return this.rightPadding;
    }

    public int getHorizontalPadding() {
        return this.horizontalPadding;
    }

    public int getVerticalPadding() {
        return this.verticalPadding;
    }

    public int getStartMargin() {
        return this.startMargin;
    }

    protected void measureWidget(ConstraintWidget widget, DimensionBehaviour horizontalBehavior, int widthOverride, DimensionBehaviour verticalBehavior, int heightOverride) {
        // Caches the parent's measurer the first time one is found; with no parent and no cached
        // measurer, the measure call below fails with NullPointerException.
        for(; this.measurer == null && this.getParent() != null; this.measurer = ((ConstraintWidgetContainer)this.getParent()).getMeasurer()) {
            ;
        }

        BasicMeasure.Measure measure = this.measureResult;
        measure.horizontalBehavior = horizontalBehavior;
        measure.verticalBehavior = verticalBehavior;
        // The caller's behaviours and sizes go in unchanged, unlike measureChildren, which
        // rewrites them.
        measure.horizontalDimension = widthOverride;
        measure.verticalDimension = heightOverride;
        this.measurer.measure(widget, measure);
        widget.setWidth(this.measureResult.measuredWidth);
        widget.setHeight(this.measureResult.measuredHeight);
        widget.setBaselineDistance(this.measureResult.baselineDistance);
        widget.setBaseline(this.measureResult.baseline);
    }

    protected boolean measureChildren() {
        ConstraintWidget parent = this.parentWidget;
        BasicMeasure.Measurer parentMeasurer;
        // Returns false without touching any child when there is no parent or it offers no
        // measurer; the cast assumes the parent is a ConstraintWidgetContainer.
        if (parent != null) {
            parentMeasurer = ((ConstraintWidgetContainer)parent).getMeasurer();
        } else {
            parentMeasurer = null;
        }

        if (parentMeasurer == null) {
            return false;
        } else {
            int i = 0;

            while(true) {
                if (i < this.childCount) {
                    ConstraintWidget child = this.children[i];
                    // Null slots and guidelines are skipped; guidelines get their size from
                    // updateFromSolver instead.
                    if (child != null && !(child instanceof Guideline)) {
                        DimensionBehaviour horizontal = child.getDimensionBehaviour(0);
                        DimensionBehaviour vertical = child.getDimensionBehaviour(1);
                        DimensionBehaviour matchConstraint = DimensionBehaviour.MATCH_CONSTRAINT;
                        // A child is skipped only when both axes are MATCH_CONSTRAINT and neither
                        // default equals 1, e.g. a MATCH_CONSTRAINT width with a fixed height is
                        // still measured.
                        if (horizontal != matchConstraint || child.matchConstraintDefaultWidth == 1 || vertical != matchConstraint || child.matchConstraintDefaultHeight == 1) {
                            DimensionBehaviour horizontalBehavior = horizontal;
                            // MATCH_CONSTRAINT axes are measured as WRAP_CONTENT, with the child's
                            // current width and height as the dimensions.
                            if (horizontal == matchConstraint) {
                                horizontalBehavior = DimensionBehaviour.WRAP_CONTENT;
                            }

                            DimensionBehaviour verticalBehavior = vertical;
                            if (vertical == matchConstraint) {
                                verticalBehavior = DimensionBehaviour.WRAP_CONTENT;
                            }

                            BasicMeasure.Measure measure = this.measureResult;
                            measure.horizontalBehavior = horizontalBehavior;
                            measure.verticalBehavior = verticalBehavior;
                            measure.horizontalDimension = child.getWidth();
                            this.measureResult.verticalDimension = child.getHeight();
                            parentMeasurer.measure(child, this.measureResult);
                            child.setWidth(this.measureResult.measuredWidth);
                            child.setHeight(this.measureResult.measuredHeight);
                            child.setBaseline(this.measureResult.baseline);
                        }
                    }

                    ++i;
                    continue;
                }

                // True means measuring ran, even if every child was skipped.
                return true;
            }
        }
    }

    public boolean isValid() {
        return this.validFlag;
    }

    protected void setValid(boolean isValid) {
        this.validFlag = isValid;
    }

    public void setSize(int width, int height) {
        this.widthHint = width;
        this.heightHint = height;
    }

    /**
     * Sets the four paddings and both margins to one value; horizontalPadding and verticalPadding
     * are left as they were.
     */
    public void setPadding(int paddingLength) {
        this.topPadding = paddingLength;
        this.startMargin = paddingLength;
        this.bottomPadding = paddingLength;
        this.endMargin = paddingLength;
        this.leftPadding = paddingLength;
        this.rightPadding = paddingLength;
    }

    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    public void setRightPadding(int rightPadding) {
        this.rightPadding = rightPadding;
    }

    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }

    public void setVerticalPadding(int verticalPadding) {
        this.verticalPadding = verticalPadding;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    public void setStartMargin(int startMargin) {
        this.startMargin = startMargin;
    }

    @Override
    public void onContainerChanged(ConstraintWidgetContainer containerCallback) {
        this.updateChildren();
    }

    public void updatePadding(boolean isRtl) {
        // Nothing changes unless left or right padding is positive; RTL swaps the sides, e.g. left
        // 8 and right 16 with isRtl give horizontalPadding 16 and verticalPadding 8.
        if (this.leftPadding > 0 || this.rightPadding > 0) {
            if (isRtl) {
                this.horizontalPadding = this.rightPadding;
                this.verticalPadding = this.leftPadding;
            } else {
                this.horizontalPadding = this.leftPadding;
                this.verticalPadding = this.rightPadding;
            }
        }

    }

    public void updateChildren() {
        for(int i = 0; i < this.childCount; ++i) {
            ConstraintWidget child = this.children[i];
            if (child != null) {
                child.setNeedsUpdate(true);
            }
        }

    }

    public boolean containsAny(HashSet set) {
        // Stops at the first child found in the set; no children yields false.
        for(int i = 0; i < this.childCount; ++i) {
            if (set.contains(this.children[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Subclasses place their children given a mode and a size for each axis.
     */
    public abstract void layoutChildren(int widthMode, int widthSize, int heightMode, int heightSize);
}
