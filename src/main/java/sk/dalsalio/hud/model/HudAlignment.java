/*
 * Positions HUD components horizontally by wrapping them in SpaceUtil.space padding, with amounts
 * derived from widths and offsets. Each constant supplies three steps. align pads a sized
 * component. calculateRelativeWidth derives a left/right pair from a dynamic text width and an
 * offset. relativeAlign wraps a component using such a pair.
 */
package sk.dalsalio.hud.model;

import net.kyori.adventure.text.Component;

import sk.dalsalio.hud.model.position.OffsetPosition;
import sk.dalsalio.hud.util.RelativeWidth;
import sk.dalsalio.hud.util.SizedComponent;
import sk.dalsalio.hud.util.SpaceUtil;

public enum HudAlignment {

    LEFT {
        @Override
        public Component align(SizedComponent sizedComponent) {
            if (notValid(sizedComponent))
                return Component.empty();

            // For width 10 this emits space(-11) before the component, so the padding totals minus
            // the width plus one.
            return Component.text().append(SpaceUtil.space((sizedComponent.getWidth() + 1) * -1)).append(sizedComponent.getComponent()).asComponent();
        }

        @Override
        public RelativeWidth calculateRelativeWidth(int dynamicTextWidth, OffsetPosition position) {
            // The offset X is taken out of the text width: width 30 with X 4 gives arguments 26
            // and 4.
            return new RelativeWidth(dynamicTextWidth - position.getX(), position.getX());
        }

        @Override
        public Component relativeAlign(Component component, RelativeWidth relativeWidth) {
            if (relativeWidth != null) {
                int rightOffset = relativeWidth.getRight() * -1;
                // The opening and closing spaces cancel, so the wrapper adds no net advance. A
                // null pair returns the component untouched.
                return Component.text().append(SpaceUtil.space(rightOffset)).append(component).append(SpaceUtil.space(rightOffset * -1)).asComponent();
            }
            return component;
        }
    },
    RIGHT {
        @Override
        public Component align(SizedComponent sizedComponent) {
            if (notValid(sizedComponent))
                return Component.empty();

            // The total is the same as LEFT, -(width+1), but it is placed after the component.
            return Component.text().append(sizedComponent.getComponent()).append(SpaceUtil.space((sizedComponent.getWidth() + 1) * -1)).asComponent();
        }

        @Override
        public RelativeWidth calculateRelativeWidth(int dynamicTextWidth, OffsetPosition position) {
            // Width 30 with X 4 gives arguments -4 and 34.
            return new RelativeWidth(position.getX() * -1, dynamicTextWidth + position.getX());
        }

        @Override
        public Component relativeAlign(Component component, RelativeWidth relativeWidth) {
            if (relativeWidth != null) {
                int leftOffset = relativeWidth.getLeft() - 1;
                return Component.text().append(SpaceUtil.space(leftOffset)).append(component).append(SpaceUtil.space(leftOffset * -1)).asComponent();
            }
            return component;
        }
    },
    CENTER {
        @Override
        public Component align(SizedComponent sizedComponent) {
            if (notValid(sizedComponent))
                return Component.empty();
            // Width 11 gives a leading -5 and a trailing -7, and width 10 gives -5 and -6. Both
            // sum to -(width+1), as in the other alignments.
            int offset = (sizedComponent.getWidth() / 2) * -1;
            return Component.text().append(SpaceUtil.space(offset)).append(sizedComponent.getComponent()).append(SpaceUtil.space(offset - 1 - (sizedComponent.getWidth() % 2))).asComponent();
        }

        @Override
        public RelativeWidth calculateRelativeWidth(int dynamicTextWidth, OffsetPosition position) {
            // The offset position is not used here. Width 7 gives leftVal -3 and arguments -2 and
            // -3, with the odd pixel going to the first.
            int leftVal = (dynamicTextWidth / 2) * -1;
            return new RelativeWidth(leftVal + (dynamicTextWidth % 2), leftVal);
        }

        @Override
        public Component relativeAlign(Component component, RelativeWidth relativeWidth) {
            if (relativeWidth != null) {
                int right = relativeWidth.getRight();
                int left = relativeWidth.getLeft();
                int relOffset;
                // Half the gap between left and right, rounded up by the +1, sets the shift. Left
                // -2 and right -3 give 1, and the reverse gives -1.
                if (left > right) {
                    relOffset = Math.max(0, left - right + 1);
                    relOffset /= 2;
                } else {
                    relOffset = Math.max(0, right - left + 1);
                    relOffset /= 2;
                    relOffset *= -1;
                }
                return Component.text().append(SpaceUtil.space(relOffset)).append(component).append(SpaceUtil.space(relOffset * -1)).asComponent();
            }
            return component;
        }
    };

    /**
     * Every align turns a null or zero-width component into Component.empty().
     */
    private static boolean notValid(SizedComponent sizedComponent) {
        return sizedComponent == null || sizedComponent.getWidth() == 0;
    }

    public abstract Component align(SizedComponent component);

    public abstract RelativeWidth calculateRelativeWidth(int dynamicTextWidth, OffsetPosition position);

    public abstract Component relativeAlign(Component component, RelativeWidth relativeWidth);
}
