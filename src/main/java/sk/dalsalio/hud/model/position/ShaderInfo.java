/*
 * Immutable bundle of a screen position with the outline, scale and native-centre settings that
 * PositionCase turns into shader lines, created only through the Builder returned by position.
 */
package sk.dalsalio.hud.model.position;

import sk.dalsalio.hud.model.HudLayer;
import sk.dalsalio.hud.model.LayerScale;

public class ShaderInfo {

    private final ScreenPosition position;
    private final boolean outlined;
    private final LayerScale scale;
    private final boolean nativeCenter;

    private ShaderInfo(Builder builder) {
        this.position = builder.position;
        this.outlined = builder.outlined;
        this.scale = builder.scale;
        this.nativeCenter = builder.nativeCenter;
    }

    public ScreenPosition getPosition() {
        return this.position;
    }

    public boolean isOutlined() {
        return this.outlined;
    }

    public boolean isNativeCenter() {
        return this.nativeCenter;
    }

    public LayerScale getScale() {
        return this.scale;
    }

    public static Builder position(ScreenPosition position) {
        return new Builder(position);
    }

    public static class Builder {

        private final ScreenPosition position;
        private boolean outlined = false;
        private boolean nativeCenter = false;
        /**
         * The defaults describe a plain layer with no outline, no native centring and UNSCALED,
         * which makes PositionCase write no scale lines.
         */
        private LayerScale scale = LayerScale.UNSCALED;

        private Builder(ScreenPosition position) {
            this.position = position;
        }

        /**
         * Copies both outline and scale from the layer; a second call replaces the values set by
         * the first.
         */
        public Builder layer(HudLayer layer) {
            this.outlined = layer.isOutlined();
            this.scale = layer.getScale();
            return this;
        }

        public ShaderInfo build() {
            return new ShaderInfo(this);
        }

        /**
         * One-way switch with no way to clear it; it adds the native centring line to the
         * generated case.
         */
        public Builder nativeCenter() {
            this.nativeCenter = true;
            return this;
        }

    }

}
