/*
 * Models a zero-thickness guide line placed inside a parent container by exactly one of a begin
 * offset, an end offset or a percent, with -1 marking the unused ones. Orientation 0 is a
 * horizontal line driven by the top anchor and positioned in Y; orientation 1 is a vertical line
 * driven by the left anchor and positioned in X. addToSolver turns the chosen placement into
 * equations against the parent's matching edges, and updateFromSolver reads back the solved
 * position and stretches the widget across the parent. A margin set through setMargin instead pins
 * the line on the next solver pass.
 */
package constraint;

import java.util.HashMap;

import solver.LinearSystem;
import solver.SolverVariable;

public class Guideline extends ConstraintWidget {
    /**
     * The single anchor that carries the line's position; every entry of anchors and anchorArray
     * points to it.
     */
    private ConstraintAnchor anchor;
    protected int beginOffset;
    protected int endOffset;
    private int orientation;
    protected float percent;
    private int spare;
    /**
     * Set by setMargin and cleared by addToSolver once it has pinned the guide to the margin
     * value.
     */
    private boolean needsUpdate;
    protected boolean wrapEnabled;

    public Guideline() {
        this.percent = -1.0F;
        this.beginOffset = -1;
        this.endOffset = -1;
        this.wrapEnabled = true;
        this.anchor = this.topAnchor;
        this.orientation = 0;
        this.spare = 0;
        // Only one anchor is exposed, and every side slot aliases it so a lookup by any index
        // reaches the line's anchor.
        this.anchors.clear();
        this.anchors.add(this.anchor);
        int count = this.anchorArray.length;

        for(int i = 0; i < count; ++i) {
            this.anchorArray[i] = this.anchor;
        }

    }

    public void setMargin(int size) {
        this.anchor.setMargin(size);
        this.needsUpdate = true;
    }

    public void setBeginOffset(int offset) {
        // Values at or below -1 are ignored; a valid offset clears the other two modes so only one
        // placement is active.
        if (offset > -1) {
            this.percent = -1.0F;
            this.beginOffset = offset;
            this.endOffset = -1;
        }

    }

    public void setEndOffset(int offset) {
        if (offset > -1) {
            this.percent = -1.0F;
            this.beginOffset = -1;
            this.endOffset = offset;
        }

    }

    public void setPercent(float percent) {
        // Same exclusivity as the offsets; percent values of -1 or less are ignored.
        if (percent > -1.0F) {
            this.percent = percent;
            this.beginOffset = -1;
            this.endOffset = -1;
        }

    }

    public void setOrientation(int orientation) {
        // Anchors are rebuilt only on a real change; 1 selects the left anchor, any other value
        // the top anchor.
        if (this.orientation != orientation) {
            this.orientation = orientation;
            this.anchors.clear();
            if (this.orientation == 1) {
                this.anchor = this.leftAnchor;
            } else {
                this.anchor = this.topAnchor;
            }

            this.anchors.add(this.anchor);
            int count = this.anchorArray.length;

            for(int i = 0; i < count; ++i) {
                this.anchorArray[i] = this.anchor;
            }

        }
    }

    @Override
    public void addToSolver(LinearSystem system, boolean optimize) {
        ConstraintWidgetContainer parent = (ConstraintWidgetContainer)this.getParent();
        if (parent != null) {
            // LEFT/RIGHT edges serve vertical lines; horizontal lines swap in TOP/BOTTOM below,
            // and parentWrap tracks wrap-content on that same axis.
            ConstraintAnchor begin = parent.getAnchor(ConstraintAnchor.Type.LEFT);
            ConstraintAnchor end = parent.getAnchor(ConstraintAnchor.Type.RIGHT);
            boolean horizontalWrap = this.parentWidget != null && this.parentWidget.dimensionBehaviours[0] == DimensionBehaviour.WRAP_CONTENT;
            boolean parentWrap;
            if (this.orientation == 0) {
                begin = parent.getAnchor(ConstraintAnchor.Type.TOP);
                end = parent.getAnchor(ConstraintAnchor.Type.BOTTOM);
                ConstraintWidget container = this.parentWidget;
                parentWrap = container != null && container.dimensionBehaviours[1] == DimensionBehaviour.WRAP_CONTENT;
            } else {
                parentWrap = horizontalWrap;
            }

            // A pending margin fixes the guide at the margin value and, when the parent wraps,
            // only adds greater-than bounds keeping it inside the parent; the offset and percent
            // equations are skipped for this pass.
            if (this.needsUpdate && this.anchor.isConnected()) {
                SolverVariable guide = system.createObjectVariable(this.anchor);
                system.addFixedValue(guide, this.anchor.getMargin());
                if (this.beginOffset != -1) {
                    if (parentWrap) {
                        system.addGreaterThan(system.createObjectVariable(end), guide, 0, 5);
                    }
                } else if (this.endOffset != -1 && parentWrap) {
                    SolverVariable endVariable = system.createObjectVariable(end);
                    SolverVariable beginVariable = system.createObjectVariable(begin);
                    system.addGreaterThan(guide, beginVariable, 0, 5);
                    system.addGreaterThan(endVariable, guide, 0, 5);
                }

                this.needsUpdate = false;
                return;
            }

            if (this.beginOffset != -1) {
                SolverVariable guide = system.createObjectVariable(this.anchor);
                // Equality guide = begin + beginOffset, e.g. parent top at 0 and offset 40 puts
                // the line at 40.
                system.addEquality(guide, system.createObjectVariable(begin), this.beginOffset, 8);
                if (parentWrap) {
                    system.addGreaterThan(system.createObjectVariable(end), guide, 0, 5);
                }
            } else if (this.endOffset != -1) {
                SolverVariable guide = system.createObjectVariable(this.anchor);
                SolverVariable endVariable = system.createObjectVariable(end);
                // The negated offset measures from the far edge: parent end at 300 and endOffset
                // 20 give guide = 280.
                system.addEquality(guide, endVariable, -this.endOffset, 8);
                if (parentWrap) {
                    system.addGreaterThan(guide, system.createObjectVariable(begin), 0, 5);
                    system.addGreaterThan(endVariable, guide, 0, 5);
                }
            } else if (this.percent != -1.0F) {
                // Percent placement relates the guide to the parent's end variable through a
                // percent row built from percent.
                system.addConstraint(LinearSystem.createRowDimensionPercent(system, system.createObjectVariable(this.anchor), system.createObjectVariable(end), this.percent));
            }
        }

    }

    @Override
    public boolean allowsSolving() {
        return true;
    }

    @Override
    public void copyFrom(ConstraintWidget source, HashMap map) {
        super.copyFrom(source, map);
        Guideline guideline = (Guideline)source;
        this.percent = guideline.percent;
        this.beginOffset = guideline.beginOffset;
        this.endOffset = guideline.endOffset;
        this.wrapEnabled = guideline.wrapEnabled;
        // setOrientation is used so the anchor and anchor arrays follow the copied orientation; it
        // does nothing when the orientations already match.
        this.setOrientation(guideline.orientation);
    }

    @Override
    public boolean needsSolverPass() {
        return this.needsUpdate;
    }

    @Override
    public ConstraintAnchor getAnchor(ConstraintAnchor.Type anchorType) {
        // Returns the line's anchor only for sides along its axis (LEFT/RIGHT when vertical,
        // TOP/BOTTOM when horizontal); every other type gives null.
        switch (anchorType) {
            case LEFT:
            case RIGHT:
                if (this.orientation == 1) {
                    return this.anchor;
                }
                break;
            case TOP:
            case BOTTOM:
                if (this.orientation == 0) {
                    return this.anchor;
                }
                break;
            default:
                break;
        }

        return null;
    }

    @Override
    public boolean isSolverPending() {
        return this.needsUpdate;
    }

    @Override
    public void updateFromSolver(LinearSystem system, boolean optimize) {
        if (this.getParent() != null) {
            // Example: a vertical line solved at 120 in a parent 800 high becomes a 0x800 widget
            // at (120, 0).
            int position = system.getObjectVariableValue(this.anchor);
            if (this.orientation == 1) {
                this.setX(position);
                this.setY(0);
                this.setHeight(this.getParent().getHeight());
                this.setWidth(0);
            } else {
                this.setX(0);
                this.setY(position);
                this.setWidth(this.getParent().getWidth());
                this.setHeight(0);
            }

        }
    }

    public ConstraintAnchor getAnchorSide() {
        return this.anchor;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public int getBeginOffset() {
        return this.beginOffset;
    }

    public int getEndOffset() {
        return this.endOffset;
    }

    public float getPercent() {
        return this.percent;
    }
}
